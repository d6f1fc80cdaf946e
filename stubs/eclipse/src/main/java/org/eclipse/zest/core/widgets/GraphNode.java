// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.IFigure;

/**
 * A node drawn by its figure; the figure's bounds are the node's place on the graph.
 */
public class GraphNode {
    private final IFigure figure;

    protected GraphNode(IContainer container, int style, IFigure figure) {
        this.figure = figure;
        container.getGraph().addNode(this);
    }

    public IFigure getNodeFigure() {
        return figure;
    }
}
