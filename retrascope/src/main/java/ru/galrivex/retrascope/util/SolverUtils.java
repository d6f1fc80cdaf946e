package ru.galrivex.retrascope.util;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.constraint.ConstraintUtils;

/**
 * Satisfiability checks over the solver. An undecided answer (unknown or error) is logged and
 * counts as satisfiable, and as not complete.
 */
public final class SolverUtils {
    private SolverUtils() {}

    public static SolverResult solve(final Node formula) {
        return ConstraintUtils.solve(ConstraintUtils.newConstraint(formula));
    }

    public static boolean isSat(final Node formula) {
        final SolverResult result = solve(formula);
        if (result.getStatus() == SolverResult.Status.UNKNOWN || result.getStatus() == SolverResult.Status.ERROR) {
            Log.warn("Solver gave %s for %s: %s", result.getStatus(), formula, result.getErrors());
        }
        // Only UNSAT returns false, so callers treat an undecided formula as possibly true.
        return result.getStatus() != SolverResult.Status.UNSAT;
    }

    /** Whether the formulas can hold together. */
    public static boolean areCompatible(final Node... formulas) {
        return isSat(ExprUtils.getConjunction(formulas));
    }

    /** Whether one of the formulas always holds, i.e. their disjunction is valid. */
    public static boolean areComplete(final Node... formulas) {
        // Only a proven UNSAT for the negated disjunction counts as complete. An UNKNOWN or ERROR
        // result gives false here, and unlike isSat nothing is logged.
        return solve(Nodes.not(ExprUtils.getDisjunction(formulas))).getStatus() == SolverResult.Status.UNSAT;
    }
}
