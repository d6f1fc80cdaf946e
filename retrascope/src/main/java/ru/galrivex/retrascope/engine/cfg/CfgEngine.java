package ru.galrivex.retrascope.engine.cfg;

import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.basis.ModelWalkerEngine;
import ru.galrivex.retrascope.model.basis.walker.ModelVisitor;
import ru.galrivex.retrascope.model.cfg.CfgDfsWalker;

/**
 * An engine that walks its input control-flow model with its walkers and then makes its output.
 */
public abstract class CfgEngine extends ModelWalkerEngine {

    private final CfgDfsWalker initWalker;

    protected CfgEngine(final String id, final EntityType inType, final EntityType outType,
            final CfgDfsWalker... walkers) {
        super(id, inType, outType, walkers);
        // Fails with ArrayIndexOutOfBoundsException when no walker is given. Later setWalkers
        // calls do not change this walker.
        this.initWalker = walkers[0];
    }

    /**
     * @return the visitor of the first walker.
     */
    public ModelVisitor getInitVisitor() {
        return initWalker.getVisitor();
    }
}
