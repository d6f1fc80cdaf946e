package ru.galrivex.retrascope.model.cfg.walker;

import java.util.LinkedList;
import java.util.Queue;

import ru.galrivex.retrascope.model.cfg.CfgStatement;
import ru.galrivex.retrascope.model.cfg.CfgVisitor;

final class CfgBfsWalker extends CfgWalker {

    /**
     * Pending children are stored first in, first out, which gives breadth-first order.
     */
    private final Queue<CfgStatement> bfsStatements = new LinkedList<CfgStatement>();

    //------ Constructor

    public CfgBfsWalker(CfgVisitor visitor) {
        super(visitor, CfgWalkerMode.BFS);
    }

    //------ Walker methods

    @Override
    public void processChildren(CfgStatement statement) {

        // Add children of the current node to the queue
        for (int i = 0; i < statement.getStatementNum(); i++) {
            final CfgStatement child = statement.getStatement(i);
            final String childId = child.getId();

            // Children whose id is already marked visited are not queued again.
            if (getVisited().contains(childId)) {
                continue; // The branch has been visited
            }

            bfsStatements.add(child);
        }

    }

    @Override
    public void goToNextStatement() {
        // This runs at the end of every visitNode and in every process, so the queue is drained
        // by nested visitNode calls.
        final CfgStatement next = bfsStatements.poll();
        // An empty queue ends the chain.
        if (next == null) {
            return;
        }
        final String nextId = next.getId();
        visitNode(next);
        // The id is marked only after the node and its nested visits have finished.
        addVisited(nextId);
    }

}
