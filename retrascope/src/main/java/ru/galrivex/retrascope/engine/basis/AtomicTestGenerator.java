package ru.galrivex.retrascope.engine.basis;

import java.util.Iterator;

import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.result.test.TestVector;

/**
 * A test generator for one EFSM: it hands out input sequences vector by vector.
 */
public abstract class AtomicTestGenerator {
    /**
     * @return the coverage reached so far.
     */
    public abstract EfsmTransitionCoverage getCoverage();

    /**
     * @return the vectors of the next sequence, or null when no more can be made.
     */
    public abstract Iterator<TestVector> getNextSequenceIterator();
}
