// Stand-in for ru.galrivex.castle: a small working replacement written from this project's calls.
package ru.galrivex.castle.ast;

import java.math.BigInteger;

/** A closed interval [min, max] of integers, ordered by position. */
public final class IntegerRange implements Comparable<IntegerRange> {
    private final BigInteger min;
    private final BigInteger max;

    public IntegerRange(BigInteger min, BigInteger max) {
        this.min = min;
        this.max = max;
    }

    public BigInteger size() {
        return max.subtract(min).add(BigInteger.ONE);
    }

    /** Whether the ranges touch without gap or overlap, as 3:2 and 1:0. */
    public boolean border(IntegerRange other) {
        return max.add(BigInteger.ONE).equals(other.min) || other.max.add(BigInteger.ONE).equals(min);
    }

    @Override
    public int compareTo(IntegerRange other) {
        final int result = min.compareTo(other.min);
        return result != 0 ? result : max.compareTo(other.max);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntegerRange && compareTo((IntegerRange) obj) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * min.hashCode() + max.hashCode();
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
