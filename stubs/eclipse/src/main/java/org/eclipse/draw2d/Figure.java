// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

public class Figure implements IFigure {
    private final Rectangle bounds = new Rectangle(0, 0, 0, 0);
    private final List<IFigure> children = new ArrayList<>();
    private Color background;
    private LayoutManager layoutManager;
    private IFigure toolTip;

    @Override
    public void setSize(int width, int height) {
        setBounds(new Rectangle(bounds.x, bounds.y, width, height));
    }

    @Override
    public void setBounds(Rectangle rectangle) {
        int dx = rectangle.x - bounds.x, dy = rectangle.y - bounds.y;
        bounds.x = rectangle.x;
        bounds.y = rectangle.y;
        bounds.width = rectangle.width;
        bounds.height = rectangle.height;
        for (IFigure child : children) {
            Rectangle r = child.getBounds();
            child.setBounds(new Rectangle(r.x + dx, r.y + dy, r.width, r.height));
        }
    }

    @Override
    public Rectangle getBounds() {
        return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    @Override
    public void setBackgroundColor(Color color) {
        background = color;
    }

    protected Color getBackgroundColor() {
        return background;
    }

    @Override
    public void add(IFigure figure) {
        children.add(figure);
    }

    @Override
    public void add(IFigure figure, Object constraint) {
        children.add(figure);
        if (layoutManager != null)
            layoutManager.setConstraint(figure, constraint);
    }

    @Override
    public List<IFigure> getChildren() {
        return children;
    }

    @Override
    public void setLayoutManager(LayoutManager manager) {
        layoutManager = manager;
    }

    @Override
    public void setToolTip(IFigure figure) {
        toolTip = figure;
    }

    @Override
    public IFigure getToolTip() {
        return toolTip;
    }

    @Override
    public void paint(GC gc) {
        paintFigure(gc);
        // This stub runs the layout manager on every paint, whereas draw2d lays figures out during
        // validation.
        if (layoutManager != null)
            layoutManager.layout(this);
        for (IFigure child : children)
            child.paint(gc);
    }

    protected void paintFigure(GC gc) {
        // The stub fills whenever a background is set, whereas a draw2d Figure fills only when it
        // is opaque.
        if (background != null) {
            gc.setBackground(background);
            gc.fillRectangle(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }
}
