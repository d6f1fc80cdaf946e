/*
 * Supplies an empty body for each callback of a control-flow model walk: the root, model, module
 * and process bounds, the generic statement bounds, and a Begin/End pair for each statement kind.
 * Subclasses extend it to react at a few points of a walk and inherit no-ops everywhere else.
 */
package ru.galrivex.retrascope.model.cfg;

import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;

/**
 * Visitor that does nothing on any element and always reports OK status, so subclasses override
 * only the callbacks they need.
 */
public class CfgEmptyVisitor implements CfgVisitor {

    /**
     * Returns the constant OK whatever the callbacks did, so a subclass that can fail must
     * override this as well as the callbacks where it detects the failure.
     */
    @Override
    public Status getStatus() {
        return Status.OK;
    }

    @Override
    public void onRootBegin() {
    }

    @Override
    public void onRootEnd() {
    }

    @Override
    public void onModelBegin(final Model model) {
    }

    @Override
    public void onModelEnd(final Model model) {
    }

    @Override
    public void onModuleBegin(final Module module) {
    }

    @Override
    public void onModuleEnd(final Module module) {
    }

    @Override
    public void onProcessBegin(final ModuleProcess process) {
    }

    @Override
    public void onProcessEnd(final ModuleProcess process) {
    }

    /**
     * Receives each statement as the generic Statement, whatever its kind. The kind-specific
     * callbacks below receive the Cfg statement class itself, so no cast is needed there.
     */
    @Override
    public void onStatementBegin(final Statement statement) {
    }

    @Override
    public void onStatementEnd(final Statement statement) {
    }

    @Override
    public void onBlockBegin(final CfgBlockStatement block) {
    }

    @Override
    public void onBlockEnd(final CfgBlockStatement block) {
    }

    @Override
    public void onSwitchBegin(final CfgSwitchStatement switchNode) {
    }

    @Override
    public void onSwitchEnd(final CfgSwitchStatement switchNode) {
    }

    @Override
    public void onCaseBegin(final CfgCaseStatement caseNode) {
    }

    @Override
    public void onCaseEnd(final CfgCaseStatement caseNode) {
    }

    @Override
    public void onLoopBegin(final CfgLoopStatement loop) {
    }

    @Override
    public void onLoopEnd(final CfgLoopStatement loop) {
    }

    @Override
    public void onWaitBegin(final CfgWaitStatement wait) {
    }

    @Override
    public void onWaitEnd(final CfgWaitStatement wait) {
    }

    @Override
    public void onAssertBegin(final CfgAssertStatement assertStatement) {
    }

    @Override
    public void onAssertEnd(final CfgAssertStatement assertStatement) {
    }
}
