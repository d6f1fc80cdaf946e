package ru.galrivex.retrascope.model.basis;

import java.util.Collection;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * The external signal interface of a module.
 */
public interface DeclarationContainer {

    /**
     * Kept apart from outputs so callers can tell each signal's direction.
     */
    Collection<NodeVariable> getInputs();

    Collection<NodeVariable> getOutputs();
}
