// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.data;

import java.math.BigInteger;
import java.util.Objects;

import ru.galrivex.fortress.data.types.bitvector.BitVector;

/** A typed value: Boolean, BigInteger, BitVector or DataMap. */
public final class Data {
    private final DataType type;
    private final Object value;

    public Data(DataType type, Object value) {
        this.type = Objects.requireNonNull(type);
        this.value = Objects.requireNonNull(value);
    }

    public static Data newBoolean(boolean value) {
        return new Data(DataType.BOOLEAN, value);
    }

    public static Data newInteger(int value) {
        return new Data(DataType.INTEGER, BigInteger.valueOf(value));
    }

    public static Data newInteger(BigInteger value) {
        return new Data(DataType.INTEGER, value);
    }

    /** A bit vector of the given size holding value (modulo 2^size). */
    public static Data newBitVector(int value, int size) {
        return newBitVector(BigInteger.valueOf(value), size);
    }

    public static Data newBitVector(BigInteger value, int size) {
        return new Data(DataType.bitVector(size), BitVector.valueOf(value, size));
    }

    public DataType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /** Numeric view of a scalar: false/true as 0/1, a bit vector unsigned, an integer as is. */
    public BigInteger getInteger() {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigInteger.ONE : BigInteger.ZERO;
        }
        if (value instanceof BitVector) {
            return ((BitVector) value).bigIntegerValue(false);
        }
        if (value instanceof BigInteger) {
            return (BigInteger) value;
        }
        throw new IllegalArgumentException("Not a scalar value: " + this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Data && type.equals(((Data) obj).type) && value.equals(((Data) obj).value);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return value instanceof BitVector ? "#b" + value : value.toString();
    }
}
