/*
 * A breadth-first search from the initial state gives each reachable state the smallest number of
 * transitions that lead to it. The transitions that the coverage marks uncovered are then
 * collected and sorted by the count of their source state. chooseNext walks that sorted list once.
 * The coverage is read only here in the constructor, so later coverage changes do not reorder or
 * refill the candidates.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * Offers the transitions uncovered when it is made, nearest to the initial state first (by the
 * number of transitions leading to their source state; unreachable ones last).
 */
public final class NearestUncoveredEfsmTransitionChooser {
    /**
     * Single-pass iterator over the sorted uncovered transitions; nothing refills it.
     */
    private final Iterator<EfsmTransition> candidates;

    public NearestUncoveredEfsmTransitionChooser(final Efsm efsm, final EfsmTransitionCoverage coverage) {
        final Map<EfsmState, Integer> distance = new HashMap<>();
        // The queue is FIFO, so states leave it in order of growing count, and the first count a
        // state gets is its shortest.
        final LinkedList<EfsmState> queue = new LinkedList<>();
        // With no initial state the map stays empty, so every uncovered transition sorts as
        // unreachable and they stay in getTransitions order.
        if (efsm.getInitialState() != null) {
            distance.put(efsm.getInitialState(), 0);
            queue.add(efsm.getInitialState());
        }
        while (!queue.isEmpty()) {
            final EfsmState state = queue.poll();
            for (final EfsmTransition transition : efsm.getOutgoing(state)) {
                // A state is marked when first queued, so it is queued once and keeps its first
                // count: the initial state gets 0, its successors 1, and a later edge back to the
                // initial state changes nothing.
                if (!distance.containsKey(transition.getDestinationState())) {
                    distance.put(transition.getDestinationState(), distance.get(state) + 1);
                    queue.add(transition.getDestinationState());
                }
            }
        }

        final List<EfsmTransition> uncovered = new ArrayList<>();
        for (final EfsmTransition transition : efsm.getTransitions()) {
            if (!coverage.isCovered(transition)) {
                uncovered.add(transition);
            }
        }
        // List.sort is stable, so ties keep getTransitions order; Integer.MAX_VALUE puts
        // unreachable sources last.
        uncovered.sort(Comparator.comparing(
            (EfsmTransition t) -> distance.getOrDefault(t.getSourceState(), Integer.MAX_VALUE)));
        this.candidates = uncovered.iterator();
    }

    /**
     * @return the next candidate, or null when none are left.
     */
    public EfsmTransition chooseNext() {
        // Once exhausted, this returns null on every call.
        return candidates.hasNext() ? candidates.next() : null;
    }
}
