package ru.galrivex.retrascope.model.cfg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.RangedVariableUtils;
import ru.galrivex.retrascope.model.basis.Statement;

public final class CfgUtils {

    private CfgUtils() {
    }

    /**
     * Replaces the variable with the value in the statements, in place.
     *
     * @return the same statements.
     */
    public static List<Statement> substitute(final List<Statement> statements, final String var, final Node value) {
        // One binding is applied to each statement in list order; the statements are changed in
        // place, never copied.
        final Map<String, Node> bindings = Collections.singletonMap(var, value);
        for (final Statement statement : statements) {
            statement.apply(bindings);
        }
        return statements;
    }

    /**
     * @return the condition under which the switch takes the case: the condition equals one of its
     * values; for the default case, it equals no value of the other cases.
     */
    public static Node getExpression(final CfgCaseStatement caseStatement, final CfgSwitchStatement switchStatement) {
        final Node condition = switchStatement.getCondition();
        if (!caseStatement.isDefault()) {
            return getValueCondition(condition, caseStatement);
        }
        // The default case excludes every value of the other cases. For example, cases {1, 2} and
        // {3} plus the default give not((c == 1 or c == 2) or c == 3).
        final List<Node> others = new ArrayList<>();
        for (int i = 0; i < switchStatement.getStatementNum(); i++) {
            // Every child of the switch must be a CfgCaseStatement, or this cast throws
            // ClassCastException.
            final CfgCaseStatement other = (CfgCaseStatement) switchStatement.getStatement(i);
            // Skips this case itself, other default cases, and cases with no values, which add no
            // equality.
            if (other != caseStatement && !other.isDefault() && !other.getValues().isEmpty()) {
                others.add(getValueCondition(condition, other));
            }
        }
        // When no other case has values, the default is always taken.
        return others.isEmpty() ? Nodes.TRUE : Nodes.not(ExprUtils.getDisjunction(others.toArray(new Node[0])));
    }

    private static Node getValueCondition(final Node condition, final CfgCaseStatement caseStatement) {
        final List<Node> equalities = new ArrayList<>();
        for (final NodeValue value : caseStatement.getValues()) {
            equalities.add(Nodes.eq(condition, value));
        }
        return ExprUtils.getDisjunction(equalities.toArray(new Node[0]));
    }

    //------ Conditions over a block

    /**
     * @return the condition on the values before the block under which the condition holds after
     * it.
     */
    public static Node getWeakestPreCondition(final Node post, final CfgBlockStatement block) {
        // If the block maps x to x + 1, the post condition x > 3 becomes x + 1 > 3 over the values
        // before the block.
        return substituteAll(post, getNewValues(block));
    }

    /**
     * @return a condition that can hold only if some state satisfying {@code pre} leads through
     * the block to a state satisfying {@code post}: pre and the weakest precondition of post.
     */
    public static Node getStrongestPostCondition(final Node pre, final Node post, final CfgBlockStatement block) {
        return Nodes.and(pre, getWeakestPreCondition(post, block));
    }

    /**
     * @return what surely holds after the block: each assigned variable equals its new value,
     * for the values that do not read a variable the block assigns; TRUE if there are none.
     */
    public static Node getPostCondition(final CfgBlockStatement block) {
        final Map<NodeVariable, Node> newValues = getNewValues(block);
        final List<Node> equalities = new ArrayList<>();
        for (final Map.Entry<NodeVariable, Node> entry : newValues.entrySet()) {
            // An equality whose value reads an assigned variable would compare a new value with an
            // old one under the same name, so it is dropped. For example, with y unassigned, x :=
            // y + 1 gives x = y + 1, but x := x + 1 gives nothing for x.
            if (Collections.disjoint(ExprUtils.getVariables(entry.getValue()), newValues.keySet())) {
                equalities.add(Nodes.eq(entry.getKey(), entry.getValue()));
            }
        }
        return ExprUtils.getConjunction(equalities.toArray(new Node[0]));
    }

    /**
     * @return each variable the block assigns mapped to its value after the block, in terms of the
     * values before it.
     */
    public static Map<NodeVariable, Node> getNewValues(final CfgBlockStatement block) {
        // The map keeps the order of first assignment; a later assignment to the same variable
        // replaces the value at the same position.
        final Map<NodeVariable, Node> newValues = new LinkedHashMap<>();
        for (final Assignment assignment : block.getAssignments()) {
            // An assignment missing either side defines nothing in the result.
            if (assignment.getLeft() == null || assignment.getRight() == null) {
                continue;
            }
            final NodeVariable variable = assignment.getVariable();
            final Node value;
            // For example, after x := x + 1, a blocking block turns reads of x in later
            // assignments into x + 1, while a non-blocking block leaves them reading the old x.
            if (block.blocking()) {
                // Everything the assignment reads, the variable itself included, has the value
                // the earlier assignments gave it.
                value = substituteAll(RangedVariableUtils.transformNodeWithRanged(
                        assignment.getLeft(), assignment.getRight()), newValues);
            } else {
                // The expression reads the old values; only the bits kept come from an earlier
                // assignment to the same variable.
                value = RangedVariableUtils.transformNodeWithRanged(assignment.getLeft(),
                        assignment.getRight(), newValues.getOrDefault(variable, variable));
            }
            // A later assignment to the same variable overwrites the entry, so the map holds the
            // last value.
            newValues.put(variable, value);
        }
        return newValues;
    }

    /**
     * Replaces all the variables at once (a value is not rewritten by another substitution).
     */
    public static Node substituteAll(final Node node, final Map<NodeVariable, Node> values) {
        // Two passes: each variable is first renamed to a primed temporary, then each temporary is
        // replaced by its value, so a value that names another mapped variable is left alone. For
        // example, the swap {x -> y, y -> x} turns x - y into y - x, where one pass would give x -
        // x.
        Node result = node;
        final Map<String, Node> fresh = new LinkedHashMap<>();
        for (final NodeVariable variable : values.keySet()) {
            // The temporary keeps the data type of its variable.
            final NodeVariable temporary = new NodeVariable(variable.getName() + "'", variable.getDataType());
            result = Transformer.substitute(result, variable.getName(), temporary);
            fresh.put(temporary.getName(), values.get(variable));
        }
        for (final Map.Entry<String, Node> entry : fresh.entrySet()) {
            result = Transformer.substitute(result, entry.getKey(), entry.getValue());
        }
        return result;
    }
}
