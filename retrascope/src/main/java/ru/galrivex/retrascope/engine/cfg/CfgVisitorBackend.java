package ru.galrivex.retrascope.engine.cfg;

import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.engine.basis.Backend;
import ru.galrivex.retrascope.model.cfg.CfgDfsWalker;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgVisitor;
import ru.galrivex.retrascope.model.basis.walker.WalkerMode;
import ru.galrivex.retrascope.util.Log;

/**
 * A named pass over a control-flow model: it walks the model with its visitor, which may rewrite
 * the model.
 */
public class CfgVisitorBackend implements Backend {

    private final String name;
    private final CfgVisitor visitor;
    private final WalkerMode mode;

    public CfgVisitorBackend(final String name, final CfgVisitor visitor, final WalkerMode mode) {
        this.name = name;
        this.visitor = visitor;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public CfgVisitor getVisitor() {
        return visitor;
    }

    /**
     * Walks the model (a {@link CfgModel}) with a {@link CfgDfsWalker} in the backend's mode.
     */
    @Override
    public void start(final Entity entity) {
        // A new walker is made on every call. A non-CfgModel entity fails with ClassCastException.
        new CfgDfsWalker(visitor, mode).start((CfgModel) entity);
    }

    /**
     * Prints the text when the tool runs in debug mode.
     */
    protected void debugWrite(final String text) {
        // Prints without a line break, and only in debug mode.
        if (Log.isDebug()) {
            System.out.print(text);
        }
    }
}
