// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.solver.constraint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.Model;
import com.microsoft.z3.Params;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Sort;
import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.data.types.datamap.DataMap;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.SolverResult.Status;
import ru.galrivex.fortress.transformer.Reducer;

/**
 * Solves constraints: a formula without free variables is folded, the rest goes to Z3. A SAT
 * result lists every free variable (first occurrence first) with a value of its own type.
 */
public final class ConstraintUtils {
    private static final int TIMEOUT_MS = 60000;

    private ConstraintUtils() {}

    public static Constraint newConstraint(Node formula) {
        return new Constraint(formula);
    }

    public static SolverResult solve(Constraint constraint) {
        final List<String> errors = new ArrayList<>();
        try {
            final Collection<NodeVariable> variables = ExprUtils.getVariables(constraint.getFormula());
            final Node formula = Reducer.reduce(constraint.getFormula());
            if (variables.isEmpty() && formula instanceof NodeValue) {
                final boolean sat = ((NodeValue) formula).getInteger().signum() != 0;
                return new SolverResult(sat ? Status.SAT : Status.UNSAT, Collections.emptyList(), errors);
            }
            return solve(formula, variables, errors);
        } catch (RuntimeException | LinkageError e) {
            errors.add(e.toString());
            return new SolverResult(Status.ERROR, Collections.emptyList(), errors);
        }
    }

    private static SolverResult solve(Node formula, Collection<NodeVariable> variables, List<String> errors) {
        final String text = new SmtWriter().write(formula);
        try (Context context = new Context()) {
            final Solver solver = context.mkSolver();
            final Params params = context.mkParams();
            params.add("timeout", TIMEOUT_MS);
            solver.setParameters(params);
            solver.add(context.parseSMTLIB2String(text, null, null, null, null));
            switch (solver.check()) {
                case UNSATISFIABLE:
                    return new SolverResult(Status.UNSAT, Collections.emptyList(), errors);
                case UNKNOWN:
                    errors.add("Z3: " + solver.getReasonUnknown());
                    return new SolverResult(Status.UNKNOWN, Collections.emptyList(), errors);
                default:
                    final Model model = solver.getModel();
                    final List<Variable> result = new ArrayList<>();
                    for (final NodeVariable variable : variables) {
                        final DataType type = variable.getDataType();
                        final Expr<?> value = model.eval(context.mkConst(variable.getName(), getSort(context, type)), true);
                        result.add(new Variable(variable.getName(), getData(value, type)));
                    }
                    return new SolverResult(Status.SAT, result, errors);
            }
        }
    }

    private static Sort getSort(Context context, DataType type) {
        switch (type.getTypeId()) {
            case LOGIC_BOOLEAN:
                return context.getBoolSort();
            case LOGIC_INTEGER:
                return context.getIntSort();
            case BIT_VECTOR:
                return context.mkBitVecSort(type.getSize());
            case MAP:
                return context.mkArraySort(getSort(context, type.getKeyType()), getSort(context, type.getValueType()));
            default:
                throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    /** A model value as data; map variables get an empty map. */
    private static Data getData(Expr<?> value, DataType type) {
        switch (type.getTypeId()) {
            case LOGIC_BOOLEAN:
                return Data.newBoolean(value.isTrue());
            case LOGIC_INTEGER:
                return Data.newInteger(((IntNum) value).getBigInteger());
            case BIT_VECTOR:
                return Data.newBitVector(((BitVecNum) value).getBigInteger(), type.getSize());
            default:
                return new Data(type, new DataMap(type.getKeyType(), type.getValueType()));
        }
    }
}
