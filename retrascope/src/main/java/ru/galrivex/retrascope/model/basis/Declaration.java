/*
 * Holds one declared variable's optional initial value, which can be replaced after construction,
 * and its optional range invariant, which is fixed once built; each contains method simply tests
 * its field against null.
 */
package ru.galrivex.retrascope.model.basis;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.fortress.expression.Node;

/**
 * The initial value and the range invariant of one declared variable; either may be null.
 */
public class Declaration {

    private Node initialValue;
    /**
     * Stored as a bounds pair; DeclarationUtils.getInvariant turns it into the constraint low <= v
     * <= high, unsigned for bit vectors.
     */
    private final Range invariant;

    public Declaration(final Node initialValue, final Range invariant) {
        this.initialValue = initialValue;
        this.invariant = invariant;
    }

    public Node getInitialValue() {
        return initialValue;
    }

    public void setInitialValue(final Node initialValue) {
        this.initialValue = initialValue;
    }

    public boolean containsInitialValue() {
        return initialValue != null;
    }

    public Range getInvariant() {
        return invariant;
    }

    public boolean containsInvariant() {
        return invariant != null;
    }

    @Override
    public String toString() {
        return String.format("{init=%s, invariant=%s}", initialValue, invariant);
    }
}
