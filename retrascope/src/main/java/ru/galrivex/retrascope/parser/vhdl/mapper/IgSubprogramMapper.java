package ru.galrivex.retrascope.parser.vhdl.mapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.StandardOperation;

/**
 * The built-in VHDL subprograms (named without quotes, as IgUtils.getName gives them) that become
 * expressions instead of being inlined: operators with a fortress operation, and macros that the
 * operation visitor builds from several operations.
 */
public final class IgSubprogramMapper {

    /**
     * Filled once by the static block; the insertion order is kept.
     */
    private static final Map<String, StandardOperation> OPERATIONS = new LinkedHashMap<>();

    /**
     * No name here is also an OPERATIONS key, so a name is at most one of an operation or a macro.
     */
    private static final Set<String> MACROS = new HashSet<>(Arrays.asList(
            "nand", "nor", "xnor", "abs", "to_unsigned", "to_signed", "to_integer", "resize",
            "shift_left", "shift_right", "unsigned", "signed", "std_logic_vector"));

    static {
        OPERATIONS.put("and", StandardOperation.AND);
        OPERATIONS.put("or", StandardOperation.OR);
        OPERATIONS.put("xor", StandardOperation.XOR);
        OPERATIONS.put("not", StandardOperation.NOT);
        OPERATIONS.put("=", StandardOperation.EQ);
        OPERATIONS.put("/=", StandardOperation.NOTEQ);
        OPERATIONS.put("<", StandardOperation.LESS);
        OPERATIONS.put("<=", StandardOperation.LESSEQ);
        OPERATIONS.put(">", StandardOperation.GREATER);
        OPERATIONS.put(">=", StandardOperation.GREATEREQ);
        OPERATIONS.put("+", StandardOperation.ADD);
        OPERATIONS.put("-", StandardOperation.SUB);
        OPERATIONS.put("*", StandardOperation.MUL);
        OPERATIONS.put("/", StandardOperation.DIV);
        OPERATIONS.put("mod", StandardOperation.MOD);
        OPERATIONS.put("rem", StandardOperation.REM);
        OPERATIONS.put("**", StandardOperation.POWER);
        // & is bit-vector concatenation only.
        OPERATIONS.put("&", StandardOperation.BVCONCAT);
    }

    private IgSubprogramMapper() {
    }

    /**
     * Keys match exactly, case included, so names must arrive unquoted and in lower case.
     */
    public static boolean hasOperation(final String name) {
        return OPERATIONS.containsKey(name);
    }

    /**
     * @return the operation of the operator, or null. Relations are the integer ones; the operation
     * visitor picks the bit-vector ones by the operand types.
     */
    public static StandardOperation getOperation(final String name) {
        return OPERATIONS.get(name);
    }

    /**
     * Matched exactly, case included, like hasOperation.
     */
    public static boolean hasMacro(final String name) {
        return MACROS.contains(name);
    }
}
