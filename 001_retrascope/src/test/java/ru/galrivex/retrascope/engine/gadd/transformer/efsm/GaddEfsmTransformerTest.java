package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.CfgGaddTransformer;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Declaration;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModule;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.gadd.GaddModel;
import ru.galrivex.retrascope.util.Log;

/**
 * The GADD to EFSM transformer on a state machine and a counter, built by the CFG to GADD engine
 * from hand-built CFG models.
 */
public class GaddEfsmTransformerTest {
  private final CfgModel model = new CfgModel();
  private final CfgModule module = new CfgModule("top");
  private final NodeVariable clk = declare("clk", 1, VariableType.INPUT_SIGNAL, null);
  private final NodeVariable x = declare("x", 1, VariableType.INPUT_SIGNAL, null);

  public GaddEfsmTransformerTest() {
    model.addModule(module);
  }

  private NodeVariable declare(final String name, final int size, final VariableType kind,
      final Declaration declaration) {
    final NodeVariable variable = new NodeVariable(name, DataType.bitVector(size));
    variable.setUserData(new VariableDescriptor(kind));
    module.declareVariable(variable, declaration == null ? new Declaration(null, null) : declaration);
    return variable;
  }

  private static NodeValue bv(final int value, final int size) {
    return NodeValue.newBitVector(value, size);
  }

  private static CfgCaseStatement caseOf(final NodeValue value, final Statement... body) {
    final CfgCaseStatement caseStatement = new CfgCaseStatement(value);
    caseStatement.addAll(Arrays.asList(body));
    return caseStatement;
  }

  private static CfgSwitchStatement switchOf(final Node condition, final CfgCaseStatement... cases) {
    final CfgSwitchStatement switchStatement = new CfgSwitchStatement(condition);
    switchStatement.addAll(Arrays.asList(cases));
    return switchStatement;
  }

  /**
   * A process sensitive to clk whose body runs on its rising edge.
   */
  private void clocked(final Statement... body) {
    final EventList events = new EventList();
    events.add(new Event(new RangedVariable(clk)));

    final CfgCaseStatement rising = new CfgCaseStatement(events, Nodes.TRUE);
    rising.addAll(Arrays.asList(body));

    final CfgProcess process = new CfgProcess("proc", events, false);
    process.add(switchOf(Nodes.eq(clk, bv(1, 1)), rising, caseOf(Nodes.FALSE)));
    module.add(process);
  }

  private Efsm run(final String... args) {
    final Map<EntityType, Entity> inputs = new HashMap<>();
    inputs.put(CfgModel.TYPE, model);
    inputs.put(GaddModel.TYPE, new CfgGaddTransformer().start(inputs));
    inputs.put(Arguments.TYPE, new Arguments(args, null));

    final EfsmModel efsmModel = (EfsmModel) new GaddEfsmTransformer().start(inputs);
    assertEquals(1, efsmModel.getModules().size());
    return ((EfsmModule) efsmModel.getModules().iterator().next()).getNonInitialEfsms().iterator().next();
  }

  /**
   * Whether the node is the expected one or its conjunction (as a state or a guard made of one
   * predicate is).
   */
  private static boolean same(final Node expected, final Node node) {
    return node.equals(expected) || node.equals(Nodes.and(expected));
  }

  private static EfsmState state(final Efsm efsm, final Node node) {
    for (final EfsmState state : efsm.getStates()) {
      if (same(node, state.getNode())) {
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

  /**
   * st (a register) goes 0 -x-> 1 -> 2 -> 0 on rising clock edges, and o is 1 in state 1.
   */
  @Test
  public void stateMachineWithoutStateVars() {
    final NodeVariable st = declare("st", 2, VariableType.REG, new Declaration(bv(0, 2), null));
    final NodeVariable o = declare("o", 1, VariableType.OUTPUT_SIGNAL, null);
    clocked(switchOf(st,
        caseOf(bv(0, 2), switchOf(Nodes.eq(x, bv(1, 1)),
            caseOf(Nodes.TRUE, new CfgBlockStatement(st, bv(1, 2))), caseOf(Nodes.FALSE))),
        caseOf(bv(1, 2), new CfgBlockStatement(st, bv(2, 2)), new CfgBlockStatement(o, bv(1, 1))),
        caseOf(bv(2, 2), new CfgBlockStatement(st, bv(0, 2)), new CfgBlockStatement(o, bv(0, 1)))));

    final Efsm efsm = run();
    final EfsmState s0 = state(efsm, Nodes.eq(st, bv(0, 2)));
    final EfsmState s1 = state(efsm, Nodes.eq(st, bv(1, 2)));
    final EfsmState s2 = state(efsm, Nodes.eq(st, bv(2, 2)));

    assertEquals(3, efsm.getStateNum());
    assertEquals(s0, efsm.getInitialState());
    assertEquals(new LinkedHashSet<>(Arrays.asList(s1, s0)), targets(efsm, s0));
    assertEquals(new LinkedHashSet<>(Arrays.asList(s2, s1)), targets(efsm, s1));

    for (final EfsmTransition transition : efsm.getOutgoing(s1)) {
      if (transition.getDestinationState().equals(s2)) {
        // The guard is the clock condition only: the state predicate is in the source state.
        assertTrue(same(Nodes.eq(Nodes.eq(clk, bv(1, 1)), Nodes.TRUE), transition.getGuardNode()));
        assertEquals(Arrays.asList(new Assignment(st, bv(2, 2)), new Assignment(o, bv(1, 1))),
            transition.getAction().getAssignments());
        assertEquals(1, transition.getClocks().size());
      }
    }
    for (final EfsmTransition transition : efsm.getOutgoing(s0)) {
      if (transition.getDestinationState().equals(s1)) {
        assertTrue(transition.getGuardNode().toString().contains("x"));
      }
    }
  }

  /**
   * cnt (a signal, so not found by itself) counts 1, 2, 3, 1, ... within its invariant [1, 3];
   * the signal q takes the old cnt.
   */
  @Test
  public void counterWithStateVars() {
    final NodeVariable cnt = declare("cnt", 2, VariableType.SIGNAL,
        new Declaration(bv(1, 2), new Range(bv(1, 2), bv(3, 2))));
    final NodeVariable q = declare("q", 2, VariableType.OUTPUT_SIGNAL, null);
    clocked(
        new CfgBlockStatement(cnt, Nodes.add(cnt, bv(1, 2))),
        new CfgBlockStatement(q, cnt),
        switchOf(Nodes.eq(cnt, bv(3, 2)), caseOf(Nodes.TRUE, new CfgBlockStatement(cnt, bv(1, 2))),
            caseOf(Nodes.FALSE)));

    final Efsm phaseFree = run();
    assertEquals(1, phaseFree.getStateNum());

    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream stdout = System.out;
    System.setOut(new PrintStream(out));
    Log.setDebug(true);
    final Efsm efsm;
    try {
      efsm = run("--state-vars", "cnt", "--state-max-num", "8");
    } finally {
      Log.setDebug(false);
      System.setOut(stdout);
    }
    assertTrue(out.toString(), out.toString().contains(
        "engine=gadd-efsm-transformer modules=top states=3 transitions=6 efsms=1"));

    final EfsmState c1 = state(efsm, Nodes.eq(cnt, bv(1, 2)));
    final EfsmState c2 = state(efsm, Nodes.eq(cnt, bv(2, 2)));
    final EfsmState c3 = state(efsm, Nodes.eq(cnt, bv(3, 2)));

    assertEquals(c1, efsm.getInitialState());
    assertEquals(new LinkedHashSet<>(Arrays.asList(c2, c1)), targets(efsm, c1));
    assertEquals(new LinkedHashSet<>(Arrays.asList(c3, c2)), targets(efsm, c2));
    assertEquals(new LinkedHashSet<>(Arrays.asList(c1, c3)), targets(efsm, c3));

    // q reads cnt before cnt changes, whatever the order of the source assignments.
    for (final EfsmTransition transition : efsm.getOutgoing(c3)) {
      if (transition.getDestinationState().equals(c1)) {
        assertEquals(Arrays.asList(new Assignment(q, cnt), new Assignment(cnt, bv(1, 2))),
            transition.getAction().getAssignments());
      }
    }
  }
}
