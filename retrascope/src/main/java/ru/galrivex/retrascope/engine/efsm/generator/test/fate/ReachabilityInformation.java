package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulationSnapshot;
import ru.galrivex.retrascope.result.test.Sequence;

/**
 * How a transition was taken: the sequence, the index of the vector that took it, and the
 * simulator snapshots before and after.
 */
final class ReachabilityInformation {
    /**
     * The sequence the generator goes on appending to, not a copy of it: the vectors up to
     * vectorNumber stay as they are.
     */
    final Sequence sequence;
    /**
     * Index in sequence of the vector that took the transition; the sequence may already be longer
     * than that.
     */
    final int vectorNumber;
    /**
     * The simulator as it was just before that vector was applied.
     */
    final EfsmSimulationSnapshot sourceStateSnapshot;
    /**
     * The simulator as it was just after that vector was applied.
     */
    final EfsmSimulationSnapshot destinationStateSnapshot;

    ReachabilityInformation(final Sequence sequence, final int vectorNumber,
            final EfsmSimulationSnapshot sourceStateSnapshot,
            final EfsmSimulationSnapshot destinationStateSnapshot) {
        this.sequence = sequence;
        this.vectorNumber = vectorNumber;
        this.sourceStateSnapshot = sourceStateSnapshot;
        this.destinationStateSnapshot = destinationStateSnapshot;
    }
}
