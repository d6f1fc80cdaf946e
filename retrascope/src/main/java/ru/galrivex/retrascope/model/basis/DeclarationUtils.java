package ru.galrivex.retrascope.model.basis;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;

public final class DeclarationUtils {

    private DeclarationUtils() {
    }

    /**
     * @return the invariant of the declaration as a constraint on the variable, low <= v <= high
     * (unsigned for bit vectors), or null when the declaration has none.
     */
    public static Node getInvariant(final Declaration declaration, final NodeVariable variable) {
        if (!declaration.containsInvariant()) {
            return null;
        }
        final Range range = declaration.getInvariant();
        // Bit vectors compare unsigned (BVUGE, BVULE); other types use the plain ordering. For an
        // 8-bit vector with bounds 1 and 200, the pattern 0xFF reads as 255, not -1, so it fails
        // the upper bound.
        final boolean bitVector = variable.isType(DataTypeId.BIT_VECTOR);
        return Nodes.and(
                new NodeOperation(bitVector ? StandardOperation.BVUGE : StandardOperation.GREATEREQ,
                        variable, range.getLow()),
                new NodeOperation(bitVector ? StandardOperation.BVULE : StandardOperation.LESSEQ,
                        variable, range.getHigh()));
    }
}
