package ru.galrivex.retrascope.model.basis;

import ru.galrivex.fortress.expression.Node;

/**
 * The bounds of a slice: the left and the right bound, as in x(5 downto 2).
 */
public class Range {

    private final Node left;
    private final Node right;

    /**
     * Bounds are expressions and may be non-constant; x(5 downto 2) prints as (5:2).
     */
    public Range(final Node left, final Node right) {
        this.left = left;
        this.right = right;
    }

    public Node getLeft() {
        return left;
    }

    public Node getRight() {
        return right;
    }

    @Override
    public String toString() {
        return String.format("(%s:%s)", left, right);
    }
}
