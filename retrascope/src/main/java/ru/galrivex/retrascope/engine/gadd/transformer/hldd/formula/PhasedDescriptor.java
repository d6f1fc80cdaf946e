package ru.galrivex.retrascope.engine.gadd.transformer.hldd.formula;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * User data of the variables made by the phase formula visitor: a guard variable, or the version
 * of a variable that is visible after the given phases.
 */
final class PhasedDescriptor {
    private final NodeVariable original;

    /**
     * The no-argument form makes a guard descriptor, since isGuard holds exactly when original is
     * null.
     */
    PhasedDescriptor() {
        this(null, new ArrayList<>());
    }

    /**
     * @param phases the phases after which the version is visible; nothing reads them, so they
     *               are not kept.
     */
    PhasedDescriptor(final NodeVariable original, final List<Integer> phases) {
        this.original = original;
    }

    boolean isGuard() {
        return original == null;
    }

    NodeVariable getOriginal() {
        return original;
    }
}
