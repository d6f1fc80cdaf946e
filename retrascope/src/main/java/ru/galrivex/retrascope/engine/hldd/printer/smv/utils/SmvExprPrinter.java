/*
 * Turns expression nodes, data types and constants into SMV text. toString dispatches on the
 * node's kind: a value goes through getConstant, a variable prints by name, or as its select when
 * it stands for an array element, and an operation prints its operands first and then picks an SMV
 * form by operation id. getType maps a variable's data type, reading array index ranges from the
 * variable's descriptor. The static replaceLogicValues works on text that has already been
 * printed.
 */
package ru.galrivex.retrascope.engine.hldd.printer.smv.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;

/**
 * Prints expressions, types and constants in SMV syntax. Bit vectors are unsigned words.
 */
public class SmvExprPrinter {

    /**
     * Rewrites the logic values that a printed constant may still spell as in Java into the SMV
     * ones.
     */
    public static String replaceLogicValues(final String text) {
        // Word boundaries keep true and false inside longer identifiers such as x_true unchanged.
        return text.replaceAll("\\btrue\\b", SmvReservedWords.TRUE.toString())
                .replaceAll("\\bfalse\\b", SmvReservedWords.FALSE.toString());
    }

    public String getType(final NodeVariable variable) {
        // The variable is passed on so that an array type can find its index range in the
        // variable's user data.
        return getType(variable.getDataType(), variable);
    }

    private String getType(final DataType type, final NodeVariable variable) {
        switch (type.getTypeId()) {
        case LOGIC_BOOLEAN:
            return SmvReservedWords.BOOLEAN.toString();
        case BIT_VECTOR:
            // A bit vector of size 8 prints as the unsigned bit-vector keywords followed by [8].
            return String.format("%s %s[%d]", SmvReservedWords.UNSIGNED, SmvReservedWords.BIT_VECTOR, type.getSize());
        case LOGIC_INTEGER:
            return SmvReservedWords.INTEGER.toString();
        case MAP:
            // The index range is the variable's first declared range.
            final Object userData = variable.getUserData();
            // Only the first declared index range is used; the element type comes from a select at
            // that range's low bound.
            if (userData instanceof VariableDescriptor
                    && ((VariableDescriptor) userData).getIndexRanges() != null
                    && !((VariableDescriptor) userData).getIndexRanges().isEmpty()) {
                final Range range = ((VariableDescriptor) userData).getIndexRanges().get(0);
                final Node element = Nodes.select(variable, range.getLow());
                return String.format("%s %s..%s of %s", SmvReservedWords.ARRAY, toString(range.getLow()),
                        toString(range.getHigh()), getType(element.getDataType(), variable));
            }
            // An array without a descriptor or with an empty range list cannot be typed and fails
            // here.
            throw new RetrascopeException("No index range for array %s", variable.getName());
        default:
            // Every other type id prints as real.
            return "real";
        }
    }

    public String getConstant(final Data data) {
        final Object value = data.getValue();
        if (value instanceof Boolean) {
            return (Boolean) value ? SmvReservedWords.TRUE.toString() : SmvReservedWords.FALSE.toString();
        }
        if (value instanceof BitVector) {
            // The bits are read as an unsigned number, so an 8-bit vector of all ones prints as
            // 0ud8_255.
            final BigInteger number = ((BitVector) value).bigIntegerValue(false);
            return String.format("0ud%d_%s", data.getType().getSize(), number);
        }
        // Other values, such as integers, print through String.valueOf.
        return String.valueOf(value);
    }

    public String toString(final Node node) {
        if (node instanceof NodeValue) {
            return getConstant(((NodeValue) node).getData());
        }
        if (node instanceof NodeVariable) {
            final NodeVariable variable = (NodeVariable) node;
            // An array element stands for the select it was made from.
            if (variable.getUserData() instanceof NodeOperation) {
                return toString((Node) variable.getUserData());
            }
            return SmvPrinterUtils.getName(variable);
        }
        if (node instanceof NodeOperation) {
            return toString((NodeOperation) node);
        }
        // Any other kind of node cannot be printed and raises an exception.
        throw new RetrascopeException("Cannot print %s in SMV", node);
    }

    private String toString(final NodeOperation operation) {
        final List<String> ops = new ArrayList<>();
        // Operands are printed before the operation is looked at, so nested operations are checked
        // depth-first.
        for (final Node operand : operation.getOperands()) {
            ops.add(toString(operand));
        }
        // The id is cast to StandardOperation, so an operation from any other set fails before the
        // switch.
        switch ((StandardOperation) operation.getOperationId()) {
        case EQ:
            return infix(" = ", ops);
        case NOTEQ:
            return infix(" != ", ops);
        case AND:
            return infix(" & ", ops);
        case OR:
        // Boolean and bit-vector variants share one SMV operator.
        case BVOR:
            return infix(" | ", ops);
        case XOR:
            return infix(" xor ", ops);
        case BVXNOR:
            return infix(" xnor ", ops);
        case IMPL:
            return infix(" -> ", ops);
        case NOT:
        case BVNOT:
            return String.format("!%s", ops.get(0));
        case BVNAND:
            // NAND and NOR negate the parenthesized AND or OR of all operands.
            return String.format("!%s", infix(" & ", ops));
        case BVNOR:
            return String.format("!%s", infix(" | ", ops));
        case ITE:
            return String.format("(%s ? %s : %s)", ops.get(0), ops.get(1), ops.get(2));
        case ADD:
            return infix(" + ", ops);
        case SUB:
            return infix(" - ", ops);
        case MINUS:
            return String.format("(- %s)", ops.get(0));
        case MUL:
            return infix(" * ", ops);
        case DIV:
            return infix(" / ", ops);
        case MOD:
        // REM is printed with the same mod operator as MOD.
        case REM:
            return infix(" mod ", ops);
        case GREATER:
        case BVUGT:
            return infix(" > ", ops);
        case GREATEREQ:
        case BVUGE:
            return infix(" >= ", ops);
        case LESS:
        case BVULT:
            return infix(" < ", ops);
        case LESSEQ:
        case BVULE:
            return infix(" <= ", ops);
        case BVSGT:
            // Each operand is wrapped in signed(), giving (signed(a) > signed(b)).
            return signed(" > ", ops);
        case BVSGE:
            return signed(" >= ", ops);
        case BVSLT:
            return signed(" < ", ops);
        case BVSLE:
            return signed(" <= ", ops);
        case BVASHL:
            return infix(" << ", ops);
        case BVLSHR:
            return infix(" >> ", ops);
        case BVASHR:
            // The value is shifted as a signed word, so its sign bit is copied, and the result is
            // turned back into unsigned.
            return String.format("unsigned(signed(%s) >> %s)", ops.get(0), ops.get(1));
        case BVCONCAT:
            return infix(" :: ", ops);
        case BVEXTRACT:
            // (high, low, source), or (bit, source) for a single bit.
            return ops.size() == 2
                    ? String.format("%s[%s:%s]", ops.get(1), ops.get(0), ops.get(0))
                    : String.format("%s[%s:%s]", ops.get(2), ops.get(0), ops.get(1));
        case BVZEROEXT:
            // The first operand is the extension amount and the second the source, so they swap
            // places in extend(source, amount).
            return String.format("extend(%s, %s)", ops.get(1), ops.get(0));
        case BVSIGNEXT:
            return String.format("unsigned(extend(signed(%s), %s))", ops.get(1), ops.get(0));
        case BOOL2BV:
            return String.format("%s(%s)", SmvReservedWords.TOBIT, ops.get(0));
        case BV2INT:
            return String.format("%s(%s)", SmvReservedWords.TOINT, ops.get(0));
        case INT2BV:
            // The first operand is the width and the second the integer value being converted.
            return String.format("%s %s[%s](%s)", SmvReservedWords.UNSIGNED, SmvReservedWords.BIT_VECTOR,
                    ops.get(0), ops.get(1));
        case SELECT:
            return String.format("%s[%s]", ops.get(0), ops.get(1));
        case STORE:
            // A store prints as WRITE(array, index, value).
            return String.format("WRITE(%s, %s, %s)", ops.get(0), ops.get(1), ops.get(2));
        default:
            throw new RetrascopeException("Operation %s has no SMV form", operation.getOperationId());
        }
    }

    private static String infix(final String operator, final List<String> operands) {
        // A single operand prints bare; several are joined and parenthesized, so a, b and c with "
        // + " give (a + b + c).
        return operands.size() == 1 ? operands.get(0) : String.format("(%s)", String.join(operator, operands));
    }

    /**
     * Wraps every operand in signed() and then joins them like infix.
     */
    private static String signed(final String operator, final List<String> operands) {
        final List<String> signedOperands = new ArrayList<>();
        for (final String operand : operands) {
            signedOperands.add(String.format("signed(%s)", operand));
        }
        return infix(operator, signedOperands);
    }
}
