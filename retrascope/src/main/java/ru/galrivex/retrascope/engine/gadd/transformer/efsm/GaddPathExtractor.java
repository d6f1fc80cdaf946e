package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.transformer.TypeConversion;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.StatementPoint;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.RangedVariableUtils;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.cfg.CfgUtils;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.NodeUtils;

/**
 * Extracts the paths of each process of a GADD model, keyed by their source phase (0 for a process
 * without a phase variable). A path is one activation of the process: it starts where the process
 * rests, phase 0, and goes on through the case of each phase it assigns until it comes back to
 * phase 0 (or to a phase it has passed, which then is a rest phase too). It reads the state
 * variables that the state detector has stored, so it must walk after it. The paths are found in
 * the statement tree of each process, so the walker mode does not matter.
 */
final class GaddPathExtractor extends MapCfgVisitor {
  private final Map<ModuleProcess, Map<Integer, LinkedHashSet<GaddPath>>> processDataMap =
      new LinkedHashMap<>();

  private String phaseVarName;
  private Set<NodeVariable> stateVariables;
  private Set<NodeVariable> clocks;
  private Map<Integer, LinkedHashSet<GaddPath>> phasePaths;
  /**
   * The case of each phase of the current process; null for a process without phases.
   */
  private Map<Integer, CfgCaseStatement> phaseCases;
  /**
   * The phases the paths start from: 0 and the phases paths end in.
   */
  private List<Integer> restPhases;

  Map<ModuleProcess, Map<Integer, LinkedHashSet<GaddPath>>> getProcessDataMap() {
    return processDataMap;
  }

  @Override
  public void onProcessBegin(final ModuleProcess process) {
    phaseVarName = process.hasMetaInfo(MetaInfoType.PHASE_VAR_NAME)
        ? process.getStringMetaInfo(MetaInfoType.PHASE_VAR_NAME) : null;
    // A process with no stored state variables gets an empty set, so all its conditions go into
    // the guard.
    stateVariables = getStateLikeVarMap().containsKey(process)
        ? getStateLikeVarMap().get(process) : Collections.<NodeVariable>emptySet();
    clocks = new LinkedHashSet<>();
    phasePaths = new LinkedHashMap<>();

    // A phase switch is looked for only when the process body is a single statement.
    final Statement phaseSwitch = process.getStatementNum() == 1 ? process.getStatement(0) : null;
    phaseCases = null;

    if (phaseVarName != null && isPhaseSwitch(phaseSwitch)) {
      phaseCases = new LinkedHashMap<>();
      for (int i = 0; i < phaseSwitch.getStatementNum(); i++) {
        final CfgCaseStatement phaseCase = (CfgCaseStatement) phaseSwitch.getStatement(i);
        for (final NodeValue value : phaseCase.getValues()) {
          // A case with several values is mapped under each of them.
          phaseCases.put(toInt(value), phaseCase);
        }
      }
      // Indexed loop, because enumerate appends to restPhases while it runs; newly found rest
      // phases are then enumerated too, and a for-each would throw
      // ConcurrentModificationException.
      restPhases = new ArrayList<>(Collections.singletonList(0));
      for (int i = 0; i < restPhases.size(); i++) {
        final int phase = restPhases.get(i);
        // A rest phase without a case has no paths of its own.
        if (phaseCases.containsKey(phase)) {
          // Each rest phase starts with empty steps, events and passed phases, and is its own
          // source phase.
          enterPhase(phase, new ArrayList<>(), new ArrayList<>(), new LinkedHashSet<>(), phase);
        }
      }
    } else {
      // With no phase cases, passed is null; that is never read, since every use of it is behind
      // the phaseCases != null check.
      enumerate(new StatementPoint(process, 0, null), new ArrayList<>(), new ArrayList<>(), null, 0);
    }

    // The clocks are collected in getClockNode while the paths are added, so this must come after
    // the enumeration.
    getClockMap().put(process, clocks);
    processDataMap.put(process, phasePaths);
  }

  private boolean isPhaseSwitch(final Statement statement) {
    if (!(statement instanceof CfgSwitchStatement) || !statement.hasMetaInfo(MetaInfoType.TOOL_ADDED)) {
      return false;
    }
    final Node condition = ((CfgSwitchStatement) statement).getCondition();
    return condition instanceof NodeVariable && ((NodeVariable) condition).getName().equals(phaseVarName);
  }

  private static int toInt(final Node value) {
    return ((NodeValue) TypeConversion.coerce(value, DataType.INTEGER)).getInteger().intValue();
  }

  /**
   * Follows the paths on from the case of the phase, with its events.
   */
  private void enterPhase(final int phase, final List<Object> steps, final List<Event> events,
      final Set<Integer> passed, final int srcPhase) {
    final CfgCaseStatement phaseCase = phaseCases.get(phase);
    // Copies, so sibling branches do not share events or passed phases.
    final List<Event> caseEvents = new ArrayList<>(events);
    final Set<Integer> casePassed = new LinkedHashSet<>(passed);

    for (final Event event : phaseCase.getEventList()) {
      caseEvents.add(event);
    }
    casePassed.add(phase);
    enumerate(new StatementPoint(phaseCase, 0, null), steps, caseEvents, casePassed, srcPhase);
  }

  /**
   * Follows every path from the point; the steps are the case conditions (nodes) and the blocks
   * met on the way, in order. At the end of a phase case the path goes on in the case of the
   * phase it has assigned, unless that is a rest phase or one it has passed.
   */
  private void enumerate(final StatementPoint start, final List<Object> steps, final List<Event> events,
      final Set<Integer> passed, final int srcPhase) {
    StatementPoint point = start;

    // Finished points hand over to their continuation; null means the whole process body is done.
    while (point != null && point.isAtEnd()) {
      point = point.getNext();
    }
    if (point == null) {
      final int dstPhase = getDstPhase(steps);
      // Coming back to a phase already passed on this path ends the path there, and makes that
      // phase a rest phase. Without this, phase cycles would recurse forever.
      if (phaseCases != null && passed.contains(dstPhase) && !restPhases.contains(dstPhase)) {
        restPhases.add(dstPhase);
      }
      // A destination phase without a case also ends the path.
      if (phaseCases != null && !restPhases.contains(dstPhase) && phaseCases.containsKey(dstPhase)) {
        enterPhase(dstPhase, steps, events, passed, srcPhase);
      } else {
        addPath(steps, events, srcPhase, dstPhase);
      }
      return;
    }

    final Statement statement = point.getStatement();
    final StatementPoint after = point.after();

    if (statement instanceof CfgSwitchStatement) {
      for (int i = 0; i < statement.getStatementNum(); i++) {
        final CfgCaseStatement caseStatement = (CfgCaseStatement) statement.getStatement(i);
        // Each case gets its own copies, so branches do not see each other's steps.
        final List<Object> caseSteps = new ArrayList<>(steps);
        final List<Event> caseEvents = new ArrayList<>(events);

        caseSteps.add(CfgUtils.getExpression(caseStatement, (CfgSwitchStatement) statement));
        for (final Event event : caseStatement.getEventList()) {
          caseEvents.add(event);
        }
        enumerate(new StatementPoint(caseStatement, 0, after), caseSteps, caseEvents, passed, srcPhase);
      }
    } else if (statement instanceof CfgBlockStatement) {
      final List<Object> blockSteps = new ArrayList<>(steps);

      blockSteps.add(statement);
      enumerate(after, blockSteps, events, passed, srcPhase);
    } else {
      // Waits are gone in GADD form; asserts do not change the state.
      enumerate(after, steps, events, passed, srcPhase);
    }
  }

  /**
   * @return the phase the path assigns last; 0 if it assigns none.
   */
  private int getDstPhase(final List<Object> steps) {
    // The last assignment wins. For example, blocks assigning phase 2 and then phase 3 give 3.
    int dstPhase = 0;
    for (final Object step : steps) {
      if (step instanceof CfgBlockStatement) {
        for (final Assignment assignment : ((CfgBlockStatement) step).getAssignments()) {
          if (assignment.getVariable().getName().equals(phaseVarName)) {
            dstPhase = toInt(assignment.getRight());
          }
        }
      }
    }
    return dstPhase;
  }

  /**
   * Executes the path symbolically: blocking assignments take effect at once, non-blocking ones at
   * the end of the path, so conditions and assigned values are in terms of the start values.
   */
  private void addPath(final List<Object> steps, final List<Event> events, final int srcPhase,
      final int dstPhase) {
    final Map<NodeVariable, Node> blocking = new LinkedHashMap<>();
    final Map<NodeVariable, Node> nonBlocking = new LinkedHashMap<>();
    final Set<Node> state = new LinkedHashSet<>();
    final List<Node> guards = new ArrayList<>();

    for (final Object step : steps) {
      if (step instanceof Node) {
        // Blocking values assigned so far are substituted, so the condition reads start values;
        // non-blocking values are not, since they take effect only at the end.
        final Node condition = CfgUtils.substituteAll((Node) step, blocking);
        final Collection<NodeVariable> variables = ExprUtils.getVariables(condition);

        // A condition over exactly one variable, when that variable is a state variable, is a
        // state predicate. For example, s == 1 is one and s == a is a guard. A constant TRUE adds
        // nothing and is dropped.
        if (variables.size() == 1 && stateVariables.containsAll(variables)) {
          state.add(condition);
        } else if (!Nodes.TRUE.equals(condition)) {
          guards.add(condition);
        }
        continue;
      }

      final CfgBlockStatement block = (CfgBlockStatement) step;
      for (final Assignment assignment : block.getAssignments()) {
        final NodeVariable variable = assignment.getVariable();

        // The phase is carried by dstPhase, so it is not part of the action.
        if (variable.getName().equals(phaseVarName)) {
          continue;
        }

        final Map<NodeVariable, Node> values = block.blocking() ? blocking : nonBlocking;
        // The whole new value of the target: the assigned part from the right side, the rest from
        // the target's current value.
        final Node value = RangedVariableUtils.transformNodeWithRanged(assignment.getLeft(),
            CfgUtils.substituteAll(assignment.getRight(), blocking), values.getOrDefault(variable, variable));
        // Removing before putting moves the variable to the end of the insertion order.
        values.remove(variable);
        values.put(variable, value);
      }
    }

    // For the same variable, a non-blocking value overrides a blocking one, since it takes effect
    // last.
    final Map<NodeVariable, Node> values = new LinkedHashMap<>(blocking);
    values.putAll(nonBlocking);

    // No guards give TRUE, one guard stands alone, and several are joined by and.
    final Node guard = guards.isEmpty() ? Nodes.TRUE : guards.size() == 1 ? guards.get(0) : Nodes.and(guards);
    final Action action = new Action(order(values), true);
    final GaddPath path = new GaddPath(state, guard, getClockNode(events),
        new GuardedAction(guard, action, events), dstPhase);

    // The set drops a path equal to one already found for the same source phase.
    if (!phasePaths.containsKey(srcPhase)) {
      phasePaths.put(srcPhase, new LinkedHashSet<>());
    }
    phasePaths.get(srcPhase).add(path);
  }

  /**
   * Orders the assignments of values (in terms of the start values) so that, done one after
   * another, none reads a variable that an earlier one has already changed. Assignments that
   * leave a variable as it is are dropped.
   */
  private static List<Assignment> order(final Map<NodeVariable, Node> values) {
    final Map<NodeVariable, Node> left = new LinkedHashMap<>();
    for (final Map.Entry<NodeVariable, Node> entry : values.entrySet()) {
      // Drops identity assignments such as x := x.
      if (!entry.getKey().equals(entry.getValue())) {
        left.put(entry.getKey(), entry.getValue());
      }
    }

    final List<Assignment> assignments = new ArrayList<>();
    // Each round takes the first variable no other remaining value reads. For example, {a := b, b
    // := 1} gives a := b, then b := 1.
    while (!left.isEmpty()) {
      NodeVariable next = null;

      for (final NodeVariable candidate : left.keySet()) {
        boolean read = false;
        for (final Map.Entry<NodeVariable, Node> other : left.entrySet()) {
          // A value reading its own variable does not count, so x := x + 1 can go at any time.
          read |= !other.getKey().equals(candidate)
              && ExprUtils.getVariables(other.getValue()).contains(candidate);
        }
        if (!read) {
          next = candidate;
          break;
        }
      }

      // When every remaining variable is read by another, as in a := b with b := a, the first one
      // is taken and a warning is logged.
      if (next == null) {
        next = left.keySet().iterator().next();
        Log.warn("Cyclic assignments %s cannot be done in order", left);
      }
      assignments.add(new Assignment(next, left.remove(next)));
    }
    return assignments;
  }

  /**
   * The edges of the path as a predicate on their signals (1 after a rising edge, 0 after a
   * falling one), or null when the path waits for no edge. Every event signal is a clock.
   */
  private Node getClockNode(final List<Event> events) {
    final List<Node> edges = new ArrayList<>();

    for (final Event event : events) {
      final NodeVariable clock = event.getRangedVariable().getVariable();
      // Any-edge signals are recorded as clocks too.
      clocks.add(clock);

      // An any-edge event adds no level predicate.
      if (event.getType() != Event.Type.ANY_EDGE) {
        final int level = event.getType() == Event.Type.POSITIVE_EDGE ? 1 : 0;
        edges.add(Nodes.eq(clock, NodeUtils.getValue(level, clock.getDataType())));
      }
    }
    return edges.isEmpty() ? null : edges.size() == 1 ? edges.get(0) : Nodes.and(edges);
  }
}
