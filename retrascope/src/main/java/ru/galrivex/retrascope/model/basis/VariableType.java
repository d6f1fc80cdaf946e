package ru.galrivex.retrascope.model.basis;

/**
 * The kind of a design variable.
 */
public enum VariableType {
    INPUT_SIGNAL,
    OUTPUT_SIGNAL,
    /** A signal of the architecture, neither input nor output. */
    SIGNAL,
    /** A variable: it takes its value at once (blocking assignment). */
    REG;

    public static boolean isSignal(final VariableType type) {
        // Everything but REG counts as a signal, inputs and outputs included, so isSignal and
        // isRegister are exact opposites.
        return type != REG;
    }

    public static boolean isInputSignal(final VariableType type) {
        return type == INPUT_SIGNAL;
    }

    public static boolean isOutputSignal(final VariableType type) {
        return type == OUTPUT_SIGNAL;
    }

    public static boolean isRegister(final VariableType type) {
        return type == REG;
    }
}
