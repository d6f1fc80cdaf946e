package ru.galrivex.retrascope.engine.cfg.transformer.gadd;

import ru.galrivex.retrascope.model.basis.Statement;

/**
 * A point of a statement list: the statements of the list from the index on, then the rest of
 * the enclosing lists (the next point); null is the end of the process body.
 */
public final class StatementPoint {
    private final Statement list;
    private final int index;
    private final StatementPoint next;

    public StatementPoint(final Statement list, final int index, final StatementPoint next) {
        this.list = list;
        this.index = index;
        this.next = next;
    }

    /**
     * @return whether no statement of the list is left.
     */
    public boolean isAtEnd() {
        return index >= list.getStatementNum();
    }

    /**
     * @return the statement at the point.
     */
    public Statement getStatement() {
        return list.getStatement(index);
    }

    /**
     * @return the point after the statement.
     */
    public StatementPoint after() {
        // The new point shares the list and the next point with this one, so advancing never
        // touches the enclosing lists. The index may reach the list size, which isAtEnd then
        // reports.
        return new StatementPoint(list, index + 1, next);
    }

    /**
     * @return the point in the enclosing list, where the code goes on after this list.
     */
    public StatementPoint getNext() {
        return next;
    }
}
