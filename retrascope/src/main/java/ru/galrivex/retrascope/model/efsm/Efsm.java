package ru.galrivex.retrascope.model.efsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Declaration;
import ru.galrivex.retrascope.model.basis.ModuleProcess;

/**
 * An extended finite state machine of one process: states, guarded transitions between them, an
 * initial state and the reset guarded action that leads into it. Its inputs, outputs and inner
 * variables are those its module declares.
 */
public class Efsm extends ModuleProcess {
  /**
   * How {@link #getShortestPath} weighs a transition.
   */
  public enum TransitionWeightBasis {
    /** One plus the number of non-input variables the guard reads. */
    GUARD_REGISTER_AMOUNT
  }

  /**
   * Final and set at construction. All declaration lookups of this EFSM go through it.
   */
  private final EfsmModule parent;
  /** Maps each state to itself, so that an equal state finds the stored one. */
  private final Map<EfsmState, EfsmState> states = new LinkedHashMap<>();
  private final Set<EfsmTransition> transitions = new LinkedHashSet<>();
  private final Set<NodeVariable> clocks = new LinkedHashSet<>();
  /**
   * Null until setInitial is called.
   */
  private EfsmState initial;
  private GuardedAction resetGuardedAction;

  public Efsm(final EfsmModule parent, final String name) {
    super(name);
    this.parent = parent;
  }

  public EfsmModule getParentContainer() {
    return parent;
  }

  /**
   * The module, also before the EFSM is added to it (GaddEfsmTransformer looks up the
   * declarations through it while it builds the EFSM).
   */
  @Override
  public EfsmModule getParent() {
    return parent;
  }

  public EfsmState addState(final Node node) {
    final EfsmState state = new EfsmState(node);
    addState(state);
    // The stored state, which is an earlier object when an equal state was already added.
    return states.get(state);
  }

  public void addState(final EfsmState state) {
    // putIfAbsent keeps the first stored instance, so objects already held elsewhere stay the
    // stored ones.
    states.putIfAbsent(state, state);
  }

  public boolean containsState(final EfsmState state) {
    return states.containsKey(state);
  }

  /**
   * Removes the state with its transitions.
   */
  public void remove(final EfsmState state) {
    states.remove(state);
    // Transitions are matched by state equality, not identity. initial is left as it is even if it
    // equals the removed state.
    transitions.removeIf(t -> t.getSourceState().equals(state) || t.getDestinationState().equals(state));
  }

  public void addTransition(final EfsmState src, final EfsmState dst, final GuardedAction guardedAction) {
    // transitions is a set, so adding a transition equal to an existing one changes nothing.
    transitions.add(new EfsmTransition(src, dst, guardedAction));
  }

  public Collection<EfsmState> getStates() {
    return Collections.unmodifiableCollection(states.keySet());
  }

  public Collection<EfsmTransition> getTransitions() {
    return Collections.unmodifiableCollection(transitions);
  }

  public int getStateNum() {
    return states.size();
  }

  public int getTransitionNum() {
    return transitions.size();
  }

  /**
   * A new list each call; changing it leaves the EFSM as it is.
   */
  public Collection<EfsmTransition> getOutgoing(final EfsmState state) {
    // Scans every transition, so each call costs time in proportion to the number of transitions.
    final List<EfsmTransition> outgoing = new ArrayList<>();
    for (final EfsmTransition transition : transitions) {
      if (transition.getSourceState().equals(state)) {
        outgoing.add(transition);
      }
    }
    return outgoing;
  }

  /**
   * A new list each call; changing it leaves the EFSM as it is.
   */
  public Collection<EfsmTransition> getIncoming(final EfsmState state) {
    final List<EfsmTransition> incoming = new ArrayList<>();
    for (final EfsmTransition transition : transitions) {
      if (transition.getDestinationState().equals(state)) {
        incoming.add(transition);
      }
    }
    return incoming;
  }

  public EfsmState getInitialState() {
    return initial;
  }

  public void setInitial(final EfsmState state) {
    this.initial = state;
  }

  /**
   * The guarded action that leads from no state into the initial one. Unless set, it holds always,
   * reacts to any events and gives every declared variable that has an initial value that value.
   */
  public GuardedAction getResetGuardedAction() {
    // Built on the first call and cached. Declaration changes made after that are not reflected.
    if (resetGuardedAction == null) {
      final List<Assignment> assignments = new ArrayList<>();
      for (final NodeVariable variable : parent.getVariables()) {
        final Declaration declaration = parent.getDeclaration(variable);
        if (declaration != null && declaration.containsInitialValue()) {
          assignments.add(new Assignment(variable, declaration.getInitialValue()));
        }
      }
      resetGuardedAction = new GuardedAction(Nodes.TRUE, new Action(assignments, true));
    }
    return resetGuardedAction;
  }

  public void setResetGuardedAction(final GuardedAction resetGuardedAction) {
    this.resetGuardedAction = resetGuardedAction;
  }

  public void addClock(final NodeVariable clock) {
    clocks.add(clock);
  }

  /**
   * The variables the state predicates constrain.
   */
  public Set<NodeVariable> getStateVariables() {
    final Set<NodeVariable> variables = new LinkedHashSet<>();
    for (final EfsmState state : states.keySet()) {
      variables.addAll(ExprUtils.getVariables(state.getNode()));
    }
    return variables;
  }

  /**
   * The cheapest path from one state to another (empty when they are equal or when there is no
   * path).
   */
  public List<EfsmTransition> getShortestPath(final EfsmState from, final EfsmState to,
      final TransitionWeightBasis basis) {
    final Map<EfsmState, Integer> distance = new LinkedHashMap<>();
    final Map<EfsmState, EfsmTransition> previous = new HashMap<>();
    final Set<EfsmState> done = new LinkedHashSet<>();
    // Only reached states have a distance; a state enters the map when a transition first reaches
    // it.
    distance.put(from, 0);

    while (true) {
      EfsmState current = null;
      // Picks the unfinished state with the least distance. On a tie the earliest inserted wins,
      // as the comparison is strict.
      for (final Map.Entry<EfsmState, Integer> entry : distance.entrySet()) {
        if (!done.contains(entry.getKey())
            && (current == null || entry.getValue() < distance.get(current))) {
          current = entry.getKey();
        }
      }
      // Weights are at least 1, so once to is picked its distance is final. Null means no
      // unfinished reachable state is left.
      if (current == null || current.equals(to)) {
        break;
      }
      done.add(current);
      for (final EfsmTransition transition : getOutgoing(current)) {
        final int weight = distance.get(current) + getWeight(transition, basis);
        final Integer known = distance.get(transition.getDestinationState());
        // Strictly less, so among equal-cost routes the first one found stays in previous.
        if (known == null || weight < known) {
          distance.put(transition.getDestinationState(), weight);
          previous.put(transition.getDestinationState(), transition);
        }
      }
    }

    final LinkedList<EfsmTransition> path = new LinkedList<>();
    // An unreached to leaves the path empty. When from equals to, the loop below takes no step.
    if (distance.containsKey(to)) {
      // Walks back through previous, prepending. Example: A→B weight 1, B→C weight 2 and A→C
      // weight 4 give the path A→B→C of cost 3.
      for (EfsmState state = to; !state.equals(from); state = path.getFirst().getSourceState()) {
        path.addFirst(previous.get(state));
      }
    }
    return path;
  }

  private int getWeight(final EfsmTransition transition, final TransitionWeightBasis basis) {
    int registers = 0;
    // Counts guard variables that are not inputs. A guard reading one input and two other
    // variables weighs 1 + 2 = 3.
    for (final NodeVariable variable : transition.getGuardUses()) {
      if (!containsInput(variable.getName())) {
        registers++;
      }
    }
    return 1 + registers;
  }

  public Map<String, DataType> getInputDataTypes() {
    return getDataTypes(parent.getInputs());
  }

  public Map<String, DataType> getOutputDataTypes() {
    return getDataTypes(parent.getOutputs());
  }

  /**
   * The declared variables that are neither inputs nor outputs.
   */
  public Map<String, DataType> getInnerDataTypes() {
    // getDataTypes builds a new map, so the removals below change no module data.
    final Map<String, DataType> inner = getDataTypes(parent.getVariables());
    inner.keySet().removeAll(getInputDataTypes().keySet());
    inner.keySet().removeAll(getOutputDataTypes().keySet());
    return inner;
  }

  private static Map<String, DataType> getDataTypes(final Collection<NodeVariable> variables) {
    final Map<String, DataType> dataTypes = new LinkedHashMap<>();
    for (final NodeVariable variable : variables) {
      // A later variable with the same name replaces the type but keeps the first entry's
      // position.
      dataTypes.put(variable.getName(), variable.getDataType());
    }
    return dataTypes;
  }

  /**
   * The type of the named input, or null if there is no such input.
   */
  public DataType getInputDataType(final String name) {
    return containsInput(name) ? parent.getDataType(name) : null;
  }

  public boolean containsInput(final String name) {
    return parent.declaresInput(name);
  }

  /**
   * Whether the name is declared and is neither an input nor an output.
   */
  public boolean containsInnerVariable(final String name) {
    return parent.declares(name) && !containsInput(name) && !containsOutput(name);
  }

  public boolean containsOutput(final String name) {
    // Builds the whole output map on each call.
    return getOutputDataTypes().containsKey(name);
  }

  /**
   * The declared range of the variable as a predicate, or null if it has none.
   */
  public Node getInvariantCondition(final String name) {
    return parent.getInvariant(name);
  }
}
