// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.solver.constraint;

import ru.galrivex.fortress.expression.Nodes;

public final class ConstraintCombiner {
    private ConstraintCombiner() {}

    public static Constraint makeConjunction(Constraint first, Constraint second) {
        return new Constraint(Nodes.and(first.getFormula(), second.getFormula()));
    }
}
