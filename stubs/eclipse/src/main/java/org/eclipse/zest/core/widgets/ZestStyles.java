// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.zest.core.widgets;

public final class ZestStyles {
    public static final int CONNECTIONS_DIRECTED = 1 << 1;

    private ZestStyles() {
    }
}
