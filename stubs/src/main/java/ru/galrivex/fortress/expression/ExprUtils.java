// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.expression;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.transformer.Transformer;

public final class ExprUtils {
    private ExprUtils() {}

    /** The distinct free variables in order of first occurrence. */
    public static Collection<NodeVariable> getVariables(Node node) {
        final Set<NodeVariable> result = new LinkedHashSet<>();
        collect(node, result);
        return result;
    }

    private static void collect(Node node, Set<NodeVariable> result) {
        if (node instanceof NodeVariable) {
            result.add((NodeVariable) node);
        } else if (node instanceof NodeOperation) {
            for (final Node operand : ((NodeOperation) node).getOperands()) {
                collect(operand, result);
            }
        } else if (node instanceof NodeBinding) {
            collect(Transformer.substituteAllBindings(node), result);
        }
    }

    public static boolean isOperation(Node node, Enum<?>... ids) {
        return node instanceof NodeOperation && Arrays.asList(ids).contains(((NodeOperation) node).getOperationId());
    }

    public static boolean isKind(Node.Kind kind, Node... nodes) {
        for (final Node node : nodes) {
            if (node.getKind() != kind) {
                return false;
            }
        }
        return true;
    }

    public static boolean isType(DataTypeId typeId, Node... nodes) {
        for (final Node node : nodes) {
            if (!node.isType(typeId)) {
                return false;
            }
        }
        return true;
    }

    /** AND of the nodes: TRUE for none, the node itself for one. */
    public static Node getConjunction(Node... nodes) {
        return nodes.length == 0 ? Nodes.TRUE : nodes.length == 1 ? nodes[0] : Nodes.and(nodes);
    }

    /** OR of the nodes: FALSE for none, the node itself for one. */
    public static Node getDisjunction(Node... nodes) {
        return nodes.length == 0 ? Nodes.FALSE : nodes.length == 1 ? nodes[0] : Nodes.or(nodes);
    }
}
