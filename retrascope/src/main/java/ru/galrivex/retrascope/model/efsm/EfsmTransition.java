/*
 * A transition is a guarded action with a source state and a destination state. It extends
 * GuardedAction, so the guard and action of the object passed in become the transition's own.
 * deepCopy also deep-copies both states. equals rejects a candidate as soon as the hash codes
 * differ, then compares the source, the destination and the guarded action.
 */
package ru.galrivex.retrascope.model.efsm;

import ru.galrivex.fortress.util.InvariantChecks;

public class EfsmTransition extends GuardedAction {
  private final EfsmState src;
  private final EfsmState dst;

  /**
   * src and dst must not be null. The guard and action come from guardedAction.
   */
  public EfsmTransition(final EfsmState src, final EfsmState dst, final GuardedAction guardedAction) {
    super(guardedAction);
    InvariantChecks.checkNotNull(src);
    InvariantChecks.checkNotNull(dst);
    InvariantChecks.checkNotNull(guardedAction);
    this.src = src;
    this.dst = dst;
  }

  @Override
  public EfsmTransition deepCopy() {
    return new EfsmTransition(this);
  }

  private EfsmTransition(final EfsmTransition transition) {
    super(transition);
    // The states are deep-copied so the copy shares no state nodes with the original.
    this.src = transition.getSourceState().deepCopy();
    this.dst = transition.getDestinationState().deepCopy();
  }

  public EfsmState getSourceState() {
    return src;
  }

  public EfsmState getDestinationState() {
    return dst;
  }

  /**
   * A transition is its own guarded action.
   */
  public GuardedAction getGuardedAction() {
    // Returns the transition itself rather than a separate object, so changes made through the
    // result also change this transition.
    return this;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;

    // The guarded action, the destination and the source are mixed in that order; these are the
    // same parts equals compares, so equal transitions get equal hashes.
    result = prime * result + super.hashCode();
    result = prime * result + dst.hashCode();
    result = prime * result + src.hashCode();

    return result;
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }

    if (object instanceof EfsmTransition) {
      // Unequal hash codes rule out equality at once, which skips the slower comparison of states
      // and guarded actions.
      if (hashCode() != object.hashCode()) {
        return false;
      }
    } else {
      return false;
    }

    final EfsmTransition that = (EfsmTransition) object;
    return src.equals(that.src) && dst.equals(that.dst) && (super.equals(that));
  }

  @Override
  public String toString() {
    return String.format(
        "{src state: %s; dst state: %s; guarded action: %s}",
        getSourceState(), getDestinationState(), super.toString());
  }
}
