/*
 * Walks the control flow graph depth first: after a node's Begin callback each successor is
 * visited recursively and completely before the next one, so goToNextStatement has nothing left to
 * do. In DFS_NO_RPT mode a statement id is visited at most once per walker; in DFS mode a
 * statement is visited every time it is reached.
 */
package ru.galrivex.retrascope.model.cfg.walker;

import java.util.Collection;

import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.model.cfg.CfgStatement;
import ru.galrivex.retrascope.model.cfg.CfgUtils;
import ru.galrivex.retrascope.model.cfg.CfgVisitor;

final class CfgDfsWalker extends CfgWalker {

    //------ Constructors

    public CfgDfsWalker(CfgVisitor visitor, CfgWalkerMode mode) {
        super(visitor, mode);
        // Only the two depth-first modes are accepted; BFS belongs to the breadth-first walker.
        InvariantChecks.checkTrue(mode == CfgWalkerMode.DFS || mode == CfgWalkerMode.DFS_NO_RPT);
    }

    //------ Walker methods

    @Override
    public void goToNextStatement() {
        // Nothing to do: successors are visited recursively by processChildren().
    }

    @Override
    public void processChildren(CfgStatement statement) {
        visitChildren(statement);
    }

    private void visitChildren(CfgStatement node) {
        // Visit children one by one
        final Collection<CfgStatement> successors = CfgUtils.getSuccessors(node);
        for (final CfgStatement statement : successors) {

            // Marking the id before visiting means a path that leads back to this statement sees
            // it as visited and stops there.
            if (getMode().equals(CfgWalkerMode.DFS_NO_RPT)) {
                // Visit the statement if we've never done it before
                // (cycle prevention)
                if (getVisited().isEmpty() || !getVisited().contains(statement.getId())) {
                    addVisited(statement.getId());
                    visitNode(statement);
                    // ABORT ends the loop, leaving the remaining successors unvisited.
                    if (isStatus(CfgVisitor.Status.ABORT)) {
                        return;
                    }
                }
            } else {
                visitNode(statement);
                if (isStatus(CfgVisitor.Status.ABORT)) {
                    return;
                }
            }

        }
    }

}
