/*
 * An EFSM engine built around one EfsmZestVisitor that returns only a Void entity of type
 * efsm-zest. initialize reports progress 10 and links the visitor back to this engine, which lets
 * the visitor report 20 and 95 later.
 */
package ru.galrivex.retrascope.ide.engine.efsm.visualizator.zest;

import java.util.Map;

import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.efsm.EfsmEngine;

public class EfsmZestVisualizator extends EfsmEngine {    
    public EfsmZestVisualizator() {
        super("efsm-zest-visualizator", new EfsmZestVisitor(), EntityType.get("efsm-zest"));
    }
    
    @Override
    public Entity getOutput() {
        return new ru.galrivex.retrascope.basis.Void("efsm-zest");
    }
    
    @Override
    public void initialize(final Map<EntityType, Entity> inputs) {
        setProgress(10);
        ((EfsmZestVisitor) visitor).setEngine(this);
    }
}
