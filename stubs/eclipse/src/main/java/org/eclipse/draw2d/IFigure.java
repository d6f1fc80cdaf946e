// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d;

import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

public interface IFigure {
    void setSize(int width, int height);

    /**
     * Moving a figure moves its children with it.
     */
    void setBounds(Rectangle rectangle);

    Rectangle getBounds();

    void setBackgroundColor(Color color);

    void add(IFigure figure);

    void add(IFigure figure, Object constraint);

    List<IFigure> getChildren();

    void setLayoutManager(LayoutManager manager);

    void setToolTip(IFigure figure);

    IFigure getToolTip();

    /**
     * Paints the figure and then its children.
     */
    void paint(GC gc);
}
