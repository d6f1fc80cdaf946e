package ru.galrivex.retrascope.util;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.transformer.Reducer;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.fortress.transformer.TypeConversion;

/**
 * Each method applies the cast and the reduction in its own order, and that order is part of its
 * result.
 */
public final class TransformerUtils {
    private TransformerUtils() {}

    /** The node folded and converted to an integer (a constant stays a NodeValue). */
    public static Node toInt(final Node node) {
        // Reduction runs before coercion, so a foldable expression reaches coerce as a single
        // constant.
        return TypeConversion.coerce(Reducer.reduce(node), DataType.INTEGER);
    }

    /** Literals retyped to the operands they meet, then constants folded. */
    public static Node standardize(final Node node) {
        // Literals are retyped first, so the reducer folds operands whose types already match.
        return Reducer.reduce(TypeConversion.castConstants(node));
    }

    /** Substitution of value for the variable named name, with literals retyped to match. */
    public static Node substitute(final Node expression, final String name, final Node value) {
        // Casting runs after substitution, because the substituted value may bring in literals
        // that do not yet match their operands.
        return TypeConversion.castConstants(Transformer.substitute(expression, name, value));
    }
}
