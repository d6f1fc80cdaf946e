package ru.galrivex.retrascope.engine.hldd.printer.smv.utils;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.transformer.NodeTransformer;
import ru.galrivex.fortress.transformer.TransformerRule;

/**
 * Rewrites array operations into forms SMV accepts.
 */
public final class MapUtils {

    private MapUtils() {}

    /**
     * Reading an element of an updated array, select(store(a, j, v), i), becomes
     * ite(i = j, v, select(a, i)), so that only selects of array variables remain inside reads.
     */
    public static Node substituteMaps(final Node node) {
        final NodeTransformer transformer = new NodeTransformer();
        final TransformerRule rule = new TransformerRule() {
            @Override
            public boolean isApplicable(final Node node) {
                return ExprUtils.isOperation(node, StandardOperation.SELECT)
                        && ExprUtils.isOperation(((NodeOperation) node).getOperand(0), StandardOperation.STORE);
            }

            @Override
            public Node apply(final Node node) {
                final Node index = ((NodeOperation) node).getOperand(1);
                final NodeOperation store = (NodeOperation) ((NodeOperation) node).getOperand(0);
                // The inner select is rewritten again, so chained stores become nested ite terms.
                // For example, select(store(store(a,1,x),2,y),i) gives ite(i = 2, y, ite(i = 1, x,
                // select(a, i))).
                return Nodes.ite(Nodes.eq(index, store.getOperand(1)), store.getOperand(2),
                        substituteMaps(Nodes.select(store.getOperand(0), index)));
            }
        };
        transformer.addRule(StandardOperation.SELECT, rule);
        transformer.walk(node);
        // The walk is given a single root, so the first result is the rewritten node.
        return transformer.getResult().iterator().next();
    }
}
