package ru.galrivex.retrascope.model.basis;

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
}
