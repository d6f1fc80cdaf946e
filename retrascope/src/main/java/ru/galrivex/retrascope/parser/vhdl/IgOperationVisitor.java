/*
 * Converts elaborated VHDL operations into fortress expression nodes: getNode dispatches on the
 * kind of operation and recurses into the operands. Object references are resolved through the
 * parent structure visitor (inlined formals, port mappings, constant values) and typed through its
 * VariableBuilder, so setParentVisitor must be called before any conversion. Array indices and
 * slices become bit extractions, with VHDL indices turned into bit positions counted from the
 * array's static right bound. Subprogram calls map to standard operations, and fit and resize
 * bring bit-vector operands to a common width before the operation is built.
 */
package ru.galrivex.retrascope.parser.vhdl;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationArrayAggregate;
import org.zamia.instgraph.IGOperationAttribute;
import org.zamia.instgraph.IGOperationIndex;
import org.zamia.instgraph.IGOperationInvokeSubprogram;
import org.zamia.instgraph.IGOperationObject;
import org.zamia.instgraph.IGOperationSlice;
import org.zamia.instgraph.IGOperationVisitor;
import org.zamia.instgraph.IGStaticValue;
import org.zamia.instgraph.IGType;
import org.zamia.instgraph.IGTypeStatic;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.transformer.Reducer;
import ru.galrivex.fortress.transformer.TypeConversion;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.parser.vhdl.mapper.IgSubprogramMapper;
import ru.galrivex.retrascope.util.LogMessage;

/**
 * Turns elaborated expressions into fortress nodes, with the types VariableBuilder gives the
 * objects. A 'EVENT is TRUE in an expression (the case that tests it carries the event), and
 * "s'event and c" is c.
 */
final class IgOperationVisitor implements IGOperationVisitor {

    private IgStructureVisitor parentVisitor;

    void setParentVisitor(final IgStructureVisitor visitor) {
        this.parentVisitor = visitor;
    }

    private VariableBuilder getBuilder() {
        return parentVisitor.getBuilder();
    }

    /**
     * Operands are converted by recursion, so nested expressions are built bottom-up. Any kind not
     * listed raises UNSUPPORTED_TYPE with the operation's readable text.
     */
    Node getNode(final IGOperation operation) {
        if (operation instanceof IGStaticValue) {
            return getValue((IGStaticValue) operation);
        } else if (operation instanceof IGOperationObject) {
            return getObjectNode(((IGOperationObject) operation).getObject());
        } else if (operation instanceof IGOperationIndex) {
            // An index selects one bit, so its range has the same low and high node, and BVEXTRACT
            // takes that position and the converted array.
            final Node bit = getBitRange(operation).getLow();
            return new NodeOperation(StandardOperation.BVEXTRACT, bit, getNode(((IGOperationIndex) operation).getOperand()));
        } else if (operation instanceof IGOperationSlice) {
            final Range bits = getBitRange(operation);
            // For a(7 downto 4) the range has high 7 and low 4, which gives a 4-bit extraction.
            return Nodes.bvextract(bits.getHigh(), bits.getLow(), getNode(((IGOperationSlice) operation).getOperand()));
        } else if (operation instanceof IGOperationArrayAggregate) {
            // Each element is converted and concatenated in the order written.
            final List<Node> elements = new ArrayList<>();
            for (int i = 0; i < operation.getNumOperands(); i++) {
                elements.add(getNode(operation.getOperand(i)));
            }
            return new NodeOperation(StandardOperation.BVCONCAT, elements);
        } else if (IgStructureVisitor.isEvent(operation)) {
            return Nodes.TRUE;
        } else if (operation instanceof IGOperationInvokeSubprogram) {
            return getCallNode((IGOperationInvokeSubprogram) operation);
        }
        throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, operation.toHRString());
    }

    /**
     * @return the event of a 'EVENT attribute: any change of its signal.
     */
    Event getEvent(final IGOperation operation) {
        // The operation must be an attribute whose item is itself an operation, or the casts fail.
        final IGOperationAttribute attribute = (IGOperationAttribute) operation;
        return new Event(getBuilder().getRangedVariable((IGOperation) attribute.getItem()));
    }

    /**
     * @return the bits an index (low = high) or a slice selects of its array, or null for another
     * operation.
     */
    Range getBitRange(final IGOperation operation) {
        if (operation instanceof IGOperationIndex) {
            final IGOperationIndex index = (IGOperationIndex) operation;
            final Node bit = getBit(index.getOperand(), getNode(index.getIndex()));
            return new Range(bit, bit);
        } else if (operation instanceof IGOperationSlice) {
            final IGOperationSlice slice = (IGOperationSlice) operation;
            // For a(0 to 7), the slice a(2 to 5) has left 2 and right 5, which getBit turns into
            // bits 5 and 2, so high is 5 and low is 2.
            final Node high = getBit(slice.getOperand(), getNode(slice.getRange().getLeft()));
            final Node low = getBit(slice.getOperand(), getNode(slice.getRange().getRight()));
            return new Range(low, high);
        }
        return null;
    }

    /**
     * @return the bit of an array element: bit 0 is the right element, so a(i) of a(7 downto 0) is
     * bit i and of a(0 to 7) bit 7 - i.
     */
    private Node getBit(final IGOperation array, final Node index) {
        final IGTypeStatic type = getBuilder().getStaticType(array.getType());
        // Bit 0 sits at the right bound, so every position is an offset from it.
        final long right = VariableBuilder.lookUp(() -> type.getStaticRight(array.computeSourceLocation())).getNum();
        // The common a(N downto 0) case needs no arithmetic and returns the index node unchanged.
        if (!type.isAscending() && right == 0) {
            return index;
        }
        final Node rightNode = VariableBuilder.integer(right);
        // Ascending: bit = right - i, so a(3 to 10) with i = 3 gives 7. Descending: bit = i -
        // right, so a(15 downto 8) with i = 8 gives 0.
        return Reducer.reduce(type.isAscending() ? new NodeOperation(StandardOperation.SUB, rightNode, index)
                : new NodeOperation(StandardOperation.SUB, index, rightNode));
    }

    private Node getValue(final IGStaticValue value) {
        final IGType type = value.getType();
        // Bits are read left to right, most significant first. '1' and 'H' count as one and any
        // other character as zero, so "1H0" gives value 6 with width 3.
        if (value.getBits() != null) {
            BigInteger bits = BigInteger.ZERO;
            for (final char bit : value.getBits().toCharArray()) {
                bits = bits.shiftLeft(1).add(bit == '1' || bit == 'H' ? BigInteger.ONE : BigInteger.ZERO);
            }
            return new NodeValue(Data.newBitVector(bits, value.getBits().length()));
        } else if (type.getCat() == IGType.TypeCat.INTEGER) {
            return VariableBuilder.integer(value.getNum());
        } else if (type.getCat() == IGType.TypeCat.ENUM && type.isBool()) {
            return NodeValue.newBoolean(value.getNum() != 0);
        } else if (type.getCat() == IGType.TypeCat.ENUM && type.isBit()) {
            final String literal = value.getEnumLiteral();
            // Only '1' and 'H' map to 1; any other bit literal gives 0.
            return NodeValue.newBitVector("'1'".equals(literal) || "'H'".equals(literal) ? 1 : 0, 1);
        } else if (type.getCat() == IGType.TypeCat.ENUM) {
            // Any other enumeration value becomes its position number as a bit vector whose width
            // comes from getEnumSize.
            return NodeValue.newBitVector((int) value.getNum(), VariableBuilder.getEnumSize(type));
        }
        throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, value.toHRString());
    }

    /**
     * A formal of an inlined subprogram is its actual, a mapped port its actual object and a
     * constant its value.
     */
    private Node getObjectNode(final IGObject igObject) {
        // Formals of an inlined subprogram are checked first, so the actual's expression is
        // converted in place of the formal.
        if (parentVisitor.hasFormalArg(igObject.getId())) {
            return getNode(parentVisitor.getActualArg(igObject.getId()));
        }
        // The mapping is applied before the constant test, so a port mapped to a constant yields
        // that constant's value.
        final IGObject object = parentVisitor.hasMapping(igObject) ? parentVisitor.getMapping(igObject) : igObject;
        if (IgUtils.isConstant(object)) {
            if (object.getInitialValue() == null) {
                throw new RetrascopeException(LogMessage.CANT_PARSE, "constant " + object.getId() + " has no value");
            }
            // The initial value is converted in turn, so a constant defined from other constants
            // folds all the way down.
            return getNode(object.getInitialValue());
        }
        return getBuilder().getObjectVariable(object);
    }

    private Node getCallNode(final IGOperationInvokeSubprogram call) {
        final String name = IgUtils.getName(call);
        // A name the mapper knows neither as an operation nor as a macro must already have been
        // inlined under its call tag.
        if (!IgSubprogramMapper.hasOperation(name) && !IgSubprogramMapper.hasMacro(name)) {
            // An inlined call is the return variable of its body.
            final String tag = IgUtils.getTag(call);
            if (parentVisitor.hasProgramElaborated(tag)) {
                return parentVisitor.getReturnVar(tag);
            }
            throw new RetrascopeException(LogMessage.CANT_PARSE, call.toHRString());
        }
        // The event side is dropped before any operand is converted, so no AND with TRUE is built.
        if ("and".equals(name) && IgStructureVisitor.isEvent(call.getOperand(0))) {
            return getNode(call.getOperand(1));
        } else if ("and".equals(name) && IgStructureVisitor.isEvent(call.getOperand(1))) {
            return getNode(call.getOperand(0));
        }
        final List<Node> args = new ArrayList<>();
        for (int i = 0; i < call.getNumOperands(); i++) {
            args.add(getNode(call.getOperand(i)));
        }
        final DataType type = getBuilder().getDataType(call.getType());
        // Signedness comes from the first operand only. It decides both how operands are resized
        // and whether relations use their signed or unsigned bit-vector forms.
        final boolean signed = call.getOperand(0).getType().isSigned();
        final Node x = args.get(0);
        final StandardOperation operation = IgSubprogramMapper.getOperation(name);
        // A minus with one operand is negation, not subtraction.
        if (operation == StandardOperation.SUB && args.size() == 1) {
            return new NodeOperation(StandardOperation.MINUS, x);
        } else if (operation == StandardOperation.BVCONCAT || operation == StandardOperation.POWER
                || operation == StandardOperation.NOT) {
            // Concatenation, power and not keep their operands at their own widths instead of
            // going through fit.
            return new NodeOperation(operation, args);
        } else if (operation != null) {
            // Every other mapped operation is width-aligned by fit against the call's result type.
            return fit(operation, args, type, signed);
        }
        switch (name) {
            case "nand":
                // The negated forms are the base operation under not, so nand(a, b) is not(and(a,
                // b)).
                return Nodes.not(fit(StandardOperation.AND, args, type, signed));
            case "nor":
                return Nodes.not(fit(StandardOperation.OR, args, type, signed));
            case "xnor":
                return Nodes.not(fit(StandardOperation.XOR, args, type, signed));
            case "abs":
                // abs is ite(x < 0, -x, x). The comparison goes through fit with a boolean type,
                // so a signed vector gets BVSLT and the result is not cut.
                return Nodes.ite(fit(StandardOperation.LESS, List.of(x, zero(x)), DataType.BOOLEAN, signed),
                        new NodeOperation(StandardOperation.MINUS, x), x);
            case "to_integer": {
                final Node value = new NodeOperation(StandardOperation.BV2INT, x);
                // For a signed vector with the sign bit set, 2^size is subtracted from the
                // converted value; a 4-bit vector gives a modulus of 16.
                final BigInteger modulus = BigInteger.ONE.shiftLeft(x.getDataType().getSize());
                return signed ? Nodes.ite(new NodeOperation(StandardOperation.BVSLT, x, zero(x)),
                        new NodeOperation(StandardOperation.SUB, value, new NodeValue(Data.newInteger(modulus))), value) : value;
            }
            case "resize":
                // The target width comes from the call's result type.
                return resize(x, type.getSize(), signed);
            case "shift_left":
                // The shift amount is coerced to x's type so both operands match. shift_left uses
                // BVASHL whatever the signedness, while shift_right is arithmetic for signed
                // operands and logical otherwise.
                return new NodeOperation(StandardOperation.BVASHL, x, TypeConversion.coerce(args.get(1), x.getDataType()));
            case "shift_right":
                return new NodeOperation(signed ? StandardOperation.BVASHR : StandardOperation.BVLSHR, x,
                        TypeConversion.coerce(args.get(1), x.getDataType()));
            default:
                // to_unsigned, to_signed and the conversions between std_logic arrays.
                return TypeConversion.coerce(x, type);
        }
    }

    /**
     * A zero of the node's own kind, a bit vector of its width or an integer, so both operands of
     * a comparison with zero have the same kind.
     */
    private static NodeValue zero(final Node node) {
        return node.isType(DataTypeId.BIT_VECTOR) ? NodeValue.newBitVector(0, node.getDataType().getSize())
                : NodeValue.newInteger(0);
    }

    /**
     * Bit-vector operands are brought to the widest size among them and the result (sign-extended
     * if signed, integers converted), relations become their bit-vector forms, and the result is
     * cut to its type.
     */
    private static Node fit(final StandardOperation operation, final List<Node> args, final DataType type,
            final boolean signed) {
        // The width starts from the result type if that is a bit vector, then grows to the widest
        // bit-vector argument. A 4-bit and an 8-bit operand with an 8-bit result give 8.
        int size = type.isTypeId(DataTypeId.BIT_VECTOR) ? type.getSize() : 0;
        for (final Node arg : args) {
            size = arg.isType(DataTypeId.BIT_VECTOR) ? Math.max(size, arg.getDataType().getSize()) : size;
        }
        // With no bit vector anywhere, as in integer arithmetic, the operation is built unchanged.
        if (size == 0) {
            return new NodeOperation(operation, args);
        }
        final List<Node> fitted = new ArrayList<>();
        for (final Node arg : args) {
            // Integer arguments become bit vectors of this width, and shorter vectors are
            // extended.
            fitted.add(resize(arg, size, signed));
        }
        final Node result = new NodeOperation(getBitVectorOperation(operation, signed), fitted);
        // A boolean result of a relation is left as is. A bit-vector result is cut or extended to
        // its declared width without sign extension.
        return type.isTypeId(DataTypeId.BIT_VECTOR) ? resize(result, type.getSize(), false) : result;
    }

    /**
     * Only the four order relations differ between signed and unsigned vectors; any other
     * operation passes through unchanged.
     */
    private static StandardOperation getBitVectorOperation(final StandardOperation operation, final boolean signed) {
        switch (operation) {
            case LESS:
                return signed ? StandardOperation.BVSLT : StandardOperation.BVULT;
            case LESSEQ:
                return signed ? StandardOperation.BVSLE : StandardOperation.BVULE;
            case GREATER:
                return signed ? StandardOperation.BVSGT : StandardOperation.BVUGT;
            case GREATEREQ:
                return signed ? StandardOperation.BVSGE : StandardOperation.BVUGE;
            default:
                return operation;
        }
    }

    /**
     * @return the node as a bit vector of the size: extended (with its sign if signed), cut (a
     * signed one keeps its sign bit) or converted from an integer.
     */
    private static Node resize(final Node node, final int size, final boolean signed) {
        // An integer node counts as width 0, so it always falls through to coercion.
        final int from = node.isType(DataTypeId.BIT_VECTOR) ? node.getDataType().getSize() : 0;
        if (signed && from > 0 && from < size) {
            // Adds size - from copies of the sign bit, so going from 4 to 8 bits adds 4.
            return new NodeOperation(StandardOperation.BVSIGNEXT, NodeValue.newInteger(size - from), node);
        } else if (signed && size > 1 && from > size) {
            // Narrowing a signed vector keeps its top bit and then the low size - 1 bits, so 8 to
            // 4 bits keeps bit 7 followed by bits 2 to 0.
            return Nodes.bvconcat(Nodes.bvextract(from - 1, node), Nodes.bvextract(
                    NodeValue.newInteger(size - 2), NodeValue.newInteger(0), node));
        }
        // Unsigned changes, equal widths and one-bit targets are all left to
        // TypeConversion.coerce.
        return TypeConversion.coerce(node, DataType.bitVector(size));
    }
}
