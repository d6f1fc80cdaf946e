// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.GC;

/**
 * The points are taken relative to the figure's position when they are set, and move with it.
 */
public class PolygonShape extends Shape {
    private int[] points = new int[0];

    public void setPoints(PointList list) {
        Rectangle r = getBounds();
        points = list.toIntArray();
        for (int i = 0; i < points.length; i += 2) {
            points[i] -= r.x;
            points[i + 1] -= r.y;
        }
    }

    private int[] getAbsolutePoints() {
        Rectangle r = getBounds();
        int[] result = points.clone();
        for (int i = 0; i < result.length; i += 2) {
            result[i] += r.x;
            result[i + 1] += r.y;
        }
        return result;
    }

    @Override
    protected void fillShape(GC gc) {
        gc.fillPolygon(getAbsolutePoints());
    }

    @Override
    protected void outlineShape(GC gc) {
        gc.drawPolyline(getAbsolutePoints());
    }
}
