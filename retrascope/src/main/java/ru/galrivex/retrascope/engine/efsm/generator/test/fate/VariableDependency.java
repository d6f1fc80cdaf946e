package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * An edge of a dependency graph: the variable one transition defines and the other reads.
 */
final class VariableDependency {
    /**
     * Only the variable is stored; the two transitions it links are not kept here.
     */
    private final NodeVariable variable;

    VariableDependency(final NodeVariable variable) {
        this.variable = variable;
    }

    NodeVariable getVariable() {
        return variable;
    }
}
