// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d;

public interface PositionConstants {
    int CENTER = 2;
}
