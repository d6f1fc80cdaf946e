/*
 * The snapshot keeps the simulator's current state object itself, but builds new memory and
 * coverage objects from the simulator's ones. Its fields are package-private so that code in the
 * simulator package can read them back.
 */
package ru.galrivex.retrascope.engine.efsm.simulator;

import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.model.basis.memory.HashMapMemory;
import ru.galrivex.retrascope.model.efsm.EfsmState;

/**
 * A copy of a simulator's state, variable values and coverage, to be loaded back later.
 */
public final class EfsmSimulationSnapshot {
  final EfsmState currentState;
  final HashMapMemory inputsMemory;
  final HashMapMemory innerVariablesMemory;
  final HashMapMemory outputsMemory;
  final EfsmTransitionCoverage coverage;

  EfsmSimulationSnapshot(final EfsmSimulator simulator) {
    this.currentState = simulator.currentState;
    this.inputsMemory = new HashMapMemory(simulator.inputsMemory);
    this.innerVariablesMemory = new HashMapMemory(simulator.innerVariablesMemory);
    this.outputsMemory = new HashMapMemory(simulator.outputsMemory);
    this.coverage = new EfsmTransitionCoverage(simulator.coverage);
  }
}
