package ru.galrivex.retrascope.parser.vhdl;

import java.math.BigInteger;
import java.util.List;

import org.zamia.ZamiaException;
import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationIndex;
import org.zamia.instgraph.IGOperationSlice;
import org.zamia.instgraph.IGProcess;
import org.zamia.instgraph.IGRecordField;
import org.zamia.instgraph.IGSequentialWait;
import org.zamia.instgraph.IGType;
import org.zamia.instgraph.IGTypeStatic;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.util.LogMessage;

/**
 * Makes the variables of VHDL objects, with a VariableDescriptor (kind and HDL type string) as
 * user data. Types: boolean is boolean, integer is integer, std_logic a one-bit vector, another
 * enumeration a bit vector of its positions, and a constrained std_logic array (std_logic_vector,
 * unsigned, signed) a bit vector whose bit 0 is the right element.
 */
final class VariableBuilder {

    private final IgStructureVisitor visitor;

    VariableBuilder(final IgStructureVisitor visitor) {
        this.visitor = visitor;
    }

    /**
     * The process's sensitivity list as events.
     */
    EventList getProcessEventList(final IGProcess process) {
        return getEventList(process.getSensitivityList());
    }

    EventList getEventList(final IGSequentialWait wait) {
        return getEventList(wait.getSensitivityList());
    }

    /**
     * One event per signal, in list order; an empty list gives an empty EventList.
     */
    private EventList getEventList(final List<IGOperation> signals) {
        final EventList list = new EventList();
        for (final IGOperation signal : signals) {
            list.add(new Event(getRangedVariable(signal)));
        }
        return list;
    }

    /**
     * @return the variable of a signal or a variable, or null for a constant.
     */
    NodeVariable getObjectVariable(final IGObject object) {
        if (!IgUtils.isVariable(object)) {
            return null;
        }
        final IGType type = object.getType();
        // IgUtils.getName may store a name prefix in the visitor, so this call can change later
        // names.
        final NodeVariable variable = new NodeVariable(IgUtils.getName(visitor, object), getDataType(type));
        final VariableDescriptor descriptor = new VariableDescriptor(VariableBuilderUtils.getVariableType(object));
        descriptor.addMetaInfo(MetaInfoType.HDL_TYPE_STR, type.toHRString());
        variable.setUserData(descriptor);
        return variable;
    }

    /**
     * Named after the record and the field, e.g. "r_i" and field "f" give "r_i_f". Unlike
     * getObjectVariable, no HDL type string is attached.
     */
    NodeVariable getRecordField(final String name, final IGRecordField field, final VariableType variableType) {
        final NodeVariable variable = new NodeVariable(String.format("%s_%s", name, field.getId()),
                getDataType(field.getType()));
        variable.setUserData(new VariableDescriptor(variableType));
        return variable;
    }

    DataType getDataType(final IGType type) {
        switch (type.getCat()) {
            case INTEGER:
                return DataType.INTEGER;
            case ENUM:
                return type.isBool() ? DataType.BOOLEAN : DataType.bitVector(getEnumSize(type));
            case ARRAY:
                // The length is checked first, so the static type is computed only for arrays of
                // positive length; non-bit elements are rejected.
                if (type.getLength() > 0 && getStaticType(type).getElementType().isBit()) {
                    return DataType.bitVector(type.getLength());
                }
                throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, type.toHRString());
            default:
                throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, type.toHRString());
        }
    }

    /**
     * @return 1 for std_logic, else the bits that number the literals.
     */
    static int getEnumSize(final IGType type) {
        // E.g. 5 literals need 32 - numberOfLeadingZeros(4) = 3 bits; one literal gives 0, which
        // is raised to 1.
        return type.isBit() ? 1 : Math.max(1, 32 - Integer.numberOfLeadingZeros(type.getNumEnumLiterals() - 1));
    }

    /**
     * @return the bounds of an integer subtype, the positions of an enumeration that does not fill
     * its bits, or null.
     */
    Range getInvariant(final NodeVariable variable, final IGType type) {
        if (type.getCat() == IGType.TypeCat.INTEGER) {
            final IGTypeStatic staticType = getStaticType(type);
            final long left = lookUp(() -> staticType.getStaticLeft(null)).getNum();
            final long right = lookUp(() -> staticType.getStaticRight(null)).getNum();
            // Descending bounds are ordered by min and max, e.g. 10 downto 0 gives [0, 10]. The
            // full 32-bit range gives no invariant.
            if (Math.min(left, right) == Integer.MIN_VALUE && Math.max(left, right) == Integer.MAX_VALUE) {
                return null;
            }
            return new Range(integer(Math.min(left, right)), integer(Math.max(left, right)));
        }
        // std_logic is left out; its single bit has no range to restrict.
        if (type.getCat() == IGType.TypeCat.ENUM && variable.isType(DataTypeId.BIT_VECTOR) && !type.isBit()) {
            final int size = variable.getDataType().getSize();
            final int number = type.getNumEnumLiterals();
            // E.g. 5 literals in 3 bits: 5 < 8 gives [000, 100]. Four literals in 2 bits fill
            // every code and give no range.
            if (number < 1 << size) {
                return new Range(NodeValue.newBitVector(0, size), NodeValue.newBitVector(number - 1, size));
            }
        }
        return null;
    }

    static NodeValue integer(final long value) {
        return new NodeValue(Data.newInteger(BigInteger.valueOf(value)));
    }

    IGTypeStatic getStaticType(final IGType type) {
        return lookUp(() -> type.computeStaticType(visitor.getRuntimeEnv(), null, null));
    }

    /** A zamia call that may throw a ZamiaException. */
    interface ZamiaLookUp<T> {
        T get() throws ZamiaException;
    }

    /**
     * @return the result of the zamia call; its ZamiaException (with the source location the call
     * was given) is thrown as a RetrascopeException.
     */
    static <T> T lookUp(final ZamiaLookUp<T> call) {
        try {
            return call.get();
        } catch (ZamiaException e) {
            throw new RetrascopeException(e);
        }
    }

    /**
     * @return the target of an assignment or an event: a variable, one of its bits or a slice.
     */
    RangedVariable getRangedVariable(final IGOperation target) {
        // Computed for every target but used only for an index or a slice.
        final Range bits = visitor.getOperationCfgVisitor().getBitRange(target);
        if (target instanceof IGOperationIndex) {
            // The indexed or sliced operand must map to a variable, or getVariable throws.
            return new RangedVariable(getVariable(((IGOperationIndex) target).getOperand()), null, bits);
        }
        if (target instanceof IGOperationSlice) {
            return new RangedVariable(getVariable(((IGOperationSlice) target).getOperand()), null, bits);
        }
        return new RangedVariable(getVariable(target));
    }

    private NodeVariable getVariable(final IGOperation operation) {
        final Node node = visitor.getOperationCfgVisitor().getNode(operation);
        if (!(node instanceof NodeVariable)) {
            throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, operation.toHRString());
        }
        return (NodeVariable) node;
    }
}
