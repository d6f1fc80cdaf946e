// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

public class Label extends Figure {
    private final String text;
    /**
     * Starts at 0, so text is left-aligned by default, unlike the draw2d Label, which centres it.
     */
    private int alignment;

    public Label(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextAlignment(int align) {
        alignment = align;
    }

    @Override
    protected void paintFigure(GC gc) {
        Rectangle r = getBounds();
        Point extent = gc.textExtent(text);
        int x = alignment == PositionConstants.CENTER ? r.x + (r.width - extent.x) / 2 : r.x;
        gc.setForeground(ColorConstants.black);
        gc.setClipping(r.x, r.y, r.width, r.height);
        gc.drawText(text, x, r.y + (r.height - extent.y) / 2, true);
        gc.setClipping((org.eclipse.swt.graphics.Rectangle) null);
    }
}
