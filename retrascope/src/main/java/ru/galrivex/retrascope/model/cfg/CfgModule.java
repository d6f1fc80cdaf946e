/*
 * Module of the control-flow model; deepCopy goes through a private copy constructor that passes
 * true to the base Module copy.
 */
package ru.galrivex.retrascope.model.cfg;

import ru.galrivex.retrascope.model.basis.Module;

/**
 * A module of the control-flow model.
 */
public class CfgModule extends Module {

    public CfgModule(final String name) {
        super(name);
    }

    private CfgModule(final CfgModule module) {
        super(module, true);
    }

    @Override
    public CfgModule deepCopy() {
        return new CfgModule(this);
    }
}
