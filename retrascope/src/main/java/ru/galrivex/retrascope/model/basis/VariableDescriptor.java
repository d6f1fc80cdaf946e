package ru.galrivex.retrascope.model.basis;

import java.util.List;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.fortress.expression.NodeVariable;

/**
 * The user data of a design variable: its kind, the index ranges of an array, and for a version
 * (a renamed copy) the original variable and the version number. Meta information holds the HDL
 * type string.
 */
public class VariableDescriptor extends VariableData {

    private List<Range> indexRanges;
    private NodeVariable originalVariable;
    /**
     * -1 marks a variable that is not a version; setVersion sets the number together with the
     * original variable.
     */
    private int versionNumber = -1;

    public VariableDescriptor(final VariableType variableType) {
        super(variableType);
    }

    /**
     * @return the ranges of the array indices, or null for a variable that is not an array.
     */
    public List<Range> getIndexRanges() {
        return indexRanges;
    }

    /**
     * The list is stored as given, so later changes to it show here.
     */
    public void setIndexRanges(final List<Range> indexRanges) {
        this.indexRanges = indexRanges;
    }

    public NodeVariable getOriginalVariable() {
        return originalVariable;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersion(final NodeVariable originalVariable, final int versionNumber) {
        this.originalVariable = originalVariable;
        this.versionNumber = versionNumber;
    }
}
