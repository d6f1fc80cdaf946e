package ru.galrivex.retrascope.parser.vhdl;

import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationIndex;
import org.zamia.instgraph.IGOperationObject;
import org.zamia.instgraph.IGOperationRecordField;
import org.zamia.instgraph.IGOperationSlice;

import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.util.LogMessage;

/**
 * Gives the VariableType of VHDL objects and of the operations that name them.
 */
final class VariableBuilderUtils {

    private VariableBuilderUtils() {
    }

    /**
     * @return the kind of the object an operation names; an element, a slice or a field has the
     * kind of its whole object.
     */
    static VariableType getVariableType(final IGOperation operation) {
        if (operation instanceof IGOperationObject) {
            return getVariableType(((IGOperationObject) operation).getObject());
        }
        if (operation instanceof IGOperationIndex || operation instanceof IGOperationSlice
                || operation instanceof IGOperationRecordField) {
            // Operand 0 is the base, so nested forms such as r.f(3) reach the object.
            return getVariableType(operation.getOperand(0));
        }
        throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, operation.toHRString());
    }

    /**
     * Variables are registers, in and inout ports inputs, out and buffer ports outputs, and the
     * other signals inner signals.
     */
    static VariableType getVariableType(final IGObject object) {
        // Checked before the direction, so a variable is a register whatever its direction.
        if (object.getCat() == IGObject.IGObjectCat.VARIABLE) {
            return VariableType.REG;
        }
        switch (object.getDirection()) {
            case IN:
            case INOUT:
                return VariableType.INPUT_SIGNAL;
            case OUT:
            case BUFFER:
                return VariableType.OUTPUT_SIGNAL;
            // Any other direction ends here.
            default:
                return VariableType.SIGNAL;
        }
    }
}
