/*
 * Helpers that work on EFSM actions and EFSMs: they find each variable's dependencies and final
 * symbolic value after an action's assignments run in order, build the synchronous product of two
 * or more EFSMs, and look for a module up the parent chain that declares a variable. To build the
 * product, each state's outgoing transitions are first padded with a self-loop when the guards do
 * not cover every case. Then every combination of states becomes a product state, every
 * combination of their transitions becomes a candidate edge, and a candidate is dropped when its
 * guards cannot hold together or its destination is not a product state.
 */
package ru.galrivex.retrascope.model.efsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.RangedVariableUtils;
import ru.galrivex.retrascope.util.SolverUtils;

public final class EfsmUtils {
  private EfsmUtils() {
    // Prevents creating instances of this utility class
  }

  /**
   * For each assigned variable, returns the variables whose values before the action it depends
   * on, following earlier assignments; for a = b; c = a + d the result is a to {b} and c to {b,
   * d}.
   */
  public static Map<NodeVariable, Set<NodeVariable>> getResultingDependencies(final Action action) {
    final List<Assignment> assignments = action.getAssignments();

    final Map<NodeVariable, Set<NodeVariable>> dependencies = new HashMap<>(assignments.size());

    for (final Assignment assignment : assignments) {
      final Collection<NodeVariable> usedVariables = ExprUtils.getVariables(assignment.getRight());

      final Set<NodeVariable> affecting;

      if (usedVariables.isEmpty()) {
        affecting = Collections.emptySet();
      } else {
        affecting = new HashSet<>(usedVariables.size());

        for (final NodeVariable variable : usedVariables) {
          // A variable assigned earlier in the action is replaced by its own sources, which makes
          // the dependencies transitive.
          if (dependencies.containsKey(variable)) {
            affecting.addAll(dependencies.get(variable));
          } else {
            affecting.add(variable);
          }
        }
      }

      // A variable that is assigned again gets its entry overwritten, so only its last assignment
      // counts.
      dependencies.put(assignment.getVariable(), affecting);
    }

    return dependencies;
  }

  /**
   * Maps each assigned variable to its final value in terms of the values before the action; for a
   * = b + 1; c = a * 2, c maps to (b + 1) * 2, with each stored value passed through
   * RangedVariableUtils.transformNodeWithRanged for the ranged left side.
   */
  public static Map<NodeVariable, Node> getResultingSubstitutions(final Action action) {
    final List<Assignment> assignments = action.getAssignments();

    final Map<NodeVariable, Node> substitutions = new LinkedHashMap<>();

    for (final Assignment assignment : assignments) {
      Node expression = assignment.getRight();

      for (final NodeVariable variable : ExprUtils.getVariables(expression)) {
        if (substitutions.containsKey(variable)) {
          // Substitution matches the variable by name and uses the value already stored for it,
          // which is itself written in terms of the values before the action.
          expression = Transformer.substitute(expression, variable.getName(), substitutions.get(variable));
        }
      }

      final RangedVariable rangedVariable = assignment.getLeft();
      final NodeVariable nodeVariable = rangedVariable.getVariable();
      // Removing before put moves a reassigned variable to the end of the insertion order; put
      // alone would keep its old position.
      substitutions.remove(nodeVariable);
      substitutions.put(nodeVariable, RangedVariableUtils.transformNodeWithRanged(rangedVariable, expression));
    }

    return substitutions;
  }

  public static Efsm product(final EfsmModule module, final Efsm... efsms) {
    // Fewer than two EFSMs, or a null array, are rejected.
    if (efsms == null || efsms.length < 2) {
      // does not make sense
      throw new IllegalArgumentException("The number of EFSMs should be greater than 1!");
    }

    // The product is named by joining the EFSM names with " || ", for example "A || B || C".
    final StringBuilder builder = new StringBuilder(efsms[0].getName());

    for (int i = 1; i < efsms.length; i++) {
      builder.append(" || ").append(efsms[i].getName());
    }

    final Efsm product = new Efsm(module, builder.toString());

    // auxiliary class for recording locations and their edges
    class StateWithTransitions {
      private final EfsmState state;
      private final List<EfsmTransition> transitions;

      private StateWithTransitions(final EfsmState state, final List<EfsmTransition> transitions) {
        this.state = state;
        this.transitions = transitions;
      }
    }

    // get all original locations and their edges
    final List<List<StateWithTransitions>> oldStates = new ArrayList<>(efsms.length);
    final List<EfsmState> initialStates = new ArrayList<>();

    for (final Efsm efsm : efsms) {
      initialStates.add(efsm.getInitialState());
      final List<StateWithTransitions> statesWithTransitions = new ArrayList<>(efsm.getStateNum());

      for (final EfsmState state : efsm.getStates()) {
        final Collection<EfsmTransition> trans = efsm.getOutgoing(state);

        // A state with no outgoing transitions gets a self-loop guarded by TRUE with an empty
        // action, so it still takes part in every product step.
        if (trans.isEmpty()) {
          trans.add(
              new EfsmTransition(
                  state,
                  state,
                  new GuardedAction(Nodes.TRUE, new Action(new Assignment(), true))));
        } else {
          final List<Node> guards = new ArrayList<>();

          for (final EfsmTransition item : trans) {
            guards.add(item.getGuardNode());
          }

          // When the solver says the guards do not cover every case, a self-loop guarded by the
          // negated disjunction is added; for guards x > 0 and x < 0 the loop fires when not (x >
          // 0 or x < 0).
          if (!areComplete(trans)) {
            trans.add(
                new EfsmTransition(
                    state,
                    state,
                    new GuardedAction(Nodes.not(Nodes.or(guards)), new Action(new Assignment(), true))));
          }
        }

        statesWithTransitions.add(new StateWithTransitions(state, new ArrayList<>(trans)));
      }

      oldStates.add(statesWithTransitions);
    }

    // form a new initial location
    Node initialStateNode = null;

    // The initial node is the conjunction of the EFSMs' initial nodes in argument order, the same
    // order used for product state nodes below.
    for (final EfsmState initState : initialStates) {
      if (initialStateNode == null) {
        initialStateNode = initState.getNode();
      } else {
        initialStateNode = Nodes.and(initialStateNode, initState.getNode());
      }
    }

    final EfsmState newInitialState = new EfsmState(initialStateNode);

    // get possible combinations of locations
    final List<List<StateWithTransitions>> stateCombinations = combineLists(oldStates);

    // form a map of new product transitions and states
    final Map<EfsmState, List<List<EfsmTransition>>> transMap = new LinkedHashMap<>();

    for (final List<StateWithTransitions> combinedStateList : stateCombinations) {
      Node stateNode = null;
      final List<List<EfsmTransition>> newStateItems = new ArrayList<>();

    for (final StateWithTransitions item : combinedStateList) {
        if (stateNode == null) {
          stateNode = item.state.getNode();
        } else {
          // Conjoining in EFSM order lets the combination of initial states produce a node equal
          // to newInitialState's node.
          stateNode = Nodes.and(stateNode, item.state.getNode());
        }

        newStateItems.add(item.transitions);
      }

      // Each element of combined picks one transition per component state, which makes it one
      // candidate product edge.
      final List<List<EfsmTransition>> combined = combineLists(newStateItems);

      final EfsmState newState = product.addState(stateNode);
      transMap.put(newState, combined);

      // The new state is marked initial only when both its node and its phase equal those of
      // newInitialState, which has the default phase 0.
      if (newState.equals(newInitialState)) {
        product.setInitial(newState);
      }
    }

    // transform states map into the transition system
    for (final Map.Entry<EfsmState, List<List<EfsmTransition>>> entry :  transMap.entrySet()) {
      for (final List<EfsmTransition> item : entry.getValue()) {
        final EfsmState destState = getNewDestinationState(item);
        // A candidate edge is kept only when its destination equals one of the product states, as
        // judged by EfsmState equality on node and phase.
        if (transMap.containsKey(destState)) {
          final GuardedAction guardedAction = constructGuardedAction(item);
          // A null guarded action means the chosen guards cannot hold together, so no edge is
          // added.
          if (guardedAction != null) {
            product.addTransition(entry.getKey(), destState, guardedAction);
          }
        }
      }
    }

    return product;
  }

  private static boolean areComplete(final Collection<EfsmTransition> transitions) {
    Node constraint = null;
    final List<Node>guards = new ArrayList<>();

    for (final EfsmTransition item : transitions) {
      guards.add(item.getGuardNode());

      if (constraint == null) {
        constraint = item.getGuardNode();
      } else {
        constraint = Nodes.and(constraint, item.getGuardNode());
      }
    }

    return SolverUtils.areComplete(guards.toArray(new Node[0]));
  }

  /**
   * Enumerates every pick of one element per list by mixed-radix counting, with the first list
   * changing fastest; for [a, b] and [x, y, z], i = 4 gives 4 % 2 = 0 and (4 / 2) % 3 = 2, that is
   * [a, z]. An empty inner list gives no combinations, and an empty outer list gives one empty
   * combination.
   */
  private static <T> List<List<T>> combineLists(final List<List<T>> lists) {
    InvariantChecks.checkNotNull(lists);
    int combinations = 1;

    for (final List<T> item : lists) {
      combinations *= item.size();
    }

    final List<List<T>> product = new ArrayList<>();

    for (int i = 0; i < combinations; i++) {
      final List<T> combination = new ArrayList<>();

      int index = 1;
      for (final List<T> item : lists) {
        combination.add(item.get((i / index) % item.size()));
        index *= item.size();
      }

      product.add(combination);
    }

    return product;
  }

  /**
   * The destination is the conjunction of the component destinations in list order, with the
   * default phase.
   */
  private static EfsmState getNewDestinationState(final Collection<EfsmTransition> transitions) {
    final List<EfsmState> result = new ArrayList<>();
    Node constraint = null;

    for (final EfsmTransition item : transitions) {
      result.add(item.getDestinationState());
    }

    for (final EfsmState item : result) {
      if (constraint == null) {
        constraint = item.getNode();
      } else {
        constraint = Nodes.and(constraint, item.getNode());
      }
    }

    return new EfsmState(constraint);
  }

  /**
   * Merges one transition per component into a single guarded action: all guards become its
   * predicates, all clocks are joined, and assignments with a right side are concatenated in
   * order. It returns null when the solver reports the predicates as not compatible.
   */
  private static GuardedAction constructGuardedAction(final Collection<EfsmTransition> transitions) {
    final List<Node> predicates = new ArrayList<>();
    final List<Assignment> assignments = new ArrayList<>();
    final EventList events = new EventList();

    for (final EfsmTransition item : transitions) {
      predicates.add(item.getGuardNode());
      events.addEvents(item.getClocks());

      // A transition with no action adds only its guard and clocks.
      if (item.getAction() == null) {
        continue;
      }

      final Action action = item.getAction();

      for (final Assignment atomic : action.getAssignments()) {
        if (atomic.getRight() == null) {
          continue;
        }

        assignments.add(atomic);
      }
    }

    if (!SolverUtils.areCompatible(predicates.toArray(new Node[0]))) {
      return null;
    }

    final GuardedAction guardedAction =  new GuardedAction(predicates, new Action(assignments, true));
    guardedAction.addClocks(events);
    return guardedAction;
  }

  /**
   * Walks from the EFSM's container up through its parents and stops at the first module that
   * declares the variable; a parent that is not an EfsmModule makes the cast throw
   * ClassCastException.
   */
  public static boolean hasDeclaringAncestor(final Efsm efsm, final NodeVariable variable) {
    EfsmModule module = efsm.getParentContainer();

    while (module != null) {
      if (module.declares(variable)) {
        return true;
      }

      module = (EfsmModule) module.getParent();
    }

    return false;
  }
}
