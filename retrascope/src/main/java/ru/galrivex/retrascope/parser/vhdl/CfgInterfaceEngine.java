package ru.galrivex.retrascope.parser.vhdl;

import java.util.Map;

import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.result.cfginterface.CfgInterface;

/**
 * The port interface of a parsed design: each top module of the CFG model with its inputs and
 * outputs (whose descriptors carry the HDL type strings).
 */
public final class CfgInterfaceEngine extends Engine {
    public static final String ENGINE_ID = "hdl-interface";

    public CfgInterfaceEngine() {
        // This engine reads the CfgModel entity and produces a CfgInterface, registered under the
        // id above.
        super(ENGINE_ID, CfgModel.TYPE, CfgInterface.TYPE);
    }

    @Override
    public Entity start(final Map<EntityType, Entity> inputs) {
        final CfgInterface cfgInterface = new CfgInterface();
        // Every module of the model is added under its own name. A model with no modules gives an
        // empty interface.
        for (final Module module : getInputEntity(inputs, CfgModel.class, CfgModel.TYPE).getModules()) {
            cfgInterface.addModule(module.getName(), module);
        }
        return cfgInterface;
    }
}
