package ru.galrivex.retrascope.model.basis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.util.TransformerUtils;

public final class RangedVariableUtils {

    private RangedVariableUtils() {
    }

    /**
     * Turns the value assigned to a target into the new value of the whole target variable: the
     * value itself for a plain variable, the untouched bits concatenated around the value for a
     * slice, and a store into the array for an array element.
     */
    public static Node transformNodeWithRanged(final RangedVariable target, final Node value) {
        return transformNodeWithRanged(target, value, target.getVariable());
    }

    /**
     * The same, with the current value of the variable given by {@code base}.
     */
    public static Node transformNodeWithRanged(final RangedVariable target, final Node value, final Node base) {
        // For a[i][j] := v this walks inward: arrays = [a, a[i]] and element = a[i][j]. The loop
        // below then builds store(a, i, store(a[i], j, v)).
        final List<Node> indices = target.getIndices();
        final List<Node> arrays = new ArrayList<>();
        Node element = base;
        for (final Node index : indices) {
            arrays.add(element);
            element = Nodes.select(element, index);
        }
        Node result = target.ranged() ? insertSlice(target, value, element) : value;
        // Rebuilds from the innermost index outward, so each store wraps the updated inner array.
        for (int i = indices.size() - 1; i >= 0; i--) {
            result = new NodeOperation(StandardOperation.STORE, arrays.get(i), indices.get(i), result);
        }
        return result;
    }

    /**
     * A slice with bounds that are not constant gives the value alone.
     */
    private static Node insertSlice(final RangedVariable target, final Node value, final Node element) {
        final Integer high = toInt(target.getRange().getHigh());
        final Integer low = toInt(target.getRange().getLow());
        final DataType type = element.getDataType();
        if (high == null || low == null || type == null) {
            return value;
        }
        final int size = type.getSize();
        final List<Node> parts = new ArrayList<>();
        // Take an 8-bit element with slice 5..2 and a 4-bit value. The parts are element[7:6], the
        // value and element[1:0], which gives 8 bits again. A high bound of size-1 or a low bound
        // of 0 drops that part.
        if (high < size - 1) {
            parts.add(Nodes.bvextract(NodeValue.newInteger(size - 1), NodeValue.newInteger(high + 1), element));
        }
        parts.add(value);
        if (low > 0) {
            parts.add(Nodes.bvextract(NodeValue.newInteger(low - 1), NodeValue.newInteger(0), element));
        }
        // A slice that covers the whole element leaves only the value, so no concatenation is
        // built.
        return parts.size() == 1 ? value : Nodes.bvconcat(parts.toArray(new Node[0]));
    }

    private static Integer toInt(final Node bound) {
        final Node value = TransformerUtils.toInt(bound);
        // Null when the bound does not reduce to a constant.
        return value instanceof NodeValue ? ((NodeValue) value).getInteger().intValue() : null;
    }

    /**
     * @return the target with the named variables replaced in its indices and bounds; the
     * variable itself is renamed only to a variable.
     */
    public static RangedVariable substitute(final RangedVariable target, final Map<String, Node> bindings) {
        // A binding to a node that is not a variable, such as a constant, keeps the original
        // variable. The indices and bounds are still substituted.
        final Node renamed = bindings.get(target.getName());
        final NodeVariable variable = renamed instanceof NodeVariable ? (NodeVariable) renamed : target.getVariable();
        final List<Node> indices = new ArrayList<>();
        for (final Node index : target.getIndices()) {
            indices.add(Statement.substitute(index, bindings));
        }
        final Range range = target.ranged() ? new Range(Statement.substitute(target.getRange().getLow(), bindings),
                Statement.substitute(target.getRange().getHigh(), bindings)) : null;
        return new RangedVariable(variable, indices, range);
    }
}
