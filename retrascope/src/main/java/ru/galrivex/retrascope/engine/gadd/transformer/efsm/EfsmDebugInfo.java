/*
 * Plain mutable holder of three ints with no checks. The setters overwrite, so a caller adding up
 * totals must get, add and set each counter itself.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

/**
 * Counts of states, transitions and EFSMs summed over a model, for the debug statistics line.
 */
final class EfsmDebugInfo {
  private int stateNum;
  private int transitionNum;
  private int modelNum;

  EfsmDebugInfo(final int stateNum, final int transitionNum, final int modelNum) {
    this.stateNum = stateNum;
    this.transitionNum = transitionNum;
    this.modelNum = modelNum;
  }

  int getStateNum() {
    return stateNum;
  }

  void setStateNum(final int stateNum) {
    this.stateNum = stateNum;
  }

  int getTransitionNum() {
    return transitionNum;
  }

  void setTransitionNum(final int transitionNum) {
    this.transitionNum = transitionNum;
  }

  int getModelNum() {
    return modelNum;
  }

  void setModelNum(final int modelNum) {
    this.modelNum = modelNum;
  }
}
