package ru.galrivex.retrascope.model.basis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.cfg.CfgAtomicStatement;
import ru.galrivex.retrascope.model.cfg.CfgStatementType;

public final class StatementUtils {

    private StatementUtils() {
    }

    /**
     * The statements control can go to right after this one: every case of a switch; the first
     * statement of a process, case or loop body; else the statement that follows, leaving any
     * finished case and loop. A process ends a path, so its last statement has no successor.
     */
    public static Collection<Statement> getSuccessors(final Statement statement) {
        final List<Statement> successors = new ArrayList<>();
        // Every case is a successor, so a switch with no cases has none.
        if (statement.isType(CfgStatementType.SWITCH)) {
            for (int i = 0; i < statement.getStatementNum(); i++) {
                successors.add(statement.getStatement(i));
            }
        } else if (statement.containStatements() && !(statement instanceof CfgAtomicStatement)
                && !(statement instanceof Module)) {
            successors.add(statement.getStatement(0));
        } else {
            final Statement next = getNext(statement);
            if (next != null) {
                successors.add(next);
            }
        }
        return successors;
    }

    private static Statement getNext(final Statement statement) {
        final Statement parent = statement.getParent();
        // Processes and modules end a path, and so does a statement with no parent.
        if (parent == null || statement instanceof ModuleProcess || statement instanceof Module) {
            return null;
        }
        // Cases under a switch are alternatives, so leaving one skips its siblings and continues
        // after the switch.
        if (!parent.isType(CfgStatementType.SWITCH)) {
            final int index = parent.indexOf(statement);
            // The index is -1 when the parent does not list this statement; the climb then
            // continues from the parent.
            if (index >= 0 && index + 1 < parent.getStatementNum()) {
                return parent.getStatement(index + 1);
            }
        }
        // The last child continues with whatever follows its parent, climbing as far as needed.
        return getNext(parent);
    }

    /**
     * @return whether a path ends at the statement (it has no successor).
     */
    public static boolean isLast(final Statement statement) {
        return getSuccessors(statement).isEmpty();
    }

    /**
     * @return the children of the statement, in order.
     */
    public static Collection<Statement> getTopStatements(final Statement statement) {
        final List<Statement> statements = new ArrayList<>();
        for (int i = 0; i < statement.getStatementNum(); i++) {
            statements.add(statement.getStatement(i));
        }
        return statements;
    }

    public static Statement getTopParent(final Statement statement) {
        Statement top = statement;
        // Returns the statement itself when it has no parent.
        while (top.getParent() != null) {
            top = top.getParent();
        }
        return top;
    }

    /**
     * @return the nearest statement that declares a variable of the name: the statement itself or
     * an enclosing one, else one inside it; null if there is none.
     */
    public static DecStatement getVariableContainer(final Statement statement, final String name) {
        return getVariableContainer(statement, c -> c.declares(name));
    }

    public static DecStatement getVariableContainer(final Statement statement, final NodeVariable variable) {
        return getVariableContainer(statement, c -> c.declares(variable));
    }

    private static DecStatement getVariableContainer(final Statement statement, final Predicate<DecStatement> declares) {
        // Enclosing statements are searched first, nearest first. Only then is the subtree
        // searched.
        for (Statement current = statement; current != null; current = current.getParent()) {
            if (current instanceof DecStatement && declares.test((DecStatement) current)) {
                return (DecStatement) current;
            }
        }
        return findInside(statement, declares);
    }

    private static DecStatement findInside(final Statement statement, final Predicate<DecStatement> declares) {
        // Pre-order: a child is tested before its descendants, and earlier children before later
        // ones.
        for (int i = 0; i < statement.getStatementNum(); i++) {
            final Statement child = statement.getStatement(i);
            if (child instanceof DecStatement && declares.test((DecStatement) child)) {
                return (DecStatement) child;
            }
            final DecStatement inside = findInside(child, declares);
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }
}
