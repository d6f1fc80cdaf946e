/*
 * Callbacks a model walker calls on entering and leaving each EFSM state and transition, plus a
 * setter for a status.
 */
package ru.galrivex.retrascope.model.efsm;

import ru.galrivex.retrascope.model.basis.walker.ModelVisitor;

public interface EfsmVisitor extends ModelVisitor {
  void onStateBegin(final EfsmState state);

  void onStateEnd(final EfsmState state);

  void onTransitionBegin(final EfsmTransition transition);

  void onTransitionEnd(final EfsmTransition transition);

  void setStatus(final Status status);
}
