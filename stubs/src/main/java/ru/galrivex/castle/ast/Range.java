// Stand-in for ru.galrivex.castle: a small working replacement written from this project's calls.
package ru.galrivex.castle.ast;

import java.math.BigInteger;
import java.util.Objects;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.transformer.TypeConversion;

/** A declared range with bound expressions, low <= high (e.g. 7 downto 0 is low 0, high 7). */
public final class Range {
    private final Node low;
    private final Node high;

    public Range(Node low, Node high) {
        this.low = low;
        this.high = high;
    }

    public Node getLow() {
        return low;
    }

    public Node getHigh() {
        return high;
    }

    /** The range of constant bounds as integers. */
    public IntegerRange toIntegerRange() {
        return new IntegerRange(toInteger(low), toInteger(high));
    }

    private static BigInteger toInteger(Node bound) {
        final Node value = TypeConversion.coerce(bound, DataType.INTEGER);
        if (!(value instanceof NodeValue)) {
            throw new IllegalStateException("Range bound is not constant: " + bound);
        }
        return ((NodeValue) value).getInteger();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Range && low.equals(((Range) obj).low) && high.equals(((Range) obj).high);
    }

    @Override
    public int hashCode() {
        return Objects.hash(low, high);
    }

    @Override
    public String toString() {
        return "[" + low + ".." + high + "]";
    }
}
