// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d;

import org.eclipse.swt.graphics.GC;

/**
 * Filled with the background color and outlined in black.
 */
public abstract class Shape extends Figure {
    @Override
    protected void paintFigure(GC gc) {
        if (getBackgroundColor() != null) {
            gc.setBackground(getBackgroundColor());
            fillShape(gc);
        }
        // Draw2d uses the foreground color here.
        gc.setForeground(ColorConstants.black);
        outlineShape(gc);
    }

    protected abstract void fillShape(GC gc);

    protected abstract void outlineShape(GC gc);
}
