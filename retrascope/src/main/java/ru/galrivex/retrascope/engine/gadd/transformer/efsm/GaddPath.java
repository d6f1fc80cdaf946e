package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import java.util.Objects;
import java.util.Set;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.efsm.GuardedAction;

/**
 * One path of a process from a source phase to a destination phase. Its conditions are split into
 * state predicates (each over one state variable) and the guard (the rest); all conditions and the
 * action are in terms of the values at the start of the path.
 */
final class GaddPath {
  private final Set<Node> state;
  private final Node guardNode;
  /**
   * The edges the path waits for as a predicate, or null when it waits for none.
   */
  private final Node clockNode;
  private final GuardedAction guardedAction;
  private final Integer dstPhase;

  GaddPath(final Set<Node> state, final Node guardNode, final Node clockNode,
      final GuardedAction guardedAction, final Integer dstPhase) {
    this.state = state;
    this.guardNode = guardNode;
    this.clockNode = clockNode;
    this.guardedAction = guardedAction;
    this.dstPhase = dstPhase;
  }

  Set<Node> getState() {
    return state;
  }

  Node getGuardNode() {
    return guardNode;
  }

  Node getClockNode() {
    return clockNode;
  }

  GuardedAction getGuardedAction() {
    return guardedAction;
  }

  Integer getDstPhase() {
    return dstPhase;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal paths found on different branches collapse into one
    // entry of a LinkedHashSet.
    return Objects.hash(state, guardNode, clockNode, guardedAction, dstPhase);
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof GaddPath)) {
      return false;
    }
    final GaddPath other = (GaddPath) obj;
    // Only clockNode may be null here; the other fields are dereferenced directly and must be
    // non-null on this side.
    return state.equals(other.state) && guardNode.equals(other.guardNode)
        && Objects.equals(clockNode, other.clockNode)
        && guardedAction.equals(other.guardedAction) && dstPhase.equals(other.dstPhase);
  }

  @Override
  public String toString() {
    return String.format("state=%s guard=%s clock=%s action=%s dst=%d",
        state, guardNode, clockNode, guardedAction.getAction(), dstPhase);
  }
}
