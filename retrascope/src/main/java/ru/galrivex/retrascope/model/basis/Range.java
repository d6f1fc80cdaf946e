package ru.galrivex.retrascope.model.basis;

import ru.galrivex.fortress.expression.Node;

/**
 * The bounds of a slice: the left (young) and the right (old) bound, as in x(5 downto 2).
 */
public class Range {

    private final Node young;
    private final Node old;

    public Range(final Node young, final Node old) {
        this.young = young;
        this.old = old;
    }

    public Node getYoung() {
        return young;
    }

    public Node getOld() {
        return old;
    }

    @Override
    public String toString() {
        return String.format("(%s:%s)", young, old);
    }
}
