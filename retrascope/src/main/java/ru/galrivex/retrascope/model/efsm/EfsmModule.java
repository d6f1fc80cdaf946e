/*
 * Keeps a module's EFSM processes together with a flag that marks each one as initial or
 * non-initial. The two add methods write the flag into a map and add the EFSM to the inherited
 * process list if it is not there yet. Queries go back over the process list in its own order and
 * keep the processes whose flag matches. Equality and hashing combine the superclass state with
 * the flag map.
 */
package ru.galrivex.retrascope.model.efsm;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.model.basis.DeclarationUtils;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.util.NodeUtils;

/**
 * The {@link EfsmModule} class represents EFSM module.
 *
 */
public class EfsmModule extends Module {

  /**
   * Maps each EFSM added through addInitialEfsm or addNonInitialEfsm to TRUE (initial) or FALSE
   * (non-initial); processes added any other way have no entry and are never returned by getEfsms.
   */
  private final Map<ModuleProcess, Boolean> efsmToInitialMap;

  public EfsmModule(final String name) {
    super(name);
    InvariantChecks.checkNotNull(name);
    this.efsmToInitialMap = new LinkedHashMap<>();
  }

  public EfsmModule(final Module module) {
    super(module);
    // Copies the given module and then drops all its statements, so the new module starts with no
    // processes while keeping whatever else the Module copy constructor carries over.
    removeAllStatements();
    this.efsmToInitialMap = new LinkedHashMap<>();
  }

  private EfsmModule(final EfsmModule efsmModule) {
    super(efsmModule);
    // The new map holds the same key objects and flags as the source, in the same insertion order.
    this.efsmToInitialMap = new LinkedHashMap<>(efsmModule.getEfsmMap());
  }

  private Map<ModuleProcess, Boolean> getEfsmMap() {
    return Collections.unmodifiableMap(efsmToInitialMap);
  }

  public void addNonInitialEfsm(final Efsm efsm) {
    InvariantChecks.checkNotNull(efsm);

    // Adding an EFSM that is already present replaces its flag, so the last add call decides
    // whether it counts as initial; the contains check keeps it from being added to the process
    // list twice.
    efsmToInitialMap.put(efsm, Boolean.FALSE);

    if (!contains(efsm)) {
      add(efsm);
    }
  }

  public void addInitialEfsm(final Efsm efsm) {
    InvariantChecks.checkNotNull(efsm);

    efsmToInitialMap.put(efsm, Boolean.TRUE);

    if (!contains(efsm)) {
      add(efsm);
    }
  }

  public Set<Efsm> getNonInitialEfsms() {
    return getEfsms(false);
  }

  public Collection<String> getInputNames() {
    return NodeUtils.getVariableNames(getInputs());
  }

  /**
   * The declared range of the named variable as a predicate, or null if it has none.
   */
  public Node getInvariant(final String name) {
    final NodeVariable variable = getVariable(name);
    // Returns null when no variable has this name; otherwise the range is built from the
    // variable's declaration.
    return variable == null ? null : DeclarationUtils.getInvariant(getDeclaration(variable), variable);
  }

  public DataType getDataType(final String name) {
    return getVariable(name).getDataType();
  }

  /**
   * The result follows the order of getProcesses, not the order of the flag map; the comparison
   * unboxes the stored Boolean.
   */
  private Set<Efsm> getEfsms(final boolean initial) {
    final Set<Efsm> efsms = new LinkedHashSet<>();

    for (final ModuleProcess efsmProcess : getProcesses()) {
      if (efsmToInitialMap.containsKey(efsmProcess)) {
        final Boolean initialValue = efsmToInitialMap.get(efsmProcess);

        if (initial == initialValue) {
          efsms.add((Efsm) efsmProcess);
        }
      }
    }

    return efsms;
  }

  @Override
  public Statement deepCopy() {
    return new EfsmModule(this);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + efsmToInitialMap.hashCode();
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }

    if (!super.equals(object)) {
      return false;
    }

    if (!(object instanceof EfsmModule)) {
      return false;
    }

    final EfsmModule otherModule = (EfsmModule) object;

    return efsmToInitialMap.equals(otherModule.efsmToInitialMap);
  }

  @Override
  public String toString() {
    // Prints only the module name, so two unequal modules with the same name print the same text.
    return getName();
  }
}
