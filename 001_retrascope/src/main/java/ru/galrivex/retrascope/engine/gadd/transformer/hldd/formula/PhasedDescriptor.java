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
    private final List<Integer> phases;

    PhasedDescriptor() {
        this(null, new ArrayList<>());
    }

    PhasedDescriptor(final NodeVariable original, final List<Integer> phases) {
        this.original = original;
        this.phases = new ArrayList<>(phases);
    }

    boolean isGuard() {
        return original == null;
    }

    NodeVariable getOriginal() {
        return original;
    }
}
