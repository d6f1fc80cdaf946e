// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d.geometry;

import java.util.Arrays;

public class PointList {
    private int[] points = new int[0];

    public void addPoint(int x, int y) {
        points = Arrays.copyOf(points, points.length + 2);
        points[points.length - 2] = x;
        points[points.length - 1] = y;
    }

    public int size() {
        return points.length / 2;
    }

    /**
     * Returns the coordinates as x0, y0, x1, y1, ...
     */
    public int[] toIntArray() {
        // Copied here; draw2d may return its own array.
        return points.clone();
    }
}
