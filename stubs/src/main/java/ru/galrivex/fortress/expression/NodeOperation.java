// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.transformer.Reducer;

/** An operation (a StandardOperation id) applied to operands; its type follows from theirs. */
public final class NodeOperation extends Node {
    private final Enum<?> operationId;
    private final List<Node> operands;
    private DataType type;
    private int hash;

    public NodeOperation(Enum<?> operationId, Node... operands) {
        this(operationId, Arrays.asList(operands));
    }

    public NodeOperation(Enum<?> operationId, List<? extends Node> operands) {
        this.operationId = operationId;
        this.operands = Collections.unmodifiableList(new ArrayList<Node>(operands));
    }

    public Enum<?> getOperationId() {
        return operationId;
    }

    public int getOperandCount() {
        return operands.size();
    }

    public Node getOperand(int index) {
        return operands.get(index);
    }

    public List<Node> getOperands() {
        return operands;
    }

    /** This operation with every operand mapped by function (this itself if none changed). */
    public NodeOperation mapOperands(Function<Node, Node> function) {
        final List<Node> result = new ArrayList<>();
        boolean changed = false;
        for (final Node operand : operands) {
            final Node mapped = function.apply(operand);
            changed |= mapped != operand;
            result.add(mapped);
        }
        return changed ? new NodeOperation(operationId, result) : this;
    }

    @Override
    public Kind getKind() {
        return Kind.OPERATION;
    }

    @Override
    public DataType getDataType() {
        if (type == null) {
            type = computeType();
        }
        return type;
    }

    private DataType computeType() {
        switch ((StandardOperation) operationId) {
            case EQ: case NOTEQ: case IMPL: case GREATER: case GREATEREQ: case LESS: case LESSEQ:
            case BVULT: case BVULE: case BVUGT: case BVUGE: case BVSLT: case BVSLE: case BVSGT: case BVSGE:
                return DataType.BOOLEAN;
            case ITE:
                return commonType(operands.subList(1, operands.size()));
            case BVASHL: case BVLSHR: case BVASHR:
                return operands.get(0).isType(DataTypeId.BIT_VECTOR) ? operands.get(0).getDataType() : commonType(operands);
            case BVEXTRACT:
                return operands.size() == 2 ? DataType.bitVector(1)
                        : DataType.bitVector(intOf(operands.get(0)) - intOf(operands.get(1)) + 1);
            case BVCONCAT:
                int size = 0;
                for (final Node operand : operands) {
                    size += operand.getDataType().getSize();
                }
                return DataType.bitVector(size);
            case BVREPEAT:
                return DataType.bitVector(intOf(operands.get(0)) * operands.get(1).getDataType().getSize());
            case BVZEROEXT: case BVSIGNEXT:
                return DataType.bitVector(intOf(operands.get(0)) + operands.get(1).getDataType().getSize());
            case BVANDR: case BVNANDR: case BVORR: case BVNORR: case BVXORR: case BVXNORR: case BOOL2BV:
                return DataType.bitVector(1);
            case BV2INT:
                return DataType.INTEGER;
            case INT2BV:
                return DataType.bitVector(intOf(operands.get(0)));
            case SELECT:
                return operands.get(0).getDataType().getValueType();
            case STORE:
                return operands.get(0).getDataType();
            default:
                return operands.isEmpty() ? DataType.BOOLEAN : commonType(operands);
        }
    }

    /** The widest bit-vector type among the nodes, else the type of the first. */
    public static DataType commonType(List<? extends Node> nodes) {
        DataType result = nodes.get(0).getDataType();
        for (final Node node : nodes) {
            final DataType type = node.getDataType();
            if (type.isTypeId(DataTypeId.BIT_VECTOR)
                    && (!result.isTypeId(DataTypeId.BIT_VECTOR) || type.getSize() > result.getSize())) {
                result = type;
            }
        }
        return result;
    }

    /** The value of a constant integer operand (folded if needed). */
    public static int intOf(Node node) {
        final Node value = Reducer.reduce(node);
        if (!(value instanceof NodeValue)) {
            throw new IllegalArgumentException("Not a constant: " + node);
        }
        return ((NodeValue) value).getInteger().intValueExact();
    }

    @Override
    public Node deepCopy() {
        final List<Node> copies = new ArrayList<>();
        for (final Node operand : operands) {
            copies.add(operand.deepCopy());
        }
        return new NodeOperation(operationId, copies);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof NodeOperation && hashCode() == obj.hashCode()
                && operationId == ((NodeOperation) obj).operationId && operands.equals(((NodeOperation) obj).operands);
    }

    @Override
    public int hashCode() {
        if (hash == 0) {
            hash = 31 * String.valueOf(operationId).hashCode() + operands.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("(").append(operationId);
        for (final Node operand : operands) {
            builder.append(' ').append(operand);
        }
        return builder.append(')').toString();
    }
}
