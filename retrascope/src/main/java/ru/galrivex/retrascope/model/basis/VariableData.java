package ru.galrivex.retrascope.model.basis;

import java.util.function.Predicate;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.basis.MetaInfo;

/**
 * Data a variable carries as its user data: its kind. {@link VariableDescriptor} adds the rest.
 */
public class VariableData extends MetaInfo {

    private final VariableType variableType;

    public VariableData(final VariableType variableType) {
        this.variableType = variableType;
    }

    public VariableType getVariableType() {
        return variableType;
    }

    /**
     * @return whether the variable carries VariableData whose kind passes the test.
     */
    public static boolean is(final NodeVariable variable, final Predicate<VariableType> test) {
        // False for a variable with no user data or with user data of another class, so the test
        // never sees it.
        return variable.getUserData() instanceof VariableData
                && test.test(((VariableData) variable.getUserData()).getVariableType());
    }
}
