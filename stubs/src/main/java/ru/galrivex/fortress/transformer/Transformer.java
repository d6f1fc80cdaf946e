// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.transformer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeVariable;

/** Substitution of variables; the input is never changed. */
public final class Transformer {
    private Transformer() {}

    /** A copy of expression with every variable named name replaced by value. */
    public static Node substitute(Node expression, String name, Node value) {
        return replace(expression, Collections.singletonMap(name, value));
    }

    /** Replaces bound variables by their values (anywhere in the tree) and folds constants. */
    public static Node substituteAllBindings(Node expression) {
        return Reducer.reduce(replace(expression, Collections.emptyMap()));
    }

    /** Replaces variables by name (simultaneously) and expands bindings. */
    static Node replace(Node node, Map<String, Node> values) {
        if (node instanceof NodeVariable) {
            final Node value = values.get(((NodeVariable) node).getName());
            return value == null ? node : value;
        }
        if (node instanceof NodeBinding) {
            final Map<String, Node> inner = new HashMap<>(values);
            for (final NodeBinding.BoundVariable binding : ((NodeBinding) node).getBindings()) {
                if (binding.getValue() != null) {
                    inner.put(binding.getVariable().getName(), replace(binding.getValue(), values));
                }
            }
            return replace(((NodeBinding) node).getExpression(), inner);
        }
        return node instanceof NodeOperation ? ((NodeOperation) node).mapOperands(operand -> replace(operand, values)) : node;
    }
}
