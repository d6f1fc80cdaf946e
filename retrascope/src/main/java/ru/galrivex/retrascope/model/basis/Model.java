package ru.galrivex.retrascope.model.basis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;

/**
 * The root of a model: its top-level modules.
 */
public abstract class Model extends Entity {

    /**
     * Keeps the order of addition. getModules returns a copy, so only addModule changes this list.
     */
    private final List<Module> modules = new ArrayList<>();

    protected Model(final EntityType type) {
        super(type);
    }

    /**
     * @return a new list of the top-level modules, in order.
     */
    public Collection<Module> getModules() {
        return new ArrayList<>(modules);
    }

    public void addModule(final Module module) {
        modules.add(module);
    }
}
