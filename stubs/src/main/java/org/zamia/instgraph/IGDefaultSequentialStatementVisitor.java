// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

public class IGDefaultSequentialStatementVisitor {
    protected IGOperationVisitor fOperationVisitor;

    public IGDefaultSequentialStatementVisitor(IGOperationVisitor operationVisitor) { fOperationVisitor = operationVisitor; }

    public void visit(IGSequentialStatement s) {
        if (s instanceof IGSequenceOfStatements sos) {
            for (int i = 0; i < sos.getNumStatements(); i++) {
                visit(sos.getStatement(i));
            }
        } else if (s instanceof IGSequentialWait x) {
            visitWait(x);
        } else if (s instanceof IGSequentialReturn x) {
            visitReturn(x);
        } else if (s instanceof IGSequentialReport x) {
            visitReport(x);
        } else if (s instanceof IGSequentialProcedureCall x) {
            visitCall(x);
        } else if (s instanceof IGSequentialNext x) {
            visitNext(x);
        } else if (s instanceof IGSequentialLoop x) {
            visitLoop(x);
        } else if (s instanceof IGSequentialIf x) {
            visitIf(x);
        } else if (s instanceof IGSequentialExit x) {
            visitExit(x);
        } else if (s instanceof IGSequentialAssert x) {
            visitAssert(x);
        } else if (s instanceof IGSequentialAssignment x) {
            visitAssignment(x);
        }
    }

    public void visitWait(IGSequentialWait s) { }

    public void visitReturn(IGSequentialReturn s) { }

    public void visitReport(IGSequentialReport s) { }

    public void visitCall(IGSequentialProcedureCall s) { }

    public void visitNext(IGSequentialNext s) { }

    public void visitLoop(IGSequentialLoop s) { }

    public void visitIf(IGSequentialIf s) { }

    public void visitExit(IGSequentialExit s) { }

    public void visitAssert(IGSequentialAssert s) { }

    public void visitAssignment(IGSequentialAssignment s) { }
}
