/*
 * Builds a small EFSM model by hand, runs the EFSM visualizator on it and counts the nodes and
 * connections in the shell it opens. One machine has three states and four transitions, one of
 * them a self-loop. A second machine has one state and one transition. The expected counts assume
 * a guard node, an action node and three connections for each transition.
 */
package ru.galrivex.retrascope.ide.engine.efsm.visualizator.zest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.zest.core.widgets.Graph;
import org.junit.Assume;
import org.junit.Test;

import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.Retrascope;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModule;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.GuardedAction;

/**
 * The visualizator draws a node per state of each EFSM, and a guard node, an action node and three
 * connections per transition, in a view of its own.
 */
public class EfsmZestVisualizatorTest {
    @Test
    public void drawsStatesAndTransitions() {
        Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
        assertTrue(Retrascope.getEngines().stream().anyMatch(e -> e instanceof EfsmZestVisualizator));

        EfsmModule module = new EfsmModule("m");
        Efsm efsm = new Efsm(module, "p");
        // All three states share the guard TRUE and differ only in their index, 0, 1 and 2.
        EfsmState s0 = new EfsmState(Nodes.TRUE, 0), s1 = new EfsmState(Nodes.TRUE, 1), s2 = new EfsmState(Nodes.TRUE, 2);
        for (EfsmState state : Arrays.asList(s0, s1, s2))
            efsm.addState(state);
        // One action object is shared by every transition.
        Action none = new Action(new Assignment(), true);
        efsm.addTransition(s0, s1, new GuardedAction(Nodes.TRUE, none));
        efsm.addTransition(s1, s2, new GuardedAction(Nodes.TRUE, none));
        efsm.addTransition(s2, s0, new GuardedAction(Nodes.TRUE, none));
        // A self-loop on s2, counted as a full transition with its own guard and action nodes.
        efsm.addTransition(s2, s2, new GuardedAction(Nodes.TRUE, none));
        module.addNonInitialEfsm(efsm);
        // A second EFSM whose state equals s0 still gets a node of its own.
        Efsm other = new Efsm(module, "q");
        other.addState(new EfsmState(Nodes.TRUE, 0));
        // The transition is added with s0 from the first machine, which equals this machine's only
        // state.
        other.addTransition(s0, s0, new GuardedAction(Nodes.TRUE, none));
        module.addNonInitialEfsm(other);
        EfsmModel model = new EfsmModel();
        model.addModule(module);

        List<Shell> before = Arrays.asList(Display.getDefault().getShells());
        Map<EntityType, Entity> inputs = new HashMap<>();
        inputs.put(EfsmModel.TYPE, model);
        // start returns an entity of the efsm-zest type.
        assertEquals(EntityType.get("efsm-zest"), new EfsmZestVisualizator().start(inputs).getType());

        for (Shell shell : Display.getDefault().getShells())
            if (!before.contains(shell)) {
                Graph graph = (Graph) shell.getChildren()[0];
                // Three states of the first machine, one of the second, and two nodes for each of
                // the five transitions: 3 + 1 + 10 = 14.
                assertEquals(3 + 1 + 2 * 5, graph.getNodes().size());
                // Three connections for each of the five transitions: 15.
                assertEquals(3 * 5, graph.getConnections().size());
                shell.dispose();
                return;
            }
        throw new AssertionError("no view opened");
    }
}
