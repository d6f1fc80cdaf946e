/*
 * Static helpers over fortress expressions: getting the names of variables, making constants of a
 * given type, and splitting a conjunction by the variables its parts use. splitByVar flattens
 * nested boolean ANDs with getConjuncts and rebuilds each side with toConjunction.
 */
package ru.galrivex.retrascope.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.transformer.TypeConversion;

public final class NodeUtils {
    private NodeUtils() {}

    public static List<String> getVariableNames(final Collection<? extends NodeVariable> variables) {
        final List<String> names = new ArrayList<>();
        for (final NodeVariable variable : variables) {
            names.add(variable.getName());
        }
        return names;
    }

    /** The integer as a constant of the type: 1 is true, 1 or the bit vector 0...01. */
    public static NodeValue getValue(final int value, final DataType type) {
        return (NodeValue) TypeConversion.coerce(NodeValue.newInteger(value), type);
    }

    /**
     * Splits a conjunction into the conjuncts that use any of the variables (left) and the rest
     * (right); an empty part is null.
     */
    public static Pair<Node, Node> splitByVar(final Node conjunction, final Set<NodeVariable> variables) {
        final List<Node> dependent = new ArrayList<>();
        final List<Node> other = new ArrayList<>();
        // Nested ANDs are flattened first, so (a and (b and c)) gives the three conjuncts a, b and
        // c, and each is sorted on its own.
        for (final Node conjunct : getConjuncts(conjunction, new ArrayList<>())) {
            // A conjunct goes to the left side if any of its variables is in the set; with {x},
            // the conjunction x > 0 and y = 1 splits into (x > 0, y = 1).
            final boolean uses = ExprUtils.getVariables(conjunct).stream().anyMatch(variables::contains);
            (uses ? dependent : other).add(conjunct);
        }
        return Pair.of(toConjunction(dependent), toConjunction(other));
    }

    private static List<Node> getConjuncts(final Node node, final List<Node> result) {
        // Only boolean ANDs are split; an AND of another type, such as one over bit vectors, stays
        // a single conjunct.
        if (ExprUtils.isOperation(node, StandardOperation.AND) && node.isType(DataType.BOOLEAN)) {
            for (final Node operand : ((NodeOperation) node).getOperands()) {
                getConjuncts(operand, result);
            }
        } else {
            result.add(node);
        }
        return result;
    }

    private static Node toConjunction(final List<Node> nodes) {
        // An empty side becomes null rather than a true constant, so callers must test each half
        // of the pair for null.
        return nodes.isEmpty() ? null : ExprUtils.getConjunction(nodes.toArray(new Node[0]));
    }
}
