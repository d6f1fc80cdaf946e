package ru.galrivex.retrascope.model.basis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.galrivex.retrascope.model.cfg.CfgStatementType;

/**
 * A hardware module: its children are processes and nested modules, and it declares the module's
 * variables.
 */
public class Module extends DecStatement {

    private final String name;

    public Module(final String name) {
        this.name = name;
    }

    /**
     * Copies the name, the declarations and the meta information. The copy lists the same
     * processes and modules (they keep their parent); call removeAllStatements to start empty.
     */
    public Module(final Module module) {
        this(module, false);
    }

    /**
     * With deep set, every child is deep-copied and gets the copy as its parent. Otherwise the
     * child objects are shared.
     */
    protected Module(final Module module, final boolean deep) {
        super(module, deep);
        this.name = module.name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Enum<?> getType() {
        return CfgStatementType.MODULE;
    }

    /**
     * @return a new list of the processes, in order.
     */
    public Collection<ModuleProcess> getProcesses() {
        final List<ModuleProcess> processes = new ArrayList<>();
        // Only ModuleProcess children are collected; nested modules and other statements are
        // skipped.
        for (int i = 0; i < getStatementNum(); i++) {
            if (getStatement(i) instanceof ModuleProcess) {
                processes.add((ModuleProcess) getStatement(i));
            }
        }
        return processes;
    }

    /**
     * @return a new list of the nested modules, in order.
     */
    public Collection<Module> getModules() {
        // Only direct children are listed; modules nested deeper are not.
        final List<Module> modules = new ArrayList<>();
        for (int i = 0; i < getStatementNum(); i++) {
            if (getStatement(i) instanceof Module) {
                modules.add((Module) getStatement(i));
            }
        }
        return modules;
    }

    @Override
    public Statement deepCopy() {
        // The deep copy gets fresh children with new ids, while the one-argument constructor
        // shares them.
        return new Module(this, true);
    }

    @Override
    public String getDescription() {
        return String.format("module %s", name);
    }
}
