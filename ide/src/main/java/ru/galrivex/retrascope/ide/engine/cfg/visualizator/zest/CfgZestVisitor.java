package ru.galrivex.retrascope.ide.engine.cfg.visualizator.zest;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.zest.core.widgets.CGraphNode;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.core.widgets.ZestStyles;
import org.eclipse.zest.layouts.algorithms.TreeLayoutAlgorithm;

import ru.galrivex.retrascope.engine.cfg.CfgEngine;
import ru.galrivex.retrascope.ide.results.zest.ZestFigure;
import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.StatementUtils;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgStatementType;

/**
 * Draws a CFG model as a Zest graph: one node per statement (processes as double ellipses,
 * switches as light blue diamonds, blocks as green rectangles, the other statements as yellow
 * ellipses, all 100 by 30 and labelled with the statement's text, which ZestFigure leaves off the
 * double ellipse) and a directed connection from each statement to each of its successors.
 */
public class CfgZestVisitor extends CfgEmptyVisitor {
    /**
     * Every node gets this fixed 100 by 30 size, whatever its shape.
     */
    public static final int NODE_WIDTH = 100;
    public static final int NODE_HEIGHT = 30;

    private Graph graph;
    private CfgEngine engine;
    /**
     * Keys statements to their nodes so a statement reached from several others is drawn once.
     */
    private Map<Statement, GraphNode> nodes = new HashMap<>();

    @Override
    public void onModelBegin(Model model) {
        // Cleared for each model, so no node from an earlier graph is reused in the new one.
        nodes.clear();
        // Needs the UI thread with an open window; elsewhere getActiveWorkbenchWindow returns
        // null.
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // A secondary id from the current time opens a new view instance per run.
        CfgZestView view = (CfgZestView) page.showView(CfgZestView.ID,
            String.valueOf(Calendar.getInstance().getTimeInMillis()), IWorkbenchPage.VIEW_ACTIVATE);
        graph = view.getGraph();
    }

    @Override
    public void onModelEnd(Model model) {
        // Layout runs once all nodes and edges exist; true applies it at once.
        graph.setLayoutAlgorithm(new TreeLayoutAlgorithm(1), true);
        setProgress(95);
    }

    @Override
    public void onProcessBegin(ModuleProcess process) {
        // Every process sets progress to 20 again; progress does not climb per process.
        setProgress(20);
    }

    @Override
    public void onStatementBegin(Statement statement) {
        GraphNode node = getGraphNode(statement);
        // Successors may not have been visited yet; getGraphNode creates their nodes early so the
        // edge can point ahead.
        for (Statement successor : StatementUtils.getSuccessors(statement))
            new GraphConnection(graph, ZestStyles.CONNECTIONS_DIRECTED, node, getGraphNode(successor));
    }

    public void setEngine(CfgEngine engine) {
        this.engine = engine;
    }

    /**
     * Progress is dropped silently until setEngine has been called.
     */
    private void setProgress(int progress) {
        if (engine != null)
            engine.setProgress(progress);
    }

    private GraphNode getGraphNode(Statement statement) {
        GraphNode node = nodes.get(statement);
        if (node == null) {
            node = new CGraphNode(graph, SWT.NONE, getFigure(statement));
            nodes.put(statement, node);
        }
        return node;
    }

    private static IFigure getFigure(Statement statement) {
        String text = statement.toString();
        // The statement type must be a CfgStatementType, or this cast throws.
        switch ((CfgStatementType) statement.getType()) {
        case PROCESS:
            return ZestFigure.DOUBLE_ELLIPSE.create(NODE_WIDTH, NODE_HEIGHT, ColorConstants.yellow, text);
        case SWITCH:
            return ZestFigure.DIAMOND.create(NODE_WIDTH, NODE_HEIGHT, ColorConstants.lightBlue, text);
        case BASIC_BLOCK:
            return ZestFigure.RECTANGLE.create(NODE_WIDTH, NODE_HEIGHT, ColorConstants.green, text);
        default:
            return ZestFigure.ELLIPSE.create(NODE_WIDTH, NODE_HEIGHT, ColorConstants.yellow, text);
        }
    }
}
