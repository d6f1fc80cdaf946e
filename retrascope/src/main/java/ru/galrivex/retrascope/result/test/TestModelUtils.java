package ru.galrivex.retrascope.result.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers over tests.
 */
public final class TestModelUtils {
    private TestModelUtils() {}

    /**
     * @return the sequences of the pool that the sequence begins with or that begin with it.
     */
    public static Collection<Sequence> getBeginSubListSequences(final Collection<Sequence> pool,
            final Sequence sequence) {
        final List<TestVector> vectors = sequence.getVectors();
        final List<Sequence> result = new ArrayList<>();
        for (final Sequence candidate : pool) {
            final List<TestVector> other = candidate.getVectors();
            // Vectors are compared only up to the shorter length, so [a,b] matches [a] and [a,b,c]
            // but not [b]. An empty sequence matches every candidate.
            final int length = Math.min(vectors.size(), other.size());
            if (vectors.subList(0, length).equals(other.subList(0, length))) {
                result.add(candidate);
            }
        }
        return result;
    }
}
