/*
 * Yields random input vectors from the generator until the count reaches the generator's maximum
 * sequence length.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import java.util.Iterator;
import java.util.NoSuchElementException;

import ru.galrivex.retrascope.result.test.TestVector;

/**
 * The vectors of one random sequence of an {@link EfsmAtomicFateTestGenerator}: as many as its
 * sequence length.
 */
final class RandomFateSequenceIterator implements Iterator<TestVector> {
    private final EfsmAtomicFateTestGenerator generator;
    private int generated;

    RandomFateSequenceIterator(final EfsmAtomicFateTestGenerator generator) {
        this.generator = generator;
    }

    @Override
    public boolean hasNext() {
        // The limit is read on every call rather than stored, and a limit of 0 yields nothing.
        return generated < generator.getMaxSequenceLength();
    }

    @Override
    public TestVector next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The count goes up before generation, so a vector that fails to generate still uses up a
        // place.
        generated++;
        return generator.generateInputVectorRandomly();
    }
}
