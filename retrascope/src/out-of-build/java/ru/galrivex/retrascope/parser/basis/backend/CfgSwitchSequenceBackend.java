/*
 * Collapses nested switches on the same condition in a CFG during a depth-first walk. On entering
 * a switch, it looks through each child that has a single child for a switch grandchild with a
 * matching condition. A condition matches when it equals the outer switch's condition, or is an OR
 * of equalities on that one variable. It then moves the grandchild's branches up to the outer
 * switch and deletes both the grandchild and the node between them, repeating until no match is
 * left. The CFG field is set on entering a CFG and cleared on leaving it, and node deletion relies
 * on it.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import java.util.Collection;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.engine.cfg.CfgDfsWrVisitorBackend;
import ru.galrivex.retrascope.model.cfg.BasicBlock;
import ru.galrivex.retrascope.model.cfg.Case;
import ru.galrivex.retrascope.model.cfg.Cfg;
import ru.galrivex.retrascope.model.cfg.CfgModelNode;
import ru.galrivex.retrascope.model.cfg.CfgNode;
import ru.galrivex.retrascope.model.cfg.CfgVisitor;
import ru.galrivex.retrascope.model.cfg.Merge;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.model.cfg.Process;
import ru.galrivex.retrascope.model.cfg.Sink;
import ru.galrivex.retrascope.model.cfg.Source;
import ru.galrivex.retrascope.model.cfg.Switch;
import ru.galrivex.retrascope.model.cfg.Wait;

public class CfgSwitchSequenceBackend extends CfgDfsWrVisitorBackend {

  // CFG being processed.
  private Cfg cfg;

  @Override
  public CfgVisitor.Status getStatus() {
    return CfgVisitor.Status.OK;
  }

  @Override
  public void onRootBegin() {}

  @Override
  public void onRootEnd() {}

  @Override
  public void onCfgModelBegin() {}

  @Override
  public void onCfgModelEnd() {}

  @Override
  public void onModuleBegin(Module module) {}

  @Override
  public void onModuleEnd(Module module) {}

  @Override
  public void onProcessBegin(Process process) {}

  @Override
  public void onProcessEnd(Process process) {}

  @Override
  public void onCfgBegin(Cfg cfg) {
    this.cfg = cfg;
  }

  @Override
  public void onCfgEnd(Cfg cfg) {
    this.cfg = null;
  }

  @Override
  public void onBasicBlockBegin(BasicBlock basicBlock) {}

  @Override
  public void onBasicBlockEnd(BasicBlock basicBlock) {}

  @Override
  public void onCaseBegin(Case aCase) {}

  @Override
  public void onCaseEnd(Case aCase) {}

  @Override
  public void onSwitchBegin(Switch aSwitch) {
    // Get switch with the same expression and collapse it.
    Switch grandChild;
    // Each collapse changes the switch's children, so the search is rerun after every one and ends
    // when it returns null.
    while ((grandChild = getSwitchGrandChildWithEqualExpr(aSwitch)) != null) {
      // Colapse.
      collapseSwitchSubTree(aSwitch, grandChild);
    }
  }

  // TODO: Add assertion.
  private void collapseSwitchSubTree(Switch aSwitch, Switch grandChild) {
    // Manage children.
    final Collection<CfgModelNode> children = grandChild.getChildren();
    // Every branch of the inner switch becomes a branch of the outer one. For example, S(x) -> B
    // -> S(x) with branches C1 and C2 leaves the outer S(x) with C1 and C2 added.
    for (CfgModelNode child : children) {
      grandChild.removeChild(child);
      aSwitch.addChild(child);
    }

    // Manage parents.
    final CfgModelNode middle = grandChild.getOnlyParent();
    // The middle node is the grandchild's only parent; it is unlinked from both switches and then
    // deleted along with the grandchild, which needs it to be a CfgNode for the cast.
    middle.removeChild(grandChild);
    middle.removeParent(aSwitch);

    cfg.removeNode((CfgNode) middle);
    cfg.removeNode(grandChild);
  }

  /**
   * Returns the first matching switch grandchild in child order, or null if none matches. A switch
   * with no children throws IllegalStateException, and a child with two or more children throws
   * IllegalArgumentException. Childless children are skipped.
   */
  private Switch getSwitchGrandChildWithEqualExpr(Switch aSwitch) {
    if (aSwitch.hasChildren()) {
      final Collection<CfgModelNode> switchChildren = aSwitch.getChildren();
      for (CfgModelNode child : switchChildren) {
        if (child.hasChildren()) {
          final Collection<CfgModelNode> grandChildren = child.getChildren();
          if (grandChildren.size() == 1) {
            for (CfgModelNode grandChild : grandChildren) {
              if (grandChild instanceof Switch) {
                final Node grandChildExpr = ((Switch) grandChild).getCondition();
                // kernel stays null unless the grandchild condition is an OR of variable-to-value
                // equalities, so any other condition matches only by equals.
                final Node kernel = getMultiOrKernel(grandChildExpr);
                if (aSwitch.getCondition().equals(grandChildExpr)
                    || (
                      kernel != null
                      && aSwitch.getCondition().equals(kernel))
                    )
                {
                  return (Switch) grandChild;
                }
              }
            }
          }
          else {
            throw new IllegalArgumentException(String.format(
                "More than one child for: %s.", child.getType()));
          }
        }
      }

      return null;
    }
    else {
      throw new IllegalStateException(String.format(
          "Node has no children: %s.", aSwitch.getType()));
    }
  }

  /**
   * Returns the one variable compared in an OR of equalities, else null. Example: (x == 1) || (x
   * == 2) gives x, and (x == 1) || (y == 2) gives null because the variable differs. (x == 1) || z
   * gives null because z is not an operation, and an OR with no operands leaves kernel null.
   */
  private Node getMultiOrKernel(Node expr) {
    if (expr instanceof NodeOperation) {
      if (((NodeOperation) expr).getOperationId().equals(StandardOperation.OR)) {
        Node kernel = null;
        int valIndex = -1;
        int varIndex = -1;
        for (int i = 0; i < ((NodeOperation) expr).getOperandCount(); ++i) {
          final Node exprOperand = ((NodeOperation) expr).getOperand(i);
          if (exprOperand instanceof NodeOperation) {
            if (((NodeOperation) exprOperand).getOperationId().equals(StandardOperation.EQ)) {
              // Reset per equality, so positions found in an earlier operand cannot satisfy the
              // check below.
              varIndex = -1;
              valIndex = -1;
              for (int j = 0; j < ((NodeOperation) exprOperand).getOperandCount(); ++j) {
                final Node operand = ((NodeOperation) exprOperand).getOperand(j);
                if (operand instanceof NodeVariable) {
                  varIndex = j;
                  // A second, different variable anywhere, as in x == y, means there is no single
                  // kernel.
                  if (kernel != null && !kernel.equals(operand)) {
                    return null;
                  }
                  else {
                    kernel = operand;
                  }
                }
                else if (operand instanceof NodeValue) {
                  valIndex = j;
                }
              }

              // Each comparison needs its own variable and value.
              if (varIndex != -1 && valIndex != -1) {
                // OK.
              }
              else {
                return null;
              }
            }
            else {
              // A comparison other than an equality, such as x < 2, rules out a kernel.
              return null;
            }
          }
          else {
            return null;
          }
        }
        return kernel;
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
  }

  @Override
  public void onSwitchEnd(Switch aSwitch) {
    // TODO: Collapse switch.
  }

  @Override
  public void onMergeBegin(Merge merge) {}

  @Override
  public void onMergeEnd(Merge merge) {}

  @Override
  public void onSrcBegin(Source source) {}

  @Override
  public void onSrcEnd(Source source) {}

  @Override
  public void onSink(Sink sink) {}

  @Override
  public void onWaitBegin(Wait wait) {}

  @Override
  public void onWaitEnd(Wait wait) {}

}
