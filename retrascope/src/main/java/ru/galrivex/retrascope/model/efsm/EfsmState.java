/*
 * An EFSM state is a node together with an optional phase number that defaults to 0, where a null
 * phase means the state has no phase. Two states are equal when their phases match, with null
 * matching only null, and their nodes are equal. The id text is printed with the style printer
 * taken from the global configuration. deepCopy copies the node and reuses the phase value.
 */
package ru.galrivex.retrascope.model.efsm;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.printer.ExprTreePrinter;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.Retrascope;
import ru.galrivex.retrascope.model.basis.State;

/**
 * The {@link EfsmState} class represents EFSM state.
 *
 */
public class EfsmState extends State {

  private static final Integer DEFAULT_PHASE = 0;

  private final Node node;
  private final Integer phase;

  public EfsmState(final Node node) {
    // States built without a phase get phase 0, not null, so they never equal a phase-free state
    // with the same node.
    this(node, DEFAULT_PHASE);
  }

  public EfsmState(final Node node, final Integer phase) {
    InvariantChecks.checkNotNull(node);
    this.node = node;
    // The phase is not checked and may be null; phaseFree and equals treat null as its own case.
    this.phase = phase;
  }

  public EfsmState deepCopy() {
    return new EfsmState(this);
  }

  private EfsmState(final EfsmState state) {
    this.node = state.getNode().deepCopy();
    this.phase = state.getPhase();
  }

  public Node getNode() {
    return node;
  }

  public Integer getPhase() {
    return phase;
  }

  private boolean phaseFree() {
    return phase == null;
  }

  @Override
  public String getId() {
    final ExprTreePrinter printer = Retrascope.getConfiguration().getStylePrinter();
    // The phase is printed with %s, so a null phase shows as "phase=null" and the default shows as
    // "phase=0".
    return String.format("node=%s phase=%s", printer.toString(getNode()), getPhase());
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final EfsmState state = (EfsmState) obj;

    // A null phase on this side matches only a null phase on the other side; otherwise the Integer
    // values are compared, and only after that the nodes.
    return (phaseFree() ? state.phaseFree() : getPhase().equals(state.getPhase()))
           && getNode().equals(state.getNode());
  }

  @Override
  public int hashCode() {
    int result = (getNode() == null ? 0 : getNode().hashCode());
    result = 31 * result + (getPhase() == null ? 0 : getPhase().hashCode());
    return result;
  }

  @Override
  public String toString() {
    return getId();
  }
}
