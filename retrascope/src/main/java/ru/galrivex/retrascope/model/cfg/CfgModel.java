package ru.galrivex.retrascope.model.cfg;

import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;

/**
 * The control-flow model of a design: its top-level modules.
 */
public class CfgModel extends Model {

    public static final EntityType TYPE = EntityType.get("cfg");

    public CfgModel() {
        super(TYPE);
    }

    /**
     * @return a new model with deep copies of the modules.
     */
    public CfgModel deepCopy() {
        final CfgModel copy = new CfgModel();
        for (final Module module : getModules()) {
            // Each module copies itself, so a CfgModule stays a CfgModule; the new model has only
            // the top-level modules.
            copy.addModule((Module) module.deepCopy());
        }
        return copy;
    }

    /**
     * @return each module with its numbers of processes and variables.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (final Module module : getModules()) {
            // The separator goes before every entry but the first, so an empty model gives an
            // empty string.
            builder.append(builder.length() == 0 ? "" : "; ").append(String.format("module %s: %d processes, %d variables",
                    module.getName(), module.getProcesses().size(), module.getVariables().size()));
        }
        return builder.toString();
    }
}
