// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.data;

import java.math.BigInteger;
import java.util.Objects;

/** A value type: boolean, integer, bit vector of a size, or a map from key type to value type. */
public final class DataType {
    public static final DataType BOOLEAN = new DataType(DataTypeId.LOGIC_BOOLEAN, 1, null, null);
    public static final DataType INTEGER = new DataType(DataTypeId.LOGIC_INTEGER, 0, null, null);

    private final DataTypeId typeId;
    private final int size;
    private final DataType keyType;
    private final DataType valueType;

    private DataType(DataTypeId typeId, int size, DataType keyType, DataType valueType) {
        this.typeId = typeId;
        this.size = size;
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public static DataType bitVector(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Bit vector size must be positive: " + size);
        }
        return new DataType(DataTypeId.BIT_VECTOR, size, null, null);
    }

    public static DataType map(DataType keyType, DataType valueType) {
        return new DataType(DataTypeId.MAP, 0, Objects.requireNonNull(keyType), Objects.requireNonNull(valueType));
    }

    public DataTypeId getTypeId() {
        return typeId;
    }

    public boolean isTypeId(DataTypeId id) {
        return typeId == id;
    }

    /** Bit width; 1 for BOOLEAN, 0 for INTEGER and MAP. */
    public int getSize() {
        return size;
    }

    public DataType getKeyType() {
        return keyType;
    }

    public DataType getValueType() {
        return valueType;
    }

    public Data valueOf(String text, int radix) {
        if (typeId != DataTypeId.LOGIC_INTEGER) {
            throw new IllegalArgumentException("Cannot parse a value of " + this);
        }
        return new Data(this, new BigInteger(text, radix));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataType)) {
            return false;
        }
        final DataType other = (DataType) obj;
        return typeId == other.typeId && size == other.size
                && Objects.equals(keyType, other.keyType) && Objects.equals(valueType, other.valueType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeId.ordinal(), size, keyType, valueType);
    }

    @Override
    public String toString() {
        switch (typeId) {
            case BIT_VECTOR:
                return typeId + "(" + size + ")";
            case MAP:
                return typeId + "(" + keyType + ", " + valueType + ")";
            default:
                return typeId.toString();
        }
    }
}
