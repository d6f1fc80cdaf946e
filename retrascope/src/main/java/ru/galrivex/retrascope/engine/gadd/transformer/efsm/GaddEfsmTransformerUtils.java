package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.DecStatement;
import ru.galrivex.retrascope.model.basis.Declaration;
import ru.galrivex.retrascope.model.basis.DeclarationUtils;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.StatementUtils;

/**
 * Helpers of the GADD to EFSM transformation.
 */
final class GaddEfsmTransformerUtils {
  private GaddEfsmTransformerUtils() {}

  /**
   * Returns the declared range of the variable as a predicate, or null when the variable has no
   * declaration with an invariant in the scopes around the process.
   */
  static Node getInvariant(final ModuleProcess process, final NodeVariable variable) {
    // A null container means no scope around the process declares the variable, so there is no
    // declaration to ask and null is returned.
    final DecStatement container = StatementUtils.getVariableContainer(process, variable);
    final Declaration declaration = container == null ? null : container.getDeclaration(variable);

    // An invariant is only read from a declaration that reports having one; every other case gives
    // null.
    if (declaration == null || !declaration.containsInvariant()) {
      return null;
    }
    return DeclarationUtils.getInvariant(declaration, variable);
  }
}
