package ru.galrivex.retrascope.model.basis;

import ru.galrivex.fortress.expression.Node;

/**
 * The initial value and the invariant (a constraint on the variable) of one declared variable.
 */
public class VariableDeclaration {

    /**
     * Unlike Declaration, the invariant is a node rather than a Range. Neither field is checked
     * for null.
     */
    private final Node initialValue;
    private final Node invariant;

    public VariableDeclaration(final Node initialValue, final Node invariant) {
        this.initialValue = initialValue;
        this.invariant = invariant;
    }

    public Node getInitialValue() {
        return initialValue;
    }

    public Node getInvariant() {
        return invariant;
    }
}
