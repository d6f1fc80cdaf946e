// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.expression;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.fortress.data.DataType;

/** An expression whose variables are bound to values (let); see Transformer.substituteAllBindings. */
public final class NodeBinding extends Node {
    public static final class BoundVariable {
        private final NodeVariable variable;
        private final Node value;

        private BoundVariable(NodeVariable variable, Node value) {
            this.variable = variable;
            this.value = value;
        }

        public NodeVariable getVariable() {
            return variable;
        }

        /** The value; null leaves the variable free. */
        public Node getValue() {
            return value;
        }
    }

    private final Node expression;
    private final List<BoundVariable> bindings;

    public NodeBinding(Node expression, List<BoundVariable> bindings) {
        this.expression = expression;
        this.bindings = new ArrayList<>(bindings);
    }

    public static BoundVariable bindVariable(NodeVariable variable, Node value) {
        return new BoundVariable(variable, value);
    }

    public Node getExpression() {
        return expression;
    }

    public List<BoundVariable> getBindings() {
        return bindings;
    }

    @Override
    public Kind getKind() {
        return Kind.BINDING;
    }

    @Override
    public DataType getDataType() {
        return expression.getDataType();
    }

    @Override
    public Node deepCopy() {
        return new NodeBinding(expression.deepCopy(), bindings);
    }

    @Override
    public String toString() {
        return "(LET " + bindings.size() + " " + expression + ")";
    }
}
