// Stand-in for Zest/draw2d (a renderer): a plain drawing of boxes and lines on an SWT canvas.
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.zest.layouts.LayoutAlgorithm;

/**
 * A canvas that draws its connections as lines (with an arrow head when directed) and its nodes'
 * figures on top; hovering over a node shows the text of its figure's tool tip.
 */
public class Graph extends Canvas implements IContainer {
    private final List<GraphNode> nodes = new ArrayList<>();
    private final List<GraphConnection> connections = new ArrayList<>();

    public Graph(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        addPaintListener(e -> paint(e.gc));
        addListener(SWT.MouseMove, e -> setToolTipText(getToolTipAt(e.x, e.y)));
    }

    @Override
    public Graph getGraph() {
        return this;
    }

    public List<GraphNode> getNodes() {
        return Collections.unmodifiableList(nodes);
    }

    public List<GraphConnection> getConnections() {
        return Collections.unmodifiableList(connections);
    }

    /**
     * Places the nodes with the algorithm now if applyNow is set; otherwise it is kept unused.
     */
    public void setLayoutAlgorithm(LayoutAlgorithm algorithm, boolean applyNow) {
        // Zest stores the algorithm for a later applyLayout(); here it is dropped when applyNow is
        // false.
        if (applyNow) {
            algorithm.applyLayout(this);
            redraw();
        }
    }

    void addNode(GraphNode node) {
        nodes.add(node);
        redraw();
    }

    void addConnection(GraphConnection connection) {
        connections.add(connection);
        redraw();
    }

    private void paint(GC gc) {
        gc.setAntialias(SWT.ON);
        gc.setForeground(ColorConstants.black);
        gc.setBackground(ColorConstants.black);
        for (GraphConnection connection : connections) {
            Rectangle s = connection.getSource().getNodeFigure().getBounds();
            Rectangle d = connection.getDestination().getNodeFigure().getBounds();
            double sx = s.x + s.width / 2.0, sy = s.y + s.height / 2.0;
            double dx = d.x + d.width / 2.0, dy = d.y + d.height / 2.0;
            double vx = sx - dx, vy = sy - dy, length = Math.hypot(vx, vy);
            if (length == 0)
                continue;
            // The line ends where it meets the destination's bounding box.
            double t = Math.min(vx == 0 ? 1 : d.width / 2.0 / Math.abs(vx), vy == 0 ? 1 : d.height / 2.0 / Math.abs(vy));
            double ex = dx + t * vx, ey = dy + t * vy;
            gc.drawLine((int) sx, (int) sy, (int) ex, (int) ey);
            if (connection.isDirected()) {
                double ux = vx / length * 10, uy = vy / length * 10;
                gc.fillPolygon(new int[] { (int) ex, (int) ey,
                    (int) (ex + ux - uy / 2), (int) (ey + uy + ux / 2),
                    (int) (ex + ux + uy / 2), (int) (ey + uy - ux / 2) });
            }
        }
        for (GraphNode node : nodes)
            node.getNodeFigure().paint(gc);
    }

    private String getToolTipAt(int x, int y) {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            IFigure figure = nodes.get(i).getNodeFigure();
            if (figure.getBounds().contains(x, y))
                return figure.getToolTip() instanceof Label ? ((Label) figure.getToolTip()).getText() : null;
        }
        return null;
    }
}
