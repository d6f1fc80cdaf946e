/*
 * Model tagged with the efsm entity type. Its toString summarises each process of each module as
 * an EFSM, giving its state and transition counts.
 */
package ru.galrivex.retrascope.model.efsm;

import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;

/**
 * A model of EFSM modules: the result of the GADD to EFSM transformation.
 */
public class EfsmModel extends Model {
  public static final EntityType TYPE = EntityType.get("efsm");

  public EfsmModel() {
    super(TYPE);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    for (final Module module : getModules()) {
      for (final ModuleProcess process : module.getProcesses()) {
        // Every process must be an Efsm; any other kind makes this cast throw ClassCastException.
        final Efsm efsm = (Efsm) process;
        // Two EFSMs p and q give "p: 3 states, 5 transitions; q: 2 states, 2 transitions".
        builder.append(builder.length() == 0 ? "" : "; ").append(String.format("%s: %d states, %d transitions",
            efsm.getName(), efsm.getStateNum(), efsm.getTransitionNum()));
      }
    }
    return builder.toString();
  }
}
