/*
 * Simplifies the switches of each process in two ways. When a switch is entered, nested switches
 * reached through its false or default case on a condition over the same variable are folded into
 * it. If it can then merge with the following sibling switch, it is pushed on a stack. At process
 * end each stacked switch absorbs following sibling switches until the next one conflicts, meaning
 * two non-empty cases can hold at once as the solver decides. Conditions count as similar when
 * each is a bare variable or an EQ of one variable and one value, and they share exactly one
 * variable.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.util.CollectionUtils;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgStatementType;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.cfg.CfgUtils;
import ru.galrivex.retrascope.util.SolverUtils;

public class CfgSwitchSequenceBackend extends CfgEmptyVisitor {

    public static final String NAME = "switch_seq";

    /**
     * Created anew on each process begin and used as a stack, so at process end the switches found
     * last are merged first.
     */
    private Deque<CfgSwitchStatement> switches;

    @Override
    public void onProcessBegin(final ModuleProcess process) {
        switches = new LinkedList<>();
    }

    @Override
    public void onProcessEnd(final ModuleProcess process) {
        while (!switches.isEmpty()) {
            // Merging waits until the whole process has been walked, and pop drains the stack so
            // no switch is merged twice.
            processNextSwitches(switches.pop());
        }
    }

    @Override
    public void onSwitchBegin(final CfgSwitchStatement switchStmt) {
        processNestedSwitches(switchStmt);

        if (canBeCombinedWithNext(switchStmt)) {
            switches.push(switchStmt);
        }
    }

    private void processNextSwitches(final CfgSwitchStatement switchStmt) {
        // A switch absorbs as many consecutive compatible sibling switches as it can.
        while (canBeCombinedWithNext(switchStmt)) {
            combineWithNext(switchStmt);
        }
    }

    /**
     * Example: switch (x == 1) {true: A; false: empty} followed by switch (x == 2) {true: B;
     * false: empty} becomes switch (x) {1: A; default: empty; 2: B}. The next switch is rewritten
     * and only its non-empty cases are copied in, so its empty cases are dropped.
     */
    private void combineWithNext(final CfgSwitchStatement switchStmt) {
        final Statement parent = switchStmt.getParent();
        final int nextIndex = parent.indexOf(switchStmt) + 1;
        final Statement next = parent.getStatement(nextIndex);

        parent.remove(next);
        updateSwitch((CfgSwitchStatement) next);

        final Node switchCond = switchStmt.getCondition();
        // After the first merge the condition is already the bare variable, so later merges
        // rewrite only the absorbed switch.
        if (ExprUtils.isOperation(switchCond, StandardOperation.EQ)) {
            updateSwitch(switchStmt);
        }

        for (int i = 0; i < next.getStatementNum(); ++i) {
            final Statement caseStmt = next.getStatement(i);
            if (caseStmt.containStatements()) {
                switchStmt.add(caseStmt.deepCopy());
            }
        }
    }

    /**
     * Replaces the switch condition with its variable: non-empty cases get
     * the compared value, empty cases become default.
     *
     * @param switchStmt switch statement to update
     */
    private void updateSwitch(final CfgSwitchStatement switchStmt) {
        final Node cond = switchStmt.getCondition();

        final Node commonVarNode = getEqVar(cond);
        assert commonVarNode != null : "Can't get variable from: " + cond;

        // A condition that is already the bare variable needs no rewriting.
        if (commonVarNode.equals(cond)) {
            return;
        }

        // The first value operand of the EQ, e.g. 2 for (x == 2), becomes the value of every
        // non-empty case.
        final NodeValue caseValue = getAssignedValue(cond);
        switchStmt.setCondition(commonVarNode);

        for (int i = 0; i < switchStmt.getStatementNum(); ++i) {
            final CfgCaseStatement caseStmt = (CfgCaseStatement) switchStmt.getStatement(i);
            caseStmt.removeValues();
            if (caseStmt.containStatements()) {
                caseStmt.add(caseValue);
            } else {
                caseStmt.setDefault(true);
            }
        }
    }

    /**
     * Same neighbour test as in the ranged merge, but requiring similar conditions and no overlap
     * between non-empty cases.
     */
    private boolean canBeCombinedWithNext(final CfgSwitchStatement switchStmt) {
        final Statement parent = switchStmt.getParent();
        final int switchIndex = parent.indexOf(switchStmt);

        if (switchIndex == parent.getStatementNum() - 1) {
            return false;
        }

        final Statement next = parent.getStatement(switchIndex + 1);
        if (!next.isType(CfgStatementType.SWITCH)) {
            return false;
        }

        final Node switchCond = switchStmt.getCondition();
        final CfgSwitchStatement nextSwitch = (CfgSwitchStatement) next;
        final Node nextCond = nextSwitch.getCondition();

        return similar(switchCond, nextCond) && compatibleSwitches(switchStmt, nextSwitch);
    }

    private boolean compatibleSwitches(final CfgSwitchStatement one, final CfgSwitchStatement another) {
        // Checks every pair of cases: if the guards CfgUtils builds for them can hold together and
        // both cases contain statements, merging would let both run, so the switches are
        // incompatible. Empty cases never block a merge.
        for (int i = 0; i < one.getStatementNum(); ++i) {
            final CfgCaseStatement oneCase = (CfgCaseStatement) one.getStatement(i);
            final Node oneCaseCond = CfgUtils.getExpression(oneCase, one);

            for (int j = 0; j < another.getStatementNum(); ++j) {
                final CfgCaseStatement anotherCase = (CfgCaseStatement) another.getStatement(j);
                final Node anotherCaseCond = CfgUtils.getExpression(anotherCase, another);

                final Node compatBranches = Nodes.and(oneCaseCond, anotherCaseCond);
                if (SolverUtils.isSat(compatBranches) &&
                        oneCase.containStatements() && anotherCase.containStatements()) {
                    return false;
                }
            }
        }

        return true;
    }

    private void processNestedSwitches(final CfgSwitchStatement switchNode) {
        CfgSwitchStatement grandChild;
        // Each collapse moves new cases into the switch, so the search is repeated until no case
        // qualifies.
        while ((grandChild = getCompatibleGrand(switchNode)) != null) {
            collapseSwitchSubTree(switchNode, grandChild);
        }
    }

    private void collapseSwitchSubTree(final CfgSwitchStatement parent,
                                       final CfgSwitchStatement grand) {
        // Example: switch (x == 1) {true: A; false: switch (x == 2) {true: B; false: C}} becomes
        // switch (x) {1: A; 2: B; default: C}. The case holding the inner switch is removed, and
        // the parent's condition becomes the shared variable.
        final CfgCaseStatement child = (CfgCaseStatement) grand.getParent();
        parent.remove(child);
        child.remove(grand);

        final Node switchCond = parent.getCondition();
        final Node grandCond = grand.getCondition();

        final NodeVariable commonUsed = getCommonUsedVariable(switchCond, grandCond);

        if (!switchCond.equals(commonUsed)) {
            parent.setCondition(commonUsed);
        }

        final NodeValue switchValue = getAssignedValue(switchCond);
        final NodeValue grandValue = getAssignedValue(grandCond);

        if (switchValue != null) {
            // The first remaining case, the outer TRUE branch in the example, gets the outer
            // compared value as its only value and stops being a default.
            final CfgCaseStatement restChild = (CfgCaseStatement) parent.getStatement(0);

            if (restChild.isDefault()) {
                restChild.setDefault(false);
            }

            restChild.removeValues();
            restChild.add(switchValue);
        }

        // Cases are collected first and moved in a second loop, so the inner switch is not changed
        // while it is being indexed.
        final List<Statement> moved = new LinkedList<>();
        for (int i = 0; i < grand.getStatementNum(); ++i) {
            final CfgCaseStatement toBeMoved = (CfgCaseStatement) grand.getStatement(i);

            final Set<NodeValue> caseValues = new LinkedHashSet<>(toBeMoved.getValues());
            toBeMoved.removeValues();

            // The TRUE case of the inner boolean switch becomes a case on the compared value;
            // every other case becomes the default. An inner switch on the variable itself
            // compares with no value, and its cases keep their own.
            if (grandValue == null) {
                caseValues.forEach(toBeMoved::add);
            } else if (caseValues.contains(Nodes.TRUE)) {
                toBeMoved.add(grandValue);
            } else {
                toBeMoved.setDefault(true);
            }
            moved.add(toBeMoved);
        }

        for (final Statement toBeMoved : moved) {
            grand.remove(toBeMoved);
            parent.add(toBeMoved);
        }
    }

    /**
     * Gives the first value operand of an operation, the node itself when it is a value, and null
     * otherwise, e.g. 2 for (x == 2) and null for a bare variable x.
     */
    private static NodeValue getAssignedValue(final Node node) {
        switch (node.getKind()) {
            case OPERATION: {
                final NodeOperation operation = (NodeOperation) node;
                for (int i = 0; i < operation.getOperandCount(); ++i) {
                    final Node operand = operation.getOperand(i);
                    if (operand.getKind() == Node.Kind.VALUE) {
                        return (NodeValue) operand;
                    }
                }
                return null;
            }

            case VALUE: {
                return (NodeValue) node;
            }

            default: return null;
        }
    }

    /**
     * Returns the inner switch of the first case that qualifies, or null if none does.
     */
    private CfgSwitchStatement getCompatibleGrand(final CfgSwitchStatement switchStmt) {
        for (int i = 0; i < switchStmt.getStatementNum(); ++i) {
            final CfgCaseStatement caseChild = (CfgCaseStatement) switchStmt.getStatement(i);
            if (compatGrand(switchStmt, caseChild)) {
                return (CfgSwitchStatement) caseChild.getStatement(0);
            }
        }

        return null;
    }

    private boolean compatGrand(final CfgSwitchStatement parent, final CfgCaseStatement child) {
        final Node parentCond = parent.getCondition();

        // A case qualifies only when the parent condition is a variable or a one-variable boolean,
        // the case is the false branch, and the case holds nothing but one switch.
        if (varOrBool(parentCond) && falseCase(parent, child) && hasOneSwitchChild(child)) {
            final CfgSwitchStatement grandChild = (CfgSwitchStatement) child.getStatement(0);
            final Node grandCond = grandChild.getCondition();
            return similar(parentCond, grandCond) && allReachablePaths(parent, child, grandChild);
        }

        return false;
    }

    private static boolean allReachablePaths(final CfgSwitchStatement parent,
                                             final CfgCaseStatement child,
                                             final CfgSwitchStatement grandChild) {
        // Refuses the collapse when some inner case's guard cannot hold together with the guard of
        // the outer case that contains it.
        final Node caseExpression = CfgUtils.getExpression(child, parent);

        for (int i = 0; i < grandChild.getStatementNum(); ++i) {
            final CfgCaseStatement grandCase = (CfgCaseStatement) grandChild.getStatement(i);

            final Node grandExpression = CfgUtils.getExpression(grandCase, grandChild);
            if (!SolverUtils.isSat(Nodes.and(caseExpression, grandExpression))) {
                return false;
            }
        }

        return true;
    }

    private static boolean varOrBool(final Node node) {
        // True for a bare variable, or for a boolean-typed expression over exactly one variable
        // such as (x == 3).
        final Collection<NodeVariable> variables = ExprUtils.getVariables(node);
        return ExprUtils.isKind(Node.Kind.VARIABLE, node) ||
                node.isType(DataType.BOOLEAN) && variables.size() == 1;
    }

    private static boolean hasOneSwitchChild(final CfgCaseStatement stmt) {
        return stmt.getStatementNum() == 1 && stmt.getStatement(0).isType(CfgStatementType.SWITCH);
    }

    private static boolean falseCase(final CfgSwitchStatement parent, final CfgCaseStatement child) {
        final Set<NodeValue> values = child.getValues();
        // Either a default case with no sibling listing FALSE, so that the default stands for
        // false, or a case whose only value is FALSE.
        return child.isDefault() && !hasFalseChildBeside(parent, child) ||
               values.size() == 1 && values.iterator().next().equals(Nodes.FALSE);
    }

    private static boolean hasFalseChildBeside(final CfgSwitchStatement parent, final CfgCaseStatement child) {
        for (int i = 0; i < parent.getStatementNum(); ++i) {
            final CfgCaseStatement caseStmt = (CfgCaseStatement) parent.getStatement(i);
            final Set<NodeValue> values = caseStmt.getValues();
            if (!caseStmt.equals(child) && !values.isEmpty() && values.contains(Nodes.FALSE)) {
                return true;
            }
        }

        return false;
    }

    private Node getEqVar(final Node node) {
        // A non-EQ operation is returned as it is; for an EQ the first operand that is not a value
        // is returned, e.g. x for (x == 0); a variable returns itself and anything else gives
        // null.
        if (ExprUtils.isKind(Node.Kind.OPERATION, node)) {
            final NodeOperation operation = (NodeOperation) node;
            if (!ExprUtils.isOperation(operation, StandardOperation.EQ)) {
                return operation;
            }

            for (int i = 0; i < operation.getOperandCount(); ++i) {
                final Node operand = operation.getOperand(i);
                // trying var from expression like (EQ, (x, 0))
                if (!ExprUtils.isKind(Node.Kind.VALUE, operand)) {
                    return operand;
                }
            }
        } else if (node.getKind() == Node.Kind.VARIABLE) {
            return node;
        }

        return null;
    }

    private static boolean oneVarNode(final Node node) {
        // Accepts an EQ with exactly one variable operand, one value operand and no nested
        // operation, e.g. (x == 3) but not (x == y) or ((x + 1) == 3); any other node must be a
        // bare variable.
        if (ExprUtils.isOperation(node, StandardOperation.EQ)) {
            int varNum = 0;
            int valNum = 0;
            int opNum = 0;

            for (int i = 0; i < ((NodeOperation) node).getOperandCount(); ++i) {
                final Node operand = ((NodeOperation) node).getOperand(i);
                switch (operand.getKind()) {
                    case OPERATION: opNum++; break;
                    case VALUE: valNum++; break;
                    case VARIABLE: varNum++; break;
                    default: break;
                }
            }

            return varNum == 1 && valNum == 1 && opNum == 0;
        }

        return ExprUtils.isKind(Node.Kind.VARIABLE, node);
    }

    private boolean similar(final Node first, final Node second) {
        // E.g. (x == 1) and (x == 2) are similar, while (x == 1) and (y == 2) are not.
        return oneVarNode(second) &&
               oneVarNode(first) && getCommonUsedVariable(first, second) != null;
   }

    private NodeVariable getCommonUsedVariable(final Node switchCond, final Node grandCond) {
        final Set<NodeVariable> switchVars = new LinkedHashSet<>(ExprUtils.getVariables(switchCond));
        final Set<NodeVariable> grandVars = new LinkedHashSet<>(ExprUtils.getVariables(grandCond));

        final Set<NodeVariable> commonVars = CollectionUtils.intersectSets(switchVars, grandVars);
        // Null when the conditions share no variable or more than one.
        return commonVars.size() == 1 ? commonVars.iterator().next() : null;
    }
}
