// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.data.types.bitvector;

import java.math.BigInteger;

/** A fixed-width bit string; toString gives its bits, most significant first. */
public final class BitVector {
    private final int bitSize;
    private BigInteger value;

    private BitVector(int bitSize, BigInteger value) {
        this.bitSize = bitSize;
        this.value = value;
    }

    public static BitVector newEmpty(int bitSize) {
        return new BitVector(bitSize, BigInteger.ZERO);
    }

    /** The low bitSize bits of value (two's complement for negative values). */
    public static BitVector valueOf(BigInteger value, int bitSize) {
        return new BitVector(bitSize, value.mod(BigInteger.ONE.shiftLeft(bitSize)));
    }

    public void reset() {
        value = BigInteger.ZERO;
    }

    public void setAll() {
        value = BigInteger.ONE.shiftLeft(bitSize).subtract(BigInteger.ONE);
    }

    /** Big-endian bytes, ceil(bitSize / 8) of them, unused top bits zero. */
    public byte[] toByteArray() {
        final byte[] result = new byte[(bitSize + 7) / 8];
        final byte[] raw = value.toByteArray();
        final int count = Math.min(raw.length, result.length);
        System.arraycopy(raw, raw.length - count, result, result.length - count, count);
        return result;
    }

    public BigInteger bigIntegerValue(boolean signed) {
        return signed && value.testBit(bitSize - 1) ? value.subtract(BigInteger.ONE.shiftLeft(bitSize)) : value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BitVector && bitSize == ((BitVector) obj).bitSize && value.equals(((BitVector) obj).value);
    }

    @Override
    public int hashCode() {
        return 31 * bitSize + value.hashCode();
    }

    @Override
    public String toString() {
        final String bits = value.toString(2);
        return "0".repeat(bitSize - bits.length()) + bits;
    }
}
