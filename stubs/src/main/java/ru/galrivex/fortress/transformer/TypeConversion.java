// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.transformer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.StandardOperation;

/** Conversions between boolean, integer and bit-vector values (bit vectors read unsigned). */
public final class TypeConversion {
    private TypeConversion() {}

    /** node as type: constants are converted, other expressions wrapped in a conversion. */
    public static Node coerce(Node node, DataType type) {
        final DataType from = node.getDataType();
        if (from.equals(type)) {
            return node;
        }
        final Node value = Reducer.reduce(node);
        if (value instanceof NodeValue) {
            return new NodeValue(convert(((NodeValue) value).getData(), type));
        }
        if (from.isTypeId(DataTypeId.LOGIC_BOOLEAN)) {
            return new NodeOperation(StandardOperation.ITE, node,
                    new NodeValue(make(type, BigInteger.ONE)), new NodeValue(make(type, BigInteger.ZERO)));
        }
        switch (type.getTypeId()) {
            case LOGIC_BOOLEAN:
                return new NodeOperation(StandardOperation.NOTEQ, node, new NodeValue(make(from, BigInteger.ZERO)));
            case LOGIC_INTEGER:
                return new NodeOperation(StandardOperation.BV2INT, node);
            case BIT_VECTOR:
                final int size = type.getSize();
                if (from.isTypeId(DataTypeId.LOGIC_INTEGER)) {
                    return new NodeOperation(StandardOperation.INT2BV, NodeValue.newInteger(size), node);
                }
                return size > from.getSize()
                        ? new NodeOperation(StandardOperation.BVZEROEXT, NodeValue.newInteger(size - from.getSize()), node)
                        : new NodeOperation(StandardOperation.BVEXTRACT, NodeValue.newInteger(size - 1), NodeValue.newInteger(0), node);
            default:
                throw new IllegalArgumentException("Cannot convert " + node + " to " + type);
        }
    }

    /**
     * Retypes constant operands to the type of the other operands (e.g. an integer literal compared
     * with a bit-vector variable) where no value is lost.
     */
    public static Node castConstants(Node node) {
        if (!(node instanceof NodeOperation)) {
            return node;
        }
        final NodeOperation operation = ((NodeOperation) node).mapOperands(TypeConversion::castConstants);
        final List<Node> operands = new ArrayList<>(operation.getOperands());
        boolean changed = false;
        final Enum<?> id = operation.getOperationId();
        if (id instanceof StandardOperation && (((StandardOperation) id).isHomogeneous() || id == StandardOperation.ITE)) {
            final int first = id == StandardOperation.ITE ? 1 : 0;
            final List<Node> variables = new ArrayList<>();
            for (final Node operand : operands.subList(first, operands.size())) {
                if (!(operand instanceof NodeValue)) {
                    variables.add(operand);
                }
            }
            if (!variables.isEmpty()) {
                final DataType type = NodeOperation.commonType(variables);
                for (int i = first; i < operands.size(); i++) {
                    if (operands.get(i) instanceof NodeValue && !operands.get(i).isType(type)) {
                        final Data data = ((NodeValue) operands.get(i)).getData();
                        final Data cast = convert(data, type);
                        if (convert(cast, data.getType()).equals(data)) {
                            operands.set(i, new NodeValue(cast));
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed ? new NodeOperation(id, operands) : operation;
    }

    public static Data convert(Data data, DataType type) {
        return data.getType().equals(type) ? data : make(type, data.getInteger());
    }

    /** A scalar of type made from a number (bit vectors modulo 2^n, booleans nonzero). */
    static Data make(DataType type, BigInteger value) {
        switch (type.getTypeId()) {
            case LOGIC_BOOLEAN:
                return Data.newBoolean(value.signum() != 0);
            case LOGIC_INTEGER:
                return Data.newInteger(value);
            case BIT_VECTOR:
                return Data.newBitVector(value, type.getSize());
            default:
                throw new IllegalArgumentException("Cannot make a value of " + type);
        }
    }
}
