// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.transformer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BinaryOperator;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.data.types.datamap.DataMap;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;

/**
 * Constant folding: an operation over constants becomes a constant. Integer DIV, MOD and REM
 * follow SMT-LIB (MOD is never negative); bit-vector arithmetic is modulo 2^n.
 */
public final class Reducer {
    private Reducer() {}

    public static Node reduce(Node node) {
        if (node instanceof NodeBinding) {
            return reduce(Transformer.replace(node, Collections.emptyMap()));
        }
        if (!(node instanceof NodeOperation)) {
            return node;
        }
        final NodeOperation result = ((NodeOperation) node).mapOperands(Reducer::reduce);
        final List<Node> operands = result.getOperands();
        try {
            final StandardOperation id = (StandardOperation) result.getOperationId();
            final DataType type = result.getDataType();
            if (id == StandardOperation.ITE && operands.get(0) instanceof NodeValue) {
                final Node branch = operands.get(((NodeValue) operands.get(0)).getInteger().signum() != 0 ? 1 : 2);
                return branch instanceof NodeValue ? TypeConversion.coerce(branch, type) : branch;
            }
            if ((id == StandardOperation.AND || id == StandardOperation.OR) && type.equals(DataType.BOOLEAN)
                    && operands.contains(id == StandardOperation.AND ? Nodes.FALSE : Nodes.TRUE)) {
                return id == StandardOperation.AND ? Nodes.FALSE : Nodes.TRUE;
            }
            if (operands.stream().allMatch(operand -> operand instanceof NodeValue)) {
                final Data data = evaluate(id, operands, type);
                if (data != null) {
                    return new NodeValue(data);
                }
            }
        } catch (RuntimeException e) {
            // Left unfolded: not a standard operation, a type clash or an undefined value.
        }
        return result;
    }

    private static Data evaluate(StandardOperation id, List<Node> operands, DataType type) {
        final DataType common = operands.isEmpty() ? type : NodeOperation.commonType(operands);
        final List<Data> args = new ArrayList<>();
        for (final Node operand : operands) {
            final Data data = ((NodeValue) operand).getData();
            args.add(id.isHomogeneous() ? TypeConversion.convert(data, common) : data);
        }
        switch (id) {
            case EQ:
                return Data.newBoolean(new HashSet<>(args).size() <= 1);
            case NOTEQ:
                return Data.newBoolean(new HashSet<>(args).size() == args.size());
            case SELECT: {
                final DataMap map = (DataMap) args.get(0).getValue();
                return map.get(TypeConversion.convert(args.get(1), map.getKeyType()));
            }
            case STORE: {
                final DataMap map = ((DataMap) args.get(0).getValue()).copy();
                map.put(TypeConversion.convert(args.get(1), map.getKeyType()),
                        TypeConversion.convert(args.get(2), map.getValueType()));
                return new Data(type, map);
            }
            default:
                final BigInteger value = compute(id, args, type);
                return value == null ? null : TypeConversion.make(type, value);
        }
    }

    private static BigInteger compute(StandardOperation id, List<Data> args, DataType type) {
        if (args.isEmpty()) {
            return id == StandardOperation.AND ? BigInteger.ONE : id == StandardOperation.OR ? BigInteger.ZERO : null;
        }
        final boolean bv = type.isTypeId(DataTypeId.BIT_VECTOR);
        final BigInteger x = args.get(0).getInteger();
        final BigInteger y = args.size() > 1 ? args.get(1).getInteger() : null;
        final BigInteger z = args.size() > 2 ? args.get(2).getInteger() : null;
        BigInteger r = x;
        switch (id) {
            case AND:
                return fold(args, BigInteger::and);
            case BVNAND:
                return not(fold(args, BigInteger::and), type);
            case OR: case BVOR:
                return fold(args, BigInteger::or);
            case BVNOR:
                return not(fold(args, BigInteger::or), type);
            case XOR:
                return fold(args, BigInteger::xor);
            case BVXNOR:
                return not(fold(args, BigInteger::xor), type);
            case ADD:
                return fold(args, BigInteger::add);
            case SUB:
                return fold(args, BigInteger::subtract);
            case MUL:
                return fold(args, BigInteger::multiply);
            case NOT: case BVNOT:
                return not(x, type);
            case IMPL:
                return bool(x.signum() == 0 || y.signum() != 0);
            case MINUS:
                return x.negate();
            case DIV:
                if (y.signum() == 0) {
                    return bv ? BigInteger.ONE.shiftLeft(type.getSize()).subtract(BigInteger.ONE) : null;
                }
                return bv ? x.divide(y) : x.subtract(x.mod(y.abs())).divide(y);
            case MOD: case REM:
                if (y.signum() == 0) {
                    return bv ? x : null;
                }
                r = x.mod(y.abs());
                return id == StandardOperation.REM && y.signum() < 0 && !bv ? r.negate() : r;
            case POWER:
                return x.pow(y.intValueExact());
            case GREATER: case BVUGT: case BVSGT:
                return bool(compare(id, args) > 0);
            case GREATEREQ: case BVUGE: case BVSGE:
                return bool(compare(id, args) >= 0);
            case LESS: case BVULT: case BVSLT:
                return bool(compare(id, args) < 0);
            case LESSEQ: case BVULE: case BVSLE:
                return bool(compare(id, args) <= 0);
            case BVASHL:
                return x.shiftLeft(y.intValueExact());
            case BVLSHR: case BVASHR:
                return (id == StandardOperation.BVASHR ? signed(args.get(0)) : x).shiftRight(y.intValueExact());
            case BVEXTRACT:
                return z == null ? y.shiftRight(x.intValueExact()) : z.shiftRight(y.intValueExact());
            case BVCONCAT:
                r = BigInteger.ZERO;
                for (final Data arg : args) {
                    r = r.shiftLeft(arg.getType().getSize()).or(arg.getInteger());
                }
                return r;
            case BVREPEAT:
                r = BigInteger.ZERO;
                for (int i = 0; i < x.intValueExact(); i++) {
                    r = r.shiftLeft(args.get(1).getType().getSize()).or(y);
                }
                return r;
            case BVZEROEXT: case INT2BV:
                return y;
            case BVSIGNEXT:
                return signed(args.get(1));
            case BVANDR: case BVNANDR:
                return bool(x.bitCount() == args.get(0).getType().getSize() == (id == StandardOperation.BVANDR));
            case BVORR: case BVNORR:
                return bool(x.signum() != 0 == (id == StandardOperation.BVORR));
            case BVXORR: case BVXNORR:
                return bool(x.bitCount() % 2 == 1 == (id == StandardOperation.BVXORR));
            case BOOL2BV: case BV2INT:
                return x;
            default:
                return null;
        }
    }

    /** The operands combined left to right by operator. */
    private static BigInteger fold(List<Data> args, BinaryOperator<BigInteger> operator) {
        BigInteger result = args.get(0).getInteger();
        for (final Data arg : args.subList(1, args.size())) {
            result = operator.apply(result, arg.getInteger());
        }
        return result;
    }

    private static int compare(StandardOperation id, List<Data> args) {
        return id.name().startsWith("BVS") ? signed(args.get(0)).compareTo(signed(args.get(1)))
                : args.get(0).getInteger().compareTo(args.get(1).getInteger());
    }

    private static BigInteger not(BigInteger value, DataType type) {
        return type.isTypeId(DataTypeId.LOGIC_INTEGER) ? value.not()
                : value.xor(BigInteger.ONE.shiftLeft(type.getSize()).subtract(BigInteger.ONE));
    }

    private static BigInteger bool(boolean value) {
        return value ? BigInteger.ONE : BigInteger.ZERO;
    }

    private static BigInteger signed(Data data) {
        return data.getValue() instanceof BitVector ? ((BitVector) data.getValue()).bigIntegerValue(true) : data.getInteger();
    }
}
