// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public class IGSequentialAssignment extends IGSequentialStatement {
    IGSequentialAssignment(IGOperation target, IGOperation value, SourceLocation location) { super(location, target, value); }

    public IGOperation getTarget() { return (IGOperation) getChild(0); }

    public IGOperation getValue() { return (IGOperation) getChild(1); }
}
