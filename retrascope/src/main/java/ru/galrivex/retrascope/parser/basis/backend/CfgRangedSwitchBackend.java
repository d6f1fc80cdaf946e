/*
 * Merges a switch with the switch right after it when both switch on three-operand bvextract
 * slices of the same expression whose bit ranges border each other. The result is one switch over
 * the wider slice. canCombineWithNext tests the pair and caches the next switch, both conditions
 * and both ranges in fields. combineWithNext reads those fields, so it must run only straight
 * after a true result. The merged switch has one case for every pair of original cases, with the
 * case values bit-concatenated. Pairs where either switch has a default case are left as they are.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import ru.galrivex.castle.ast.IntegerRange;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.transformer.Reducer;
import ru.galrivex.fortress.transformer.TypeConversion;
import ru.galrivex.retrascope.Retrascope;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.StatementUtils;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgStatementType;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.util.LogMessage;
import ru.galrivex.retrascope.util.TransformerUtils;

public final class CfgRangedSwitchBackend extends CfgEmptyVisitor {

    public static final String NAME = "ranged_switch";

    /**
     * Set by canCombineWithNext together with the condition and range fields below, and read by
     * combineWithNext; after a merge they are stale until the next check.
     */
    private CfgSwitchStatement next;
    //first condition node
    private NodeOperation cond;
    //second condition node
    private NodeOperation nextCond;

    /**
     * Bit range of cond, low bound first, e.g. [2, 3] for (bvextract 3 2 x); nextRange is the same
     * for nextCond.
     */
    private IntegerRange range;
    private IntegerRange nextRange;

    @Override
    public void onSwitchBegin(final CfgSwitchStatement stmt) {
        // Repeats because the merged switch covers a wider range, and its new next sibling may
        // border that range too.
        while (canCombineWithNext(stmt)) {
            combineWithNext(stmt);
        }
    }

    private boolean canCombineWithNext(final CfgSwitchStatement switchStmt) {
        final Statement parent = switchStmt.getParent();
        final int switchIndex = parent.indexOf(switchStmt);

        // The last statement of its parent has no sibling to merge with.
        if (switchIndex == parent.getStatementNum() - 1) {
            return false;
        }

        final Statement next = parent.getStatement(switchIndex + 1);
        if (!next.isType(CfgStatementType.SWITCH)) {
            return false;
        }

        this.next = (CfgSwitchStatement) next;
        final Node currentCond = switchStmt.getCondition();
        final Node nextCond = this.next.getCondition();

        //expression format (bvextract .. .. var) expected
        if (!ExprUtils.isKind(Node.Kind.OPERATION, currentCond, nextCond)) {
            return false;
        }

        cond = (NodeOperation) currentCond;
        this.nextCond = (NodeOperation) nextCond;

        // sameRanged also fills range and nextRange, which combineWithNext compares.
        return sameRanged() && noDefaultCases(switchStmt, this.next);
    }

    /**
     * Returns false as soon as any case of any given switch is a default; every child of a switch
     * is cast to CfgCaseStatement here.
     */
    private boolean noDefaultCases(final CfgSwitchStatement... stmts) {
        for (final CfgSwitchStatement switchStmt : stmts) {
            for (int i = 0; i < switchStmt.getStatementNum(); ++i) {
                final CfgCaseStatement caseStmt = (CfgCaseStatement) switchStmt.getStatement(i);
                if (caseStmt.isDefault()) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean sameRanged() {
        // Operand 2 is the sliced expression; both slices must cut an equal expression before
        // their bounds are read.
        if (!bvExtract(cond, nextCond) || !cond.getOperand(2).equals(nextCond.getOperand(2))) {
            return false;
        }

        range = getRange(cond);
        nextRange = getRange(nextCond);

        return range.border(nextRange);
    }

    /**
     * Operand 0 is the high bit and operand 1 the low bit; both are coerced to integers and the
     * range is built low first, so (bvextract 3 2 x) yields [2, 3]. The casts expect both bounds
     * to be constant values.
     */
    private IntegerRange getRange(final NodeOperation operation) {
        final NodeValue high = (NodeValue) operation.getOperand(0);
        final NodeValue low = (NodeValue) operation.getOperand(1);
        final NodeValue minIntNode = (NodeValue) TypeConversion.coerce(low, DataType.INTEGER);
        final NodeValue maxIntNode = (NodeValue) TypeConversion.coerce(high, DataType.INTEGER);

        return new IntegerRange(minIntNode.getInteger(), maxIntNode.getInteger());
    }

    /**
     * Every node must be a bvextract with exactly three operands (high, low, expression); an empty
     * argument list returns true.
     */
    private static boolean bvExtract(final Node... nodes) {
        for (final Node node : nodes) {
           // A one-bit extract (bit, x) has no range operands.
           if (!ExprUtils.isOperation(node, StandardOperation.BVEXTRACT)
                   || ((NodeOperation) node).getOperandCount() != 3) {
               return false;
           }
        }
        return true;
    }

    private void combineWithNext(final CfgSwitchStatement current) {
        final Statement parent = current.getParent();
        // In the positive branch next is passed as the low part to both uniteCases and glue, and
        // in the negative branch current is; equal ranges cannot be merged and raise an exception
        // carrying the printed condition.
        final int compareRanges = range.compareTo(nextRange);

        final Collection<Statement> cases;
        if (compareRanges > 0) {
            //next 3 : current 2   1 : 0
            cases = uniteCases(next, current, true);
        } else if (compareRanges < 0) {
            //next 1 : 0   3 : current 2
            cases = uniteCases(current, next, false);
        } else {
            throw new RetrascopeException(LogMessage.WRONG_ARG, Retrascope.getConfiguration().getStylePrinter().toString(cond));
        }

        // next leaves the parent while current keeps its place with the wider condition and the
        // combined cases, so the loop in onSwitchBegin next sees the statement that followed next.
        parent.remove(next);
        current.setCondition(compareRanges > 0 ? glue(nextCond, cond) : glue(cond, nextCond));
        current.removeAllStatements();
        current.addAll(cases);
    }

    /**
     * Takes the low slice's expression and low bound and the high slice's high bound, e.g. low
     * (bvextract 1 0 x) and high (bvextract 3 2 x) give (bvextract 3 0 x).
     */
    private Node glue(final NodeOperation low, final NodeOperation high) {
        final Node expr = low.getOperand(2);
        final Node min = TransformerUtils.toInt(low.getOperand(1));
        final Node max = TransformerUtils.toInt(high.getOperand(0));
        return Nodes.bvextract(max, min, expr);
    }

    /**
     * Builds the cross product of cases: m top cases and n bottom cases give m times n merged
     * cases, each with both event lists and with the top case's values as the low part. reverted
     * puts the bottom statements first, so at both call sites current's statements come before
     * next's.
     */
    private Collection<Statement> uniteCases(final CfgSwitchStatement top,
                                             final CfgSwitchStatement bottom,
                                             final boolean reverted) {
        final Collection<Statement> union = new LinkedList<>();

        for (int i = 0; i < top.getStatementNum(); ++i) {
            final CfgCaseStatement topCase = (CfgCaseStatement) top.getStatement(i);

            for (int j = 0; j < bottom.getStatementNum(); ++j) {
                final CfgCaseStatement bottomCase = (CfgCaseStatement) bottom.getStatement(j);

                final EventList unionList = new EventList();
                unionList.addEvents(topCase.getEventList());
                unionList.addEvents(bottomCase.getEventList());
                final Collection<NodeValue> composedValues = composeValues(topCase.getValues(), bottomCase.getValues());
                final CfgCaseStatement unionCase = unionList.isEmpty() ?
                        new CfgCaseStatement(composedValues) : new CfgCaseStatement(unionList, composedValues);

                final Collection<Statement> topStatements = copyTopStatements(topCase);
                final Collection<Statement> bottomStatements = copyTopStatements(bottomCase);

                if (reverted) {
                    unionCase.addAll(bottomStatements);
                    unionCase.addAll(topStatements);
                } else {
                    unionCase.addAll(topStatements);
                    unionCase.addAll(bottomStatements);
                }

                union.add(unionCase);
            }
        }
        return union;
    }

    /**
     * One original case feeds several merged cases, so its top-level statements are deep-copied
     * for each of them instead of being shared; the LinkedHashSet keeps their order.
     */
    private Collection<Statement> copyTopStatements(final Statement stmt) {
        final Collection<Statement> topStatements = StatementUtils.getTopStatements(stmt);
        final Collection<Statement> copies = new LinkedHashSet<>();
        for (final Statement topStmt : topStatements) {
            copies.add(topStmt.deepCopy());
        }
        return copies;
    }

    /**
     * Every low part is paired with every high part and the bvconcat is reduced, e.g. low 2'b01
     * and high 2'b10 give 4'b1001. The cast expects the reduction of two constants to give a
     * value.
     */
    private Collection<NodeValue> composeValues(final Collection<NodeValue> lowParts,
                                                final Collection<NodeValue> highParts) {

        final Collection<NodeValue> composed = new LinkedList<>();

        for (final Node lowPart : lowParts) {
            for (final Node highPart : highParts) {
                // The bottom switch's values are always the high part (both call sites).
                final Node concat = Nodes.bvconcat(highPart, lowPart);
                composed.add((NodeValue) Reducer.reduce(concat));
            }
        }

        return composed;
    }
}
