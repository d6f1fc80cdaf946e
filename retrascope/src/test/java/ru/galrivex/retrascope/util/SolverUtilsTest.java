/*
 * Checks SolverUtils on 8-bit bit-vector constraints over one variable x. isSat must accept a
 * satisfiable guard and reject an impossible one. solve must then return a SAT result whose value
 * for x, bound back into the guard, reduces the guard to TRUE.
 */
package ru.galrivex.retrascope.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Collections;

import org.junit.Test;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.transformer.Transformer;

public class SolverUtilsTest {

    @Test
    public void decidesBitVectorGuardsAndReturnsAModel() {
        // A width of 8 limits x to 0..255 under the unsigned comparisons used below, which is what
        // makes the second conjunction unsatisfiable.
        final NodeVariable x = new NodeVariable("x", DataType.bitVector(8));
        // x > 200 with the lowest bit set: satisfiable.
        final Node guard = Nodes.and(
                new NodeOperation(StandardOperation.BVUGT, x, NodeValue.newBitVector(200, 8)),
                Nodes.eq(Nodes.bvextract(0, x), NodeValue.newBitVector(1, 1)));
        // x >= 255 but not 255: no 8-bit value.
        final Node impossible = Nodes.and(
                new NodeOperation(StandardOperation.BVUGE, x, NodeValue.newBitVector(255, 8)),
                Nodes.noteq(x, NodeValue.newBitVector(255, 8)));

        assertTrue(SolverUtils.isSat(guard));
        assertFalse(SolverUtils.isSat(impossible));

        final SolverResult result = SolverUtils.solve(guard);
        assertEquals(SolverResult.Status.SAT, result.getStatus());
        // Takes the first variable of the model and expects it to be x, as the next two assertions
        // check.
        final Variable model = result.getVariables().get(0);
        assertEquals("x", model.getName());
        assertEquals(DataType.bitVector(8), model.getData().getType());
        final BigInteger value = new NodeValue(model.getData()).getInteger();
        // Any value from 201 to 255 with bit 0 set passes, for example 201 or 255, while 202 fails
        // on bit 0; intValue cannot overflow because an 8-bit value fits in an int.
        assertTrue(value.intValue() > 200 && value.testBit(0));
        // The value read back satisfies the guard.
        assertEquals(Nodes.TRUE, Transformer.substituteAllBindings(new NodeBinding(guard,
                Collections.singletonList(NodeBinding.bindVariable(x, new NodeValue(model.getData()))))));
    }
}
