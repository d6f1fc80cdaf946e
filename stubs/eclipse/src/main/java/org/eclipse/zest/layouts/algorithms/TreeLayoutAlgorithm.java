// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.zest.layouts.algorithms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.LayoutAlgorithm;

/**
 * Layered layout from the top: the nodes without incoming connections (or, when a cycle leaves
 * none, the first node not yet placed) form the first row, and every other node sits one row
 * below the first placed node that points to it. Rows keep the order in which nodes were added.
 */
public class TreeLayoutAlgorithm implements LayoutAlgorithm {
    private static final int GAP = 20;

    /**
     * The styles are ignored here, while Zest's tree layout honors its LayoutStyles flags.
     */
    public TreeLayoutAlgorithm(int styles) {
    }

    @Override
    public void applyLayout(Graph graph) {
        List<GraphNode> nodes = graph.getNodes();
        Map<GraphNode, Integer> rows = new HashMap<>();
        List<GraphNode> queue = new ArrayList<>();
        for (GraphNode node : nodes)
            if (graph.getConnections().stream().noneMatch(c -> c.getDestination() == node && c.getSource() != node))
                queue.add(node);
        for (GraphNode node : queue)
            rows.put(node, 0);

        for (int next = 0; rows.size() < nodes.size() || next < queue.size(); next++) {
            if (next == queue.size())
                for (GraphNode node : nodes)
                    if (!rows.containsKey(node)) {
                        rows.put(node, 0);
                        queue.add(node);
                        break;
                    }
            GraphNode node = queue.get(next);
            for (GraphConnection connection : graph.getConnections())
                if (connection.getSource() == node && !rows.containsKey(connection.getDestination())) {
                    rows.put(connection.getDestination(), rows.get(node) + 1);
                    queue.add(connection.getDestination());
                }
        }

        Map<Integer, Integer> rowX = new HashMap<>();
        int rowHeight = nodes.stream().mapToInt(n -> n.getNodeFigure().getBounds().height).max().orElse(0) + GAP;
        for (GraphNode node : nodes) {
            int row = rows.get(node);
            IFigure figure = node.getNodeFigure();
            Rectangle bounds = figure.getBounds();
            int x = rowX.getOrDefault(row, GAP);
            figure.setBounds(new Rectangle(x, GAP + row * rowHeight, bounds.width, bounds.height));
            rowX.put(row, x + bounds.width + GAP);
        }
    }
}
