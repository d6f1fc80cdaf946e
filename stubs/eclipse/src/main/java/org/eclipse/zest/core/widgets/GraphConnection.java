// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.zest.core.widgets;

public class GraphConnection {
    private final int style;
    private final GraphNode source;
    private final GraphNode destination;

    public GraphConnection(Graph graph, int style, GraphNode source, GraphNode destination) {
        this.style = style;
        this.source = source;
        this.destination = destination;
        graph.addConnection(this);
    }

    public GraphNode getSource() {
        return source;
    }

    public GraphNode getDestination() {
        return destination;
    }

    public boolean isDirected() {
        return (style & ZestStyles.CONNECTIONS_DIRECTED) != 0;
    }
}
