/*
 * Removes redundant merge nodes from a CFG during a depth-first walk. On entering a merge, it
 * repeatedly folds a lone merge child into it: the child's other parents and its children are
 * moved onto the merge, and the child is deleted. On leaving a merge that has exactly one parent
 * and one child, it links the parent straight to the child and deletes the merge. The CFG field is
 * set on entering a CFG and cleared on leaving it, and node deletion goes through it.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import java.util.Collection;

import ru.galrivex.retrascope.engine.cfg.CfgDfsWrVisitorBackend;
import ru.galrivex.retrascope.model.cfg.BasicBlock;
import ru.galrivex.retrascope.model.cfg.Case;
import ru.galrivex.retrascope.model.cfg.Cfg;
import ru.galrivex.retrascope.model.cfg.CfgModelNode;
import ru.galrivex.retrascope.model.cfg.CfgVisitor;
import ru.galrivex.retrascope.model.cfg.Merge;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.model.cfg.Process;
import ru.galrivex.retrascope.model.cfg.Sink;
import ru.galrivex.retrascope.model.cfg.Source;
import ru.galrivex.retrascope.model.cfg.Switch;
import ru.galrivex.retrascope.model.cfg.Wait;

public class CfgMergeSequenceBackend extends CfgDfsWrVisitorBackend {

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
  public void onSwitchBegin(Switch aSwitch) {}

  @Override
  public void onSwitchEnd(Switch aSwitch) {}

  @Override
  public void onMergeBegin(Merge merge) {
    // Each pass folds one lone merge child, so a chain of merges shrinks one link per pass; a
    // merge entered with no children makes hasOnlyMergeChild throw IllegalStateException.
    while (hasOnlyMergeChild(merge)) {
      final Merge child = (Merge) merge.getOnlyChild();
      mergeMerges(merge, child);
      // A child with no children leaves the merge with none: nothing more to fold.
      if (!merge.hasChildren()) {
        break;
      }
    }
  }

  /**
   * Detaches child from merge and rewires the child's other parents and all of its children onto
   * merge. A child without children is only unlinked and deleted.
   */
  private void mergeMerges(Merge merge, Merge child) {
    merge.removeChild(child);

    // Child may have no children in case of collapsing
    // and unreachable code (e.g. break).
    if (child.hasChildren()) {
      // Manage parents.
      final Collection<CfgModelNode> childParents = child.getParents();
      // Skipping merge keeps it from being added as its own child.
      for (CfgModelNode childParent : childParents) {
        if (!childParent.equals(merge)) {
          childParent.removeChild(child);
          childParent.addChild(merge);
        }
      }

      // Manage children.

      // Child may have no children in case of collapsing and unreachable code.
      if (!child.hasChildren()) {
        throw new IllegalArgumentException(String.format("Has no children: %s.", child.getType()));
      }

      final Collection<CfgModelNode> grandChildren = child.getChildren();
      // Grandchildren swap their parent link from child to merge, so none still names the deleted
      // node.
      for (CfgModelNode grandChild : grandChildren) {
        grandChild.removeParent(child);
        grandChild.addParent(merge);
      }
    }

    if (cfg != null) {
      cfg.removeNode(child);
    }
  }

  /**
   * True only for exactly one child that is a Merge; several children or a non-merge child give
   * false. A childless merge throws, so onMergeBegin stops before asking again once the merge has
   * no children.
   */
  private boolean hasOnlyMergeChild(Merge merge) {
    if (merge.hasChildren()) {
      final Collection<CfgModelNode> children = merge.getChildren();
      if (children.size() == 1 && merge.getOnlyChild() instanceof Merge) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      throw new IllegalStateException(String.format("Has no children: %s.", merge));
    }
  }

  @Override
  public void onMergeEnd(Merge merge) {
    // Remove merge with exact one parent and one child.
    if (merge.getParents().size() == 1 && merge.getChildren().size() == 1) {
      // Example: A -> M -> B becomes A -> B and M is deleted; a merge with two parents still joins
      // paths and is kept.
      final CfgModelNode parent = merge.getOnlyParent();
      final CfgModelNode child = merge.getOnlyChild();
      parent.removeChild(merge);
      child.removeParent(merge);
      parent.addChild(child);

      // Unlike mergeMerges, there is no null check here, so this relies on being called between
      // onCfgBegin and onCfgEnd.
      cfg.removeNode(merge);
    }
  }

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
