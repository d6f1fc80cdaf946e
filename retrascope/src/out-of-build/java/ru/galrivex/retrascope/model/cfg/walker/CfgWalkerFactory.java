/*
 * Creates the walker for a mode: DFS and DFS_NO_RPT both get a depth-first walker that keeps the
 * mode to decide on revisits, and BFS gets a breadth-first walker. After the null checks, any
 * other value throws.
 */
package ru.galrivex.retrascope.model.cfg.walker;

import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.exception.RetrascopeRuntimeException;
import ru.galrivex.retrascope.model.cfg.CfgVisitor;
import ru.galrivex.retrascope.util.LogMessage;

public final class CfgWalkerFactory {

    private CfgWalkerFactory() {}

    public static CfgWalker newWalker(CfgVisitor visitor, CfgWalkerMode mode) {
        InvariantChecks.checkNotNull(visitor);
        InvariantChecks.checkNotNull(mode);

        switch (mode) {
            case DFS:
            case DFS_NO_RPT:
                return new CfgDfsWalker(visitor, mode);
            case BFS:
                return new CfgBfsWalker(visitor);
            default:
                throw RetrascopeRuntimeException.makeException(LogMessage.UNSUPPORTED_TYPE, mode);
        }
    }

}
