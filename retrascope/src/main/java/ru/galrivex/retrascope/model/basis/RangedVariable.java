package ru.galrivex.retrascope.model.basis;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * A variable or a slice of it, as the simulator reads assignment targets.
 */
public class RangedVariable {

    private final NodeVariable variable;
    private final Range range;

    /**
     * @param range the slice, or null for the whole variable.
     */
    public RangedVariable(final NodeVariable variable, final Range range) {
        // A null range means the whole variable. toString then prints just the name; otherwise it
        // prints the name followed by the range, e.g. x(5:2).
        this.variable = variable;
        this.range = range;
    }

    public NodeVariable getVariable() {
        return variable;
    }

    public String getName() {
        return variable.getName();
    }

    public boolean isRanged() {
        return range != null;
    }

    public Range getRange() {
        return range;
    }

    @Override
    public String toString() {
        return isRanged() ? getName() + range : getName();
    }
}
