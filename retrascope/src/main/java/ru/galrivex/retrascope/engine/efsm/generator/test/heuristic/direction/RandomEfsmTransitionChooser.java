package ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * Offers the transitions leaving a state in an order shuffled by the seed (none for a null state).
 */
public final class RandomEfsmTransitionChooser {
    private final Iterator<EfsmTransition> candidates;

    public RandomEfsmTransitionChooser(final Efsm efsm, final EfsmState current, final long seed) {
        // Copied, so shuffling does not reorder the model's list.
        final List<EfsmTransition> outgoing = current == null
            ? new ArrayList<>() : new ArrayList<>(efsm.getOutgoing(current));
        // The same seed and the same outgoing order always give the same candidate order.
        Collections.shuffle(outgoing, new Random(seed));
        this.candidates = outgoing.iterator();
    }

    /**
     * @return the next candidate, or null when none are left.
     */
    public EfsmTransition chooseNext() {
        return candidates.hasNext() ? candidates.next() : null;
    }
}
