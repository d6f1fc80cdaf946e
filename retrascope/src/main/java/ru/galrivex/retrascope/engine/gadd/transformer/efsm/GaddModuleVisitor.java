/*
 * The visitor keeps a stack of EFSM modules that mirrors the nesting of the begin and end
 * callbacks. On each begin it builds an EfsmModule from the CFG module and attaches it to the
 * model or to the module on top of the stack. It then records the pair in an insertion-ordered map
 * and pushes the new module; each end pops. The begin and end calls must therefore be balanced.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModule;

/**
 * Mirrors the CFG modules as EFSM modules (without processes): top-level ones go into the model,
 * nested ones into their enclosing module.
 */
final class GaddModuleVisitor extends CfgEmptyVisitor {
  private final EfsmModel model;
  /**
   * Keyed by the CFG module, in the order the modules were visited.
   */
  private final Map<CfgModule, EfsmModule> moduleMap = new LinkedHashMap<>();
  private final LinkedList<EfsmModule> moduleStack = new LinkedList<>();

  GaddModuleVisitor(final EfsmModel model) {
    this.model = model;
  }

  Map<CfgModule, EfsmModule> getModuleMap() {
    return moduleMap;
  }

  @Override
  public void onModuleBegin(final Module module) {
    final EfsmModule efsmModule = new EfsmModule(module);

    // An empty stack means no enclosing module is open, so the module is top-level.
    if (moduleStack.isEmpty()) {
      model.addModule(efsmModule);
    } else {
      moduleStack.peek().add(efsmModule);
    }
    // Only CFG modules may be visited; any other module type fails this cast.
    moduleMap.put((CfgModule) module, efsmModule);
    moduleStack.push(efsmModule);
  }

  @Override
  public void onModuleEnd(final Module module) {
    moduleStack.pop();
  }
}
