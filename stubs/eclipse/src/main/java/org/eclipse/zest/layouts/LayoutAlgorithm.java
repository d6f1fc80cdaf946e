// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.zest.layouts;

import org.eclipse.zest.core.widgets.Graph;

public interface LayoutAlgorithm {
    /**
     * Sets the positions of the graph's node figures.
     */
    void applyLayout(Graph graph);
}
