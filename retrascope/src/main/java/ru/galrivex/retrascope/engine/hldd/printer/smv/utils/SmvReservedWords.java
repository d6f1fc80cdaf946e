/*
 * Lists each SMV keyword, operator and type name the printer emits, where toString gives the SMV
 * spelling. It also holds RESERVED_WORDS, the names that SmvPrinterUtils.getName renames with a
 * suffix instead of emitting as they are.
 */
package ru.galrivex.retrascope.engine.hldd.printer.smv.utils;

public enum SmvReservedWords {

    MODULE("MODULE"),
    VARIABLE("VAR"),
    INPUT_VARIABLE("IVAR"),
    ASSIGNMENT("ASSIGN"),
    DEFINE("DEFINE"),
    CTLSPEC("CTLSPEC"),
    LTLSPEC("LTLSPEC"),
    PSLSPEC("PSLSPEC"),
    INVAR("INVAR"),
    TRANSITION("TRANS"),
    /**
     * The lowercase init and next are used as functions in the text, as in "init(x) :=" and
     * "next(x)", inside ASSIGN and TRANS blocks.
     */
    INIT("init"),
    NEXT("next"),
    CASE_BEGIN("case"),
    CASE_END("esac"),

    /**
     * These conversion names are what SmvPrinterUtils.getTypeConversionPrefix returns for boolean,
     * bit-vector and integer conversions.
     */
    TOINT("toint"),
    TOBOOL("bool"),
    TOBIT("word1"),
    INT2BV("uwconst"),

    TRUE("TRUE"),
    FALSE("FALSE"),

    SIGNED("signed"),
    UNSIGNED("unsigned"),
    BOOLEAN("boolean"),
    BIT_VECTOR("word"),
    INTEGER("integer"),
    ARRAY("array"),

    MAIN_MODULE("main"),

    INVARSPEC("INVARSPEC");
    ;

    /**
     * Set once by the constructor; toString returns it, so formatting a constant produces the SMV
     * spelling rather than the constant's name.
     */
    private String keyword;

    @Override
    public String toString() {
        return keyword;
    }

    SmvReservedWords(String keyword) {
        this.keyword = keyword;
    }

    public enum Operation {
        NEXT
    }

    /**
     * Enum constants are initialized before this static field, so each toString call here already
     * sees its keyword. getName matches names case-sensitively, so both "INIT" and "init" appear
     * in the list.
     */
    public static final String[] RESERVED_WORDS = {
        "A", "ABF", "ABG", "AF", "AG", ARRAY.toString(), ASSIGNMENT.toString(), "AX", TOBOOL.toString(), BOOLEAN.toString(), "BU",
        CASE_BEGIN.toString(), "COMPASSION", "COMPID", "COMPUTE", "COMPWFF", "CONSTANTS", "CONSTRAINT", "count", CTLSPEC.toString(), "CTLWFF",
        DEFINE.toString(), "E", "EBF", "EBG", "EF", "EG", CASE_END.toString(), "EX", "extend", "F", "FAIRNESS", FALSE.toString(), "floor", "FROZENVAR",
        "FUN", "G", "H", "IN", "in", "INIT", INIT.toString(), "Integer", INTEGER.toString(), INVAR.toString(),
        INVARSPEC.toString(), "ISA", "ITYPE", INPUT_VARIABLE.toString(), "JUSTICE", LTLSPEC.toString(), "LTLWFF", MAIN_MODULE.toString(), "MAX", "max",
        "MDEFINE", "MIN", "MIRROR", "mod", MODULE.toString(), "NAME", NEXT.toString(), "NEXTWFF", "O", "of", "PRED", "PREDICATES", PSLSPEC.toString(), "READ",
        "Real", "real", "resize", "S", "self", SIGNED.toString(), "SIMPWFF", "sizeof", "SPEC", "swconst", "T", TOINT.toString(), TRANSITION.toString(),
        TRUE.toString(), "U", "union", UNSIGNED.toString(), INT2BV.toString(), "V", VARIABLE.toString(), "Word", BIT_VECTOR.toString(),
        TOBIT.toString(), "WRITE", "X", "xnor", "xor", "Y", "Z"
    };
}
