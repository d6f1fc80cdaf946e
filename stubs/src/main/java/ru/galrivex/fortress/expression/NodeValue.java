// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.expression;

import java.math.BigInteger;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.data.types.datamap.DataMap;

public final class NodeValue extends Node {
    private final Data data;

    public NodeValue(Data data) {
        this.data = data;
    }

    public static NodeValue newBoolean(boolean value) {
        return new NodeValue(Data.newBoolean(value));
    }

    public static NodeValue newInteger(int value) {
        return new NodeValue(Data.newInteger(value));
    }

    public static NodeValue newBitVector(int value, int size) {
        return new NodeValue(Data.newBitVector(value, size));
    }

    public static NodeValue newMap(DataMap map) {
        return new NodeValue(new Data(DataType.map(map.getKeyType(), map.getValueType()), map));
    }

    public Data getData() {
        return data;
    }

    public Object getValue() {
        return data.getValue();
    }

    /** The number of a scalar constant (booleans as 0/1, bit vectors unsigned). */
    public BigInteger getInteger() {
        return data.getInteger();
    }

    public BitVector getBitVector() {
        return (BitVector) data.getValue();
    }

    public DataMap getMap() {
        return (DataMap) data.getValue();
    }

    @Override
    public Kind getKind() {
        return Kind.VALUE;
    }

    @Override
    public DataType getDataType() {
        return data.getType();
    }

    @Override
    public Node deepCopy() {
        return new NodeValue(data);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NodeValue && data.equals(((NodeValue) obj).data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
