// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d;

public interface LayoutManager {
    void setConstraint(IFigure child, Object constraint);

    /**
     * Sets the bounds of the container's children.
     */
    void layout(IFigure container);
}
