/*
 * Draws an EFSM model into a new EfsmZestView as a Zest graph while a walker calls these hooks.
 * onEfsmModelBegin opens the view and takes its graph. Each transition becomes the directed path
 * source state, guard diamond, action rectangle, target state, and state nodes are reused through
 * stateNodes. onEfsmModelEnd lays out the finished graph as a tree. Progress reaches the engine
 * only after setEngine has supplied one.
 */
package ru.galrivex.retrascope.ide.engine.efsm.visualizator.zest;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.zest.core.widgets.CGraphNode;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.core.widgets.ZestStyles;
import org.eclipse.zest.layouts.algorithms.TreeLayoutAlgorithm;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.engine.efsm.EfsmEngine;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModelVisitor;
import ru.galrivex.retrascope.model.efsm.EfsmModule;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.GuardedAction;

public class EfsmZestVisitor implements EfsmModelVisitor {
    private Graph graph;
    private EfsmEngine engine;
    private Map<EfsmState, GraphNode> stateNodes = new HashMap<>();
    
    @Override
    public void onEfsmModelBegin(EfsmModel model) {
        final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        
        try {
            // The secondary id is the current time in milliseconds, so each run opens a separate
            // view instance instead of reusing an earlier one. VIEW_ACTIVATE brings that instance
            // to the front.
            EfsmZestView view = (EfsmZestView) page.showView(EfsmZestView.ID,
                String.valueOf(Calendar.getInstance().getTimeInMillis()), IWorkbenchPage.VIEW_ACTIVATE);
            graph  = view.getGraph();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    };
    
    @Override
    public void onEfsmModelEnd(EfsmModel model) {
        // Layout runs only after every node and edge exists, and the true argument applies it at
        // once.
        graph.setLayoutAlgorithm(new TreeLayoutAlgorithm(1), true);
        setProgress(95);
    }
    
    @Override
    public void onStateBegin(EfsmState state) {
        // The node is created here so that states without transitions still appear; transitions
        // then find it in the cache.
        getGraphNode(state);
    }

    @Override
    public void onStateEnd(EfsmState state) {
    }
    
    @Override
    public void onTransitionBegin(EfsmTransition transition) {
        EfsmState sourceState = transition.getSourceState(), destinationState = transition.getDestinationState();

        // The cast requires every transition to also be a GuardedAction, and any other kind throws
        // ClassCastException.
        GuardedAction guardedAction = (GuardedAction) transition;
        Node guard = guardedAction.getGuardNode();
        // Guard and action nodes are created fresh for each transition, so two transitions with
        // equal guards still get separate diamonds.
        GraphNode guardNode = new CGraphNode(graph, SWT.NONE, EfsmZestNode.getFigure(guard));
        
        Action action = guardedAction.getAction();
        GraphNode actionNode = new CGraphNode(graph, SWT.NONE, EfsmZestNode.getFigure(action));
        
        GraphNode source = getGraphNode(sourceState);
        GraphNode target = getGraphNode(destinationState);
        
        // The three edges chain source, guard, action and target; a transition from S1 to S2 draws
        // S1 to guard, guard to action, and action to S2.
        new GraphConnection(graph, ZestStyles.CONNECTIONS_DIRECTED, source, guardNode);
        new GraphConnection(graph, ZestStyles.CONNECTIONS_DIRECTED, guardNode, actionNode);
        new GraphConnection(graph, ZestStyles.CONNECTIONS_DIRECTED, actionNode, target);
    }
    
    @Override
    public void onTransitionEnd(EfsmTransition transition) {
    }
    
    @Override
    public void onEfsmBegin(Efsm efsm) {
        // States are equal across EFSMs when their predicates are; each EFSM gets nodes of its own.
        stateNodes.clear();
        setProgress(20);
    }
    
    @Override
    public void onEfsmEnd(Efsm efsm) {
    }
    
    @Override
    public void onEfsmModuleBegin(EfsmModule module) { }
    @Override
    public void onEfsmModuleEnd(EfsmModule module) { }

    public void setEngine(EfsmEngine engine) {
        this.engine = engine;
    }
    
    /**
     * Progress is skipped without any error while no engine is set.
     */
    private void setProgress(int progress) {
        if (engine != null)
            engine.setProgress(progress);
    }
    
    /**
     * Creates and caches a yellow ellipse node only the first time a state is seen. Lookup relies
     * on EfsmState equality, so equal states within one EFSM share a single node.
     */
    private GraphNode getGraphNode(EfsmState state) {
        GraphNode graphNode = stateNodes.get(state);
        if (graphNode == null) {
            graphNode = new CGraphNode(graph, SWT.NONE, EfsmZestNode.getFigure(state));
            stateNodes.put(state, graphNode);
        }
        return graphNode;
    }
}
