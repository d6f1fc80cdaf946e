package ru.galrivex.retrascope.result.cfginterface;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.DeclarationContainer;

/**
 * The external interface of the parsed design: the name of each top module mapped to its ports,
 * in the order of the modules (the order of the tests of a test model).
 */
public class CfgInterface extends Entity {
    public static final EntityType TYPE = EntityType.get("cfg-interface");

    /**
     * Insertion order is the module order.
     */
    private final Map<String, DeclarationContainer> mapping = new LinkedHashMap<>();

    public CfgInterface() {
        super(TYPE);
    }

    /**
     * A repeated module name replaces its ports but keeps its first position.
     */
    public void addModule(final String moduleName, final DeclarationContainer ports) {
        mapping.put(moduleName, ports);
    }

    /**
     * The live map, not a copy.
     */
    public Map<String, DeclarationContainer> getMapping() {
        return mapping;
    }
}
