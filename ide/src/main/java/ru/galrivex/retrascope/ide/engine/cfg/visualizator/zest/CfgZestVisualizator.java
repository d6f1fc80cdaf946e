/*
 * Sets up a CFG engine that walks a CfgModel with one depth-first walker in DFS_NO_RPT mode around
 * a CfgZestVisitor. Its declared output type is cfg-zest. initialize reports progress 10 and hands
 * this engine to the visitor from getInitVisitor, which the cast requires to be a CfgZestVisitor.
 */
package ru.galrivex.retrascope.ide.engine.cfg.visualizator.zest;

import java.util.Map;

import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.cfg.CfgEngine;
import ru.galrivex.retrascope.model.basis.walker.WalkerMode;
import ru.galrivex.retrascope.model.cfg.CfgDfsWalker;
import ru.galrivex.retrascope.model.cfg.CfgModel;

public class CfgZestVisualizator extends CfgEngine {
    public final static String ENGINE_ID = "cfg-zest-visualizator";
    public final static EntityType OUTPUT_TYPE = EntityType.get("cfg-zest");
    
    public CfgZestVisualizator() {
        super(ENGINE_ID,
            CfgModel.TYPE,
            OUTPUT_TYPE,
            new CfgDfsWalker[] {
                    new CfgDfsWalker(new CfgZestVisitor(), WalkerMode.DFS_NO_RPT) });
    }
    
    @Override
    public void initialize(Map<EntityType, Entity> inputs) {
        setProgress(10);
        ((CfgZestVisitor)getInitVisitor()).setEngine(this);
    }
    
    @Override
    public Entity getOutput() {
        // The returned entity carries only the output type id, so no model data comes back through
        // it.
        return new ru.galrivex.retrascope.basis.Void(OUTPUT_TYPE.getId());
    }
}
