/*
 * Merges the processes of a module that each consist of a single concurrent assignment block. On
 * entering a module, it walks the processes in order. A one-block process whose uses share no
 * variable with the defines of an earlier kept one-block process is folded into that process: its
 * sensitivity events and assignments are appended there and it is dropped. All other processes are
 * kept, and the module's processes are then replaced by the kept ones in their original order. The
 * other visitor callbacks do nothing.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.galrivex.fortress.util.CollectionUtils;
import ru.galrivex.retrascope.engine.cfg.CfgDfsWrVisitorBackend;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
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

public class CfgOneAssignmentProcessBackend extends CfgDfsWrVisitorBackend {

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
  public void onModuleBegin(Module module) {
    // Optimized process accumulator.
    final Set<Process> merged = new LinkedHashSet<>();
    // Search for one assignment process and try to merge it with others.
    final List<Process> processes = module.getProcesses();
    if (!processes.isEmpty()) {
      for (Process process : processes) {
        // A one-block process goes into the first earlier kept one-block process that passes the
        // check; if there is none, it is kept as is, like any process of another shape.
        if (oneBlockCfg(process)) {
          if (!merged.isEmpty()) {
            // Check if it is possible to merge with other nodes.
            boolean isMerged = false;
            // Example: if a kept process defines a and the current one uses only b, the sets do
            // not meet and the current process is folded in. If it uses a, the next kept process
            // is tried instead.
            for (Process mProcess : merged) {
              // Exchange process?
              if (!oneBlockCfg(mProcess)) {
                continue;
              }

              // Check semantics.
              if (!CollectionUtils.areIntersectedSets(
                  mProcess.getDefines(),
                  process.getUses()
                  ))
              {
                // Only the first fitting process receives the merge; breaking keeps the process
                // from being merged twice.
                mergeProcesses(mProcess, process);
                isMerged = true;
                break;
              }
            }
            if (!isMerged) {
              merged.add(process);
            }
          }
          else {
            merged.add(process);
          }
        }
        else {
          merged.add(process);
        }
      }

      // Replace CFG processes with merged.
      module.removeProcesses();
      for (Process process : merged) {
        module.addChild(process);
      }
    }
  }

  /**
   * Appends target's sensitivity events and then its assignments after those of result, so
   * result's own assignments come first. The BasicBlock casts rest on both processes having passed
   * oneBlockCfg, which found a basic block as the source's only child.
   */
  private void mergeProcesses(Process result, Process target) {
    // Merge sensitivity lists.
    final EventList rList = result.getSensitivityList();
    final Collection<Event> tList = target.getSensitivityList().getEvents();
    for (Event event : tList) {
      rList.add(event);
    }

    // Merge levels and nodes.
    final Cfg resultCfg = result.getCfg();
    final CfgNode resultSrc = resultCfg.getSource();
    final BasicBlock resultBasicBlock = (BasicBlock) resultSrc.getOnlyChild();
    final Cfg targetCfg = target.getCfg();
    final CfgNode targetSrc = targetCfg.getSource();
    final BasicBlock targetBasicBlock = (BasicBlock) targetSrc.getOnlyChild();
    resultBasicBlock.appendAssignments(targetBasicBlock.getAssignments());
  }

  /**
   * True only when the process has exactly one child and that child is a CFG of the single-block
   * shape; zero or several children give false.
   */
  private boolean oneBlockCfg(Process process) {
    if (process.hasChildren()) {
      final Collection<CfgModelNode> children = process.getChildren();
      // Just one CFG in such root nodes.
      if (children.size() == 1) {
        final CfgModelNode child = children.iterator().next();
        return isConcurrentAssignmentBlockCfg(child);
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }

  // TODO: Add CFG as argument?
  private boolean isConcurrentAssignmentBlockCfg(CfgModelNode node) {
    // Expected shape: CFG -> one source -> one concurrent BasicBlock whose first child is a Sink.
    // A node that is not a CFG gives false. A child count or source child count other than one
    // throws IllegalArgumentException instead. The Sink test runs only once the BasicBlock test
    // has passed.
    if (node instanceof Cfg) {
      final Collection<CfgModelNode> children = node.getChildren();
      if (children.size() == 1) {
        final Collection<CfgModelNode> grandChildren = children.iterator().next().getChildren();
        if (grandChildren.size() == 1) {
          // FIXME: Add some checks.
          final CfgModelNode grandChild = grandChildren.iterator().next();
          return grandChild instanceof BasicBlock
              && grandChild.getChildren().iterator().next() instanceof Sink
              && ((BasicBlock) grandChild).isConcurrent()
          ;
        }
        else {
          throw new IllegalArgumentException(String.format("Node has more than one child"));
        }
      }
      else {
        throw new IllegalArgumentException(String.format("Graph with more than one source node"));
      }
    }
    else {
      return false;
    }
  }

  @Override
  public void onModuleEnd(Module module) {}

  @Override
  public void onProcessBegin(Process process) {

  }

  @Override
  public void onProcessEnd(Process process) {}

  @Override
  public void onCfgBegin(Cfg cfg) {}

  @Override
  public void onCfgEnd(Cfg cfg) {}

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
