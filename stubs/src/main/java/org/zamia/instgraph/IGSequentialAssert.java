// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public class IGSequentialAssert extends IGSequentialStatement {
    private final IGOperation fSeverity;

    IGSequentialAssert(IGOperation op, IGOperation severity, SourceLocation location) {
        super(location, op);
        fSeverity = severity;
    }

    public IGOperation getOp() { return (IGOperation) getChild(0); }

    public IGOperation getSeverity() { return fSeverity; }
}
