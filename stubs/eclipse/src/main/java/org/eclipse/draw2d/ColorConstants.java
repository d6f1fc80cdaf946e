// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.draw2d;

import org.eclipse.swt.graphics.Color;

public interface ColorConstants {
    Color black = new Color(0, 0, 0);
    Color gray = new Color(128, 128, 128);
    Color green = new Color(0, 255, 0);
    Color lightBlue = new Color(127, 127, 255);
    Color yellow = new Color(255, 255, 0);
}
