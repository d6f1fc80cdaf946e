// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.solver.constraint;

import ru.galrivex.fortress.expression.Node;

public final class Constraint {
    private final Node formula;

    Constraint(Node formula) {
        this.formula = formula;
    }

    Node getFormula() {
        return formula;
    }

    @Override
    public String toString() {
        return formula.toString();
    }
}
