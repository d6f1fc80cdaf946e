// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.IFigure;

/**
 * A node showing a figure that the caller made.
 */
public class CGraphNode extends GraphNode {
    public CGraphNode(IContainer graph, int style, IFigure figure) {
        super(graph, style, figure);
    }
}
