package ru.galrivex.retrascope.model.efsm;

/**
 * Callbacks of a walk over an EFSM model: each module, then each of its EFSMs with their states
 * and transitions, then its nested modules. Begin and end calls come in pairs.
 */
public interface EfsmModelVisitor {
  /**
   * The model pair encloses the whole walk, so onEfsmModelEnd comes after every module callback.
   */
  void onEfsmModelBegin(EfsmModel model);

  void onEfsmModelEnd(EfsmModel model);

  void onEfsmModuleBegin(EfsmModule module);

  void onEfsmModuleEnd(EfsmModule module);

  void onEfsmBegin(Efsm efsm);

  void onEfsmEnd(Efsm efsm);

  void onStateBegin(EfsmState state);

  void onStateEnd(EfsmState state);

  void onTransitionBegin(EfsmTransition transition);

  void onTransitionEnd(EfsmTransition transition);
}
