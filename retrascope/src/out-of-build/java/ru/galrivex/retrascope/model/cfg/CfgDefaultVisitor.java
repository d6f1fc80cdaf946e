/*
 * Implements every visitor callback as a no-op and reports OK as its status, so a walker driving
 * it goes through the whole model without skipping children or stopping early. Subclasses can
 * override only the callbacks they need.
 */
package ru.galrivex.retrascope.model.cfg;

/**
 * Visitor that does nothing on any CFG element and always reports OK status.
 */
public class CfgDefaultVisitor implements CfgVisitor {

    /**
     * Because the status is always OK, the walker's abort checks never fire and the children of
     * every element are processed; a subclass that wants to stop a walk must override this to
     * return ABORT.
     */
    @Override
    public CfgVisitor.Status getStatus() {
        return CfgVisitor.Status.OK;
    }

    @Override
    public void onRootBegin() {

    }

    @Override
    public void onRootEnd() {

    }

    @Override
    public void onCfgModelBegin() {

    }

    @Override
    public void onCfgModelEnd() {

    }

    /**
     * Fired by the walker for each statement reached through visitNode, before the type-specific
     * Begin callback.
     */
    @Override
    public void onNodeBegin(CfgStatement statement) {

    }

    @Override
    public void onNodeEnd(CfgStatement statement) {

    }

    @Override
    public void onModuleBegin(CfgModule module) {

    }

    @Override
    public void onModuleEnd(CfgModule module) {

    }

    @Override
    public void onProcessBegin(CfgProcess process) {

    }

    @Override
    public void onProcessEnd(CfgProcess process) {

    }

    @Override
    public void onAssertBegin(CfgAssertStatement assertStatement) {

    }

    @Override
    public void onAssertEnd(CfgAssertStatement assertStatement) {

    }

    @Override
    public void onBasicBlockBegin(CfgBlockStatement block) {

    }

    @Override
    public void onBasicBlockEnd(CfgBlockStatement block) {

    }

    @Override
    public void onCaseBegin(CfgCaseStatement caseNode) {

    }

    @Override
    public void onCaseEnd(CfgCaseStatement caseNode) {

    }

    @Override
    public void onSwitchBegin(CfgSwitchStatement switchNode) {

    }

    @Override
    public void onSwitchEnd(CfgSwitchStatement switchNode) {

    }

    @Override
    public void onLoopBegin(CfgLoopStatement loopStatement) {

    }

    @Override
    public void onLoopEnd(CfgLoopStatement loopStatement) {

    }

    @Override
    public void onWaitBegin(CfgWaitStatement wait) {

    }

    @Override
    public void onWaitEnd(CfgWaitStatement wait) {

    }

}
