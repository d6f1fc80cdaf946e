package ru.galrivex.retrascope.model.basis.walker;

import ru.galrivex.retrascope.model.basis.Model;

/**
 * Walks a model and reports what it meets to a {@link ModelVisitor}.
 */
public interface ModelWalker {

    /**
     * Walks the model from its root and returns when the walk ends or the visitor aborts it.
     */
    void start(Model model);
}
