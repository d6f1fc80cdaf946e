package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.Chain;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.CfgGaddTransformer;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.parser.vhdl.VhdlParserEngine;

/**
 * The GADD to EFSM transformer on fsm.vhd: process ctrl is a state machine on the variable st,
 * process count a counter on the signal cnt.
 */
public class GaddEfsmTransformerTest {
    private static List<Efsm> run(final String... options) throws Exception {
        return runOn("fsm.vhd", options);
    }

    private static List<Efsm> runOn(final String design, final String... options) throws Exception {
        return new ArrayList<>(Chain.efsms(Chain.run(design, Arrays.asList(new VhdlParserEngine(),
                new CfgGaddTransformer(), new GaddEfsmTransformer()), options)));
    }

    private static NodeVariable variable(final Efsm efsm, final String name) {
        return efsm.getParent().getVariable(name);
    }

    /**
     * @return the state of the variable's value, its node being the equality or its conjunction.
     */
    private static EfsmState state(final Efsm efsm, final String name, final int value) {
        final Node node = Nodes.eq(variable(efsm, name), NodeValue.newInteger(value));
        for (final EfsmState state : efsm.getStates()) {
            // A state's node may be the bare equality or a conjunction of just that equality; both
            // are accepted.
            if (state.getNode().equals(node) || state.getNode().equals(Nodes.and(node))) {
                return state;
            }
        }
        throw new AssertionError("no state " + node + " in " + efsm.getStates());
    }

    private static Set<EfsmState> targets(final Efsm efsm, final EfsmState source) {
        final Set<EfsmState> targets = new LinkedHashSet<>();
        for (final EfsmTransition transition : efsm.getOutgoing(source)) {
            targets.add(transition.getDestinationState());
        }
        return targets;
    }

    private static EfsmTransition transition(final Efsm efsm, final EfsmState source, final EfsmState target) {
        for (final EfsmTransition transition : efsm.getOutgoing(source)) {
            if (transition.getDestinationState().equals(target)) {
                return transition;
            }
        }
        throw new AssertionError(source + " -> " + target);
    }

    /**
     * The variable st is found by itself: st goes 0 -go-> 1 -> 2 -> 0 on rising clock edges and
     * stays otherwise; the counter on a signal keeps one state.
     */
    @Test
    public void stateMachineWithoutStateVars() throws Exception {
        final List<Efsm> efsms = run();
        assertEquals(2, efsms.size());
        // This relies on the EFSM of ctrl coming first and that of count second.
        assertEquals(1, efsms.get(1).getStateNum());
        final Efsm ctrl = efsms.get(0);
        final EfsmState s0 = state(ctrl, "ctrl.st", 0);
        final EfsmState s1 = state(ctrl, "ctrl.st", 1);
        final EfsmState s2 = state(ctrl, "ctrl.st", 2);
        assertEquals(3, ctrl.getStateNum());
        assertEquals(s0, ctrl.getInitialState());
        // Set equality ignores order, so only which states are reached matters, including the
        // state itself when the machine stays.
        assertEquals(new LinkedHashSet<>(Arrays.asList(s1, s0)), targets(ctrl, s0));
        assertEquals(new LinkedHashSet<>(Arrays.asList(s2, s1)), targets(ctrl, s1));
        assertEquals(new LinkedHashSet<>(Arrays.asList(s0, s2)), targets(ctrl, s2));

        // The guard is the clock condition only: the state predicate is in the source state.
        final EfsmTransition step = transition(ctrl, s1, s2);
        final NodeVariable clk = variable(ctrl, "clk");
        // The guard keeps the comparison with TRUE around clk = 1.
        final Node rising = Nodes.eq(Nodes.eq(clk, NodeValue.newBitVector(1, 1)), Nodes.TRUE);
        assertTrue(step.getGuardNode().toString(), step.getGuardNode().equals(rising) || step.getGuardNode().equals(Nodes.and(rising)));
        assertEquals(Arrays.asList(new Assignment(variable(ctrl, "ctrl.st"), NodeValue.newInteger(2)),
                new Assignment(variable(ctrl, "busy"), NodeValue.newBitVector(1, 1))), step.getAction().getAssignments());
        assertEquals("[clk]", step.getClocks().toString());
        assertTrue(transition(ctrl, s0, s1).getGuardNode().toString().contains("go"));
    }

    /**
     * With cnt named, the counter has a state per predicate on cnt, or with a cap on their number
     * a state per value of its range 1 to 3; q takes the old cnt.
     */
    @Test
    public void counterWithStateVars() throws Exception {
        // Without a cap there is one state per predicate on cnt, which is two. With a cap of 8,
        // the three values 1 to 3 fit, so there is one state per value.
        assertEquals(2, run("--state-vars", "cnt").get(1).getStateNum());
        final Efsm count = run("--state-vars", "cnt", "--state-max-num", "8").get(1);
        final EfsmState c1 = state(count, "cnt", 1);
        final EfsmState c2 = state(count, "cnt", 2);
        final EfsmState c3 = state(count, "cnt", 3);
        assertEquals(3, count.getStateNum());
        assertEquals(c1, count.getInitialState());
        assertEquals(new LinkedHashSet<>(Arrays.asList(c2, c1)), targets(count, c1));
        assertEquals(new LinkedHashSet<>(Arrays.asList(c3, c2)), targets(count, c2));
        assertEquals(new LinkedHashSet<>(Arrays.asList(c1, c3)), targets(count, c3));
        // q reads cnt before cnt changes, though the source assigns cnt first.
        final NodeVariable cnt = variable(count, "cnt");
        // q takes the value cnt had before the transition.
        assertEquals(Arrays.asList(new Assignment(variable(count, "q"), cnt), new Assignment(cnt, NodeValue.newInteger(1))),
                transition(count, c3, c1).getAction().getAssignments());
    }

    /**
     * State variables whose values number 2^32 in all, two of 16 bits or one of 32 bits, exceed a
     * cap of 100: the states are the predicates on them, as without a cap.
     */
    @Test(timeout = 60000)
    public void wideStateVarsExceedTheCap() throws Exception {
        // Several state variables are given as one option, joined with the platform's path
        // separator.
        for (final String vars : Arrays.asList("w", "a" + File.pathSeparator + "b")) {
            final Efsm capped = runOn("wide_state_vars.vhd", "--state-vars", vars, "--state-max-num", "100").get(0);
            // The capped run must give the same states as the run with no cap.
            assertEquals(runOn("wide_state_vars.vhd", "--state-vars", vars).get(0).getStates().toString(),
                    capped.getStates().toString());
        }
    }
}
