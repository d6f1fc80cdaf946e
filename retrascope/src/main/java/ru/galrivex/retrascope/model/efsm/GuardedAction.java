/*
 * Pairs a guard with the action it enables and a list of clock events. Every public constructor
 * ends in the private one, which rejects a null guard or clock collection and keeps its own copy
 * of the clocks. Within this class the clocks change only through addClocks, and isSensitive tests
 * them against a list of occurring events. Use and define sets come straight from the guard and
 * the action, and equality and hashing cover all three parts.
 */
package ru.galrivex.retrascope.model.efsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;

/**
 * A guard, the action done when it holds, and the clock events the pair waits for (none: it
 * reacts to any events).
 */
public class GuardedAction {
  private final Guard guard;
  private final Action action;
  /**
   * Keeps the order in which clocks were given or added. addClocks adds no duplicates, but
   * duplicates passed to a constructor are kept.
   */
  private final List<Event> clocks;

  /**
   * Shares the guard and the action objects with the source; only the clock list is copied.
   */
  public GuardedAction(final GuardedAction guardedAction) {
    this(guardedAction.guard, guardedAction.action, guardedAction.clocks);
  }

  public GuardedAction(final Node guard, final Action action) {
    this(new Guard(guard), action, Collections.<Event>emptyList());
  }

  /**
   * The guard is the conjunction of the predicates.
   */
  public GuardedAction(final List<Node> predicates, final Action action) {
    this(new Guard(predicates), action, Collections.<Event>emptyList());
  }

  public GuardedAction(final Node guard, final Action action, final Collection<Event> clocks) {
    this(new Guard(guard), action, clocks);
  }

  /**
   * The action is not checked and may be null, which hashCode and equals allow for.
   */
  private GuardedAction(final Guard guard, final Action action, final Collection<Event> clocks) {
    InvariantChecks.checkNotNull(guard);
    InvariantChecks.checkNotNull(clocks);
    this.guard = guard;
    this.action = action;
    // Copied so that later changes to the caller's collection do not reach this object.
    this.clocks = new ArrayList<>(clocks);
  }

  /**
   * The guard is copied; the action is shared.
   */
  public GuardedAction deepCopy() {
    return new GuardedAction(guard.deepCopy(), action, clocks);
  }

  public Guard getGuard() {
    return guard;
  }

  public Node getGuardNode() {
    return guard.toNode();
  }

  public Action getAction() {
    return action;
  }

  /**
   * Read-only view of the live list, so clocks added later show through it.
   */
  public Collection<Event> getClocks() {
    return Collections.unmodifiableList(clocks);
  }

  /**
   * Appends each event not yet present, in the order the list gives them.
   */
  public void addClocks(final EventList events) {
    for (final Event event : events.getEvents()) {
      if (!clocks.contains(event)) {
        clocks.add(event);
      }
    }
  }

  /**
   * Whether the events wake this guarded action up: all of its clocks occur among them. One
   * without clocks reacts to any events.
   */
  public boolean isSensitive(final EventList events) {
    return events.getEvents().containsAll(clocks);
  }

  public Set<NodeVariable> getGuardUses() {
    return guard.getUses();
  }

  public Set<NodeVariable> getUsesByAction() {
    return action.getUses();
  }

  public Set<NodeVariable> getDefines() {
    return action.getDefines();
  }

  @Override
  public int hashCode() {
    return 31 * (31 * guard.hashCode() + (action == null ? 0 : action.hashCode()))
        + clocks.hashCode();
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof GuardedAction)) {
      return false;
    }
    final GuardedAction other = (GuardedAction) object;
    // Clocks compare as lists, so the same events in another order, such as [a, b] and [b, a],
    // make the objects unequal.
    return guard.equals(other.guard)
        && (action == null ? other.action == null : action.equals(other.action))
        && clocks.equals(other.clocks);
  }

  @Override
  public String toString() {
    return String.format("{guard: %s; action: %s; clocks: %s}", guard, action, clocks);
  }
}
