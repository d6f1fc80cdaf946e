// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.data;

import java.math.BigInteger;

import ru.galrivex.fortress.data.types.datamap.DataMap;

/** Random values of a type, from one generator with a fixed seed so that runs repeat. */
public final class Random {
    private static final java.util.Random GENERATOR = new java.util.Random(0);

    private Random() {}

    public static Data newValue(DataType type) {
        switch (type.getTypeId()) {
            case LOGIC_BOOLEAN:
                return Data.newBoolean(GENERATOR.nextBoolean());
            case LOGIC_INTEGER:
                return Data.newInteger(GENERATOR.nextInt());
            case BIT_VECTOR:
                return Data.newBitVector(new BigInteger(type.getSize(), GENERATOR), type.getSize());
            case MAP:
                return new Data(type, new DataMap(type.getKeyType(), type.getValueType()));
            default:
                throw new IllegalArgumentException("No random values of " + type);
        }
    }
}
