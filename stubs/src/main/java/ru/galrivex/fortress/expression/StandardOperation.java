// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.expression;

/**
 * Operation ids. EQ to BVSGE bring their operands to one type (the widest bit vector among them,
 * else the first one's) and carry SMT-LIB names for boolean/integer and bit-vector operands ("~":
 * negated). Logic, arithmetic and compares also work on bit vectors (bitwise, modulo 2^n,
 * unsigned). BVEXTRACT is (high, low, x) or (bit, x); BVCONCAT is most significant first;
 * BVZEROEXT, BVSIGNEXT and BVREPEAT are (count, x); INT2BV is (size, x).
 */
public enum StandardOperation {
    EQ("=", "="), NOTEQ("distinct", "distinct"), AND("and", "bvand"), OR("or", "bvor"), XOR("xor", "bvxor"),
    IMPL("=>", "=>"), NOT("not", "bvnot"), ADD("+", "bvadd"), SUB("-", "bvsub"), MUL("*", "bvmul"),
    DIV("div", "bvudiv"), MOD("mod", "bvurem"), REM("rem", "bvurem"), MINUS("-", "bvneg"),
    GREATER(">", "bvugt"), GREATEREQ(">=", "bvuge"), LESS("<", "bvult"), LESSEQ("<=", "bvule"),
    BVOR("or", "bvor"), BVNAND("~and", "~bvand"), BVNOR("~or", "~bvor"), BVXNOR("~xor", "~bvxor"),
    BVNOT("not", "bvnot"), BVULT("<", "bvult"), BVULE("<=", "bvule"), BVUGT(">", "bvugt"),
    BVUGE(">=", "bvuge"), BVSLT("bvslt", "bvslt"), BVSLE("bvsle", "bvsle"), BVSGT("bvsgt", "bvsgt"),
    BVSGE("bvsge", "bvsge"),
    ITE, POWER, BVASHL, BVLSHR, BVASHR, BVCONCAT, BVEXTRACT, BVREPEAT, BVZEROEXT, BVSIGNEXT,
    BVANDR, BVNANDR, BVORR, BVNORR, BVXORR, BVXNORR, BOOL2BV, BV2INT, INT2BV, SELECT, STORE;

    private final String name;
    private final String bitVectorName;

    StandardOperation() {
        this(null, null);
    }

    StandardOperation(String name, String bitVectorName) {
        this.name = name;
        this.bitVectorName = bitVectorName;
    }

    /** Whether all operands are brought to one common type. */
    public boolean isHomogeneous() {
        return name != null;
    }

    public String getSmtName(boolean bitVector) {
        return bitVector ? bitVectorName : name;
    }
}
