// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.solver.constraint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.data.types.datamap.DataMap;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.transformer.TypeConversion;

/** Writes a boolean formula as an SMT-LIB script (declarations and one assertion) for Z3. */
final class SmtWriter {
    private final Map<String, DataType> variables = new LinkedHashMap<>();

    String write(Node formula) {
        final String assertion = "(assert " + term(formula, DataType.BOOLEAN) + ")";
        final StringBuilder script = new StringBuilder();
        for (final Map.Entry<String, DataType> entry : variables.entrySet()) {
            script.append("(declare-const ").append(quote(entry.getKey())).append(' ')
                    .append(sort(entry.getValue())).append(")\n");
        }
        return script.append(assertion).toString();
    }

    private String term(Node node, DataType type) {
        return term(node.isType(type) ? node : TypeConversion.coerce(node, type));
    }

    private String term(Node node) {
        if (node instanceof NodeValue) {
            return literal(((NodeValue) node).getData());
        }
        if (node instanceof NodeVariable) {
            final String name = ((NodeVariable) node).getName();
            final DataType old = variables.put(name, node.getDataType());
            if (old != null && !old.equals(node.getDataType())) {
                throw new IllegalArgumentException("Variable " + name + " has two types: " + old + ", " + node.getDataType());
            }
            return quote(name);
        }
        if (node instanceof NodeOperation) {
            return operation((NodeOperation) node);
        }
        throw new IllegalArgumentException("Unsupported node: " + node);
    }

    private String operation(NodeOperation node) {
        final StandardOperation id = (StandardOperation) node.getOperationId();
        final List<Node> operands = node.getOperands();
        final DataType type = node.getDataType();
        if (id.isHomogeneous()) {
            final DataType common = operands.isEmpty() ? type : NodeOperation.commonType(operands);
            final boolean bv = common.isTypeId(DataTypeId.BIT_VECTOR);
            final List<String> args = new ArrayList<>();
            for (final Node operand : operands) {
                args.add(term(operand, common));
            }
            if (args.isEmpty() || id == StandardOperation.EQ || id == StandardOperation.NOTEQ) {
                return args.size() < 2 ? Boolean.toString(id != StandardOperation.OR) : app(id.getSmtName(bv), args);
            }
            final String name = id.getSmtName(bv);
            if (name.startsWith("~")) {
                return not(fold(name.substring(1), args), bv);
            }
            return args.size() == 1 && name.matches("not|bvnot|-|bvneg") ? app(name, args) : fold(name, args);
        }
        final Node first = operands.get(0);
        final Node last = operands.get(operands.size() - 1);
        switch (id) {
            case ITE:
                return app("ite", term(first, DataType.BOOLEAN), term(operands.get(1), type), term(last, type));
            case POWER: {
                final int exponent = NodeOperation.intOf(last);
                final List<String> factors = new ArrayList<>();
                factors.add(literal(TypeConversion.convert(Data.newInteger(1), type)));
                for (int i = 0; i < exponent; i++) {
                    factors.add(term(first, type));
                }
                return fold(type.isTypeId(DataTypeId.BIT_VECTOR) ? "bvmul" : "*", factors);
            }
            case BVASHL:
                return app("bvshl", term(first, type), term(last, type));
            case BVLSHR: case BVASHR:
                return app(id == StandardOperation.BVLSHR ? "bvlshr" : "bvashr", term(first, type), term(last, type));
            case BVEXTRACT: {
                final int high = NodeOperation.intOf(first);
                final int low = operands.size() == 2 ? high : NodeOperation.intOf(operands.get(1));
                return app("(_ extract " + high + " " + low + ")", bitVector(last, high + 1));
            }
            case BVCONCAT: {
                final List<String> args = new ArrayList<>();
                for (final Node operand : operands) {
                    args.add(bitVector(operand, 1));
                }
                return fold("concat", args);
            }
            case BVREPEAT: case BVZEROEXT: case BVSIGNEXT:
                return app("(_ " + (id == StandardOperation.BVREPEAT ? "repeat" : id == StandardOperation.BVZEROEXT
                        ? "zero_extend" : "sign_extend") + " " + NodeOperation.intOf(first) + ")", bitVector(last, 1));
            case BVANDR: case BVORR:
                return app(id == StandardOperation.BVANDR ? "bvredand" : "bvredor", bitVector(first, 1));
            case BVNANDR: case BVNORR:
                return not(app(id == StandardOperation.BVNANDR ? "bvredand" : "bvredor", bitVector(first, 1)), true);
            case BVXORR: case BVXNORR: {
                final List<String> bits = new ArrayList<>();
                for (int i = 0; i < first.getDataType().getSize(); i++) {
                    bits.add(app("(_ extract " + i + " " + i + ")", bitVector(first, 1)));
                }
                return id == StandardOperation.BVXORR ? fold("bvxor", bits) : not(fold("bvxor", bits), true);
            }
            case BOOL2BV:
                return app("ite", term(first, DataType.BOOLEAN), "#b1", "#b0");
            case BV2INT:
                return app("bv2int", bitVector(first, 1));
            case INT2BV:
                return app("(_ int2bv " + type.getSize() + ")", term(last, DataType.INTEGER));
            case SELECT:
                return app("select", term(first), term(last, first.getDataType().getKeyType()));
            case STORE:
                return app("store", term(first), term(operands.get(1), type.getKeyType()), term(last, type.getValueType()));
            default:
                throw new IllegalArgumentException("Unsupported operation: " + id);
        }
    }

    /** A bit-vector term of node; a non-vector is converted to size bits. */
    private String bitVector(Node node, int size) {
        return node.isType(DataTypeId.BIT_VECTOR) ? term(node) : term(node, DataType.bitVector(size));
    }

    private String literal(Data data) {
        final DataType type = data.getType();
        switch (type.getTypeId()) {
            case LOGIC_BOOLEAN:
                return data.getValue().toString();
            case LOGIC_INTEGER:
                final BigInteger value = data.getInteger();
                return value.signum() < 0 ? "(- " + value.negate() + ")" : value.toString();
            case BIT_VECTOR:
                return "(_ bv" + data.getInteger() + " " + type.getSize() + ")";
            case MAP:
                final DataType valueType = type.getValueType();
                String result = "((as const " + sort(type) + ") " + literal(valueType.isTypeId(DataTypeId.MAP)
                        ? new Data(valueType, new DataMap(valueType.getKeyType(), valueType.getValueType()))
                        : TypeConversion.convert(Data.newInteger(0), valueType)) + ")";
                for (final Map.Entry<Data, Data> entry : ((DataMap) data.getValue()).entrySet()) {
                    result = app("store", result, literal(entry.getKey()), literal(entry.getValue()));
                }
                return result;
            default:
                throw new IllegalArgumentException("Unsupported value: " + data);
        }
    }

    private static String sort(DataType type) {
        switch (type.getTypeId()) {
            case LOGIC_BOOLEAN:
                return "Bool";
            case LOGIC_INTEGER:
                return "Int";
            case BIT_VECTOR:
                return "(_ BitVec " + type.getSize() + ")";
            case MAP:
                return "(Array " + sort(type.getKeyType()) + " " + sort(type.getValueType()) + ")";
            default:
                throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    private static String quote(String name) {
        if (name.indexOf('|') >= 0 || name.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Unsupported variable name: " + name);
        }
        return "|" + name + "|";
    }

    private static String not(String term, boolean bv) {
        return app(bv ? "bvnot" : "not", term);
    }

    private static String app(String function, String... args) {
        return app(function, Arrays.asList(args));
    }

    private static String app(String function, List<String> args) {
        return "(" + function + " " + String.join(" ", args) + ")";
    }

    /** Left-nested binary applications; a single argument is returned as is. */
    private static String fold(String function, List<String> args) {
        String result = args.get(0);
        for (final String arg : args.subList(1, args.size())) {
            result = app(function, result, arg);
        }
        return result;
    }
}
