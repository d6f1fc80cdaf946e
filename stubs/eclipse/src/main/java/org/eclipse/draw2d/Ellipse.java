// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.GC;

public class Ellipse extends Shape {
    @Override
    protected void fillShape(GC gc) {
        Rectangle r = getBounds();
        gc.fillOval(r.x, r.y, r.width, r.height);
    }

    @Override
    protected void outlineShape(GC gc) {
        Rectangle r = getBounds();
        gc.drawOval(r.x, r.y, r.width - 1, r.height - 1);
    }
}
