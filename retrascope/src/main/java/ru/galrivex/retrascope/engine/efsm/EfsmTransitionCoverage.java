/*
 * Tracks which transitions of one EFSM have been covered, in the order they were first marked; a
 * transition marked twice is kept only once. The copy constructor shares the EFSM but gets its own
 * set, so marks made on either copy stay separate.
 */
package ru.galrivex.retrascope.engine.efsm;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * The transitions of an EFSM covered so far.
 */
public final class EfsmTransitionCoverage {
    private final Efsm efsm;
    private final Set<EfsmTransition> covered;

    public EfsmTransitionCoverage(final Efsm efsm) {
        this.efsm = efsm;
        this.covered = new LinkedHashSet<>();
    }

    public EfsmTransitionCoverage(final EfsmTransitionCoverage coverage) {
        this.efsm = coverage.efsm;
        this.covered = new LinkedHashSet<>(coverage.covered);
    }

    public void markTransitionAsCovered(final EfsmTransition transition) {
        covered.add(transition);
    }

    /**
     * A copy: changing it leaves this coverage as it is.
     */
    public Set<EfsmTransition> getCoveredTransitions() {
        return new LinkedHashSet<>(covered);
    }

    public boolean isCovered(final EfsmTransition transition) {
        return covered.contains(transition);
    }

    /**
     * The coverage is full when every transition of the EFSM is in the set, so an EFSM with no
     * transitions is full from the start.
     */
    public boolean isFull() {
        return covered.containsAll(efsm.getTransitions());
    }

    public void reset() {
        covered.clear();
    }

    /**
     * Adds the transitions the other coverage holds.
     */
    public void include(final EfsmTransitionCoverage coverage) {
        covered.addAll(coverage.covered);
    }

    @Override
    public String toString() {
        // For example, 3 marked transitions out of 5 gives "3 of 5 transitions covered".
        return String.format("%d of %d transitions covered", covered.size(), efsm.getTransitionNum());
    }
}
