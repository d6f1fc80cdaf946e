// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.expression;

import java.util.ArrayList;
import java.util.Collection;

public final class Nodes {
    public static final NodeValue TRUE = NodeValue.newBoolean(true);
    public static final NodeValue FALSE = NodeValue.newBoolean(false);

    private Nodes() {}

    private static NodeOperation op(StandardOperation id, Collection<? extends Node> operands) {
        return new NodeOperation(id, new ArrayList<Node>(operands));
    }

    public static NodeOperation and(Node... operands) {
        return new NodeOperation(StandardOperation.AND, operands);
    }

    public static NodeOperation and(Collection<? extends Node> operands) {
        return op(StandardOperation.AND, operands);
    }

    public static NodeOperation or(Node... operands) {
        return new NodeOperation(StandardOperation.OR, operands);
    }

    public static NodeOperation or(Collection<? extends Node> operands) {
        return op(StandardOperation.OR, operands);
    }

    public static NodeOperation not(Node operand) {
        return new NodeOperation(StandardOperation.NOT, operand);
    }

    public static NodeOperation eq(Node left, Node right) {
        return new NodeOperation(StandardOperation.EQ, left, right);
    }

    public static NodeOperation noteq(Node left, Node right) {
        return new NodeOperation(StandardOperation.NOTEQ, left, right);
    }

    public static NodeOperation greater(Node left, Node right) {
        return new NodeOperation(StandardOperation.GREATER, left, right);
    }

    public static NodeOperation add(Node... operands) {
        return new NodeOperation(StandardOperation.ADD, operands);
    }

    public static NodeOperation add(Collection<? extends Node> operands) {
        return op(StandardOperation.ADD, operands);
    }

    public static NodeOperation mul(Collection<? extends Node> operands) {
        return op(StandardOperation.MUL, operands);
    }

    public static NodeOperation mod(Node left, Node right) {
        return new NodeOperation(StandardOperation.MOD, left, right);
    }

    public static NodeOperation ite(Node condition, Node then, Node otherwise) {
        return new NodeOperation(StandardOperation.ITE, condition, then, otherwise);
    }

    public static NodeOperation select(Node array, Node index) {
        return new NodeOperation(StandardOperation.SELECT, array, index);
    }

    /** Bits high..low of source. */
    public static NodeOperation bvextract(Node high, Node low, Node source) {
        return new NodeOperation(StandardOperation.BVEXTRACT, high, low, source);
    }

    public static NodeOperation bvextract(int bit, Node source) {
        return new NodeOperation(StandardOperation.BVEXTRACT, NodeValue.newInteger(bit), source);
    }

    /** Concatenation, most significant part first. */
    public static NodeOperation bvconcat(Node... operands) {
        return new NodeOperation(StandardOperation.BVCONCAT, operands);
    }

    public static NodeOperation bvzeroext(int count, Node source) {
        return new NodeOperation(StandardOperation.BVZEROEXT, NodeValue.newInteger(count), source);
    }

    public static NodeOperation bvashl(Node source, Node shift) {
        return new NodeOperation(StandardOperation.BVASHL, source, shift);
    }

    public static NodeOperation bvnot(Node operand) {
        return new NodeOperation(StandardOperation.BVNOT, operand);
    }

    public static NodeOperation bool2bv(Node operand) {
        return new NodeOperation(StandardOperation.BOOL2BV, operand);
    }
}
