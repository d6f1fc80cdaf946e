package ru.galrivex.retrascope.result.property;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;

/**
 * Properties to check on a model, per module name.
 */
public class PropertyEntity extends Entity {
    public static final EntityType TYPE = EntityType.get("property");

    /**
     * Keeps insertion order; a repeated module name replaces its entry in place.
     */
    private final Map<String, ModuleProperty> containerMap = new LinkedHashMap<>();

    public PropertyEntity() {
        super(TYPE);
    }

    /**
     * @return the live map from module name to its properties.
     */
    public Map<String, ModuleProperty> getContainerMap() {
        return containerMap;
    }
}
