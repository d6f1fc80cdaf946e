// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public class IGOperationSlice extends IGOperation {
    private final IGRange fRange;

    IGOperationSlice(IGOperation array, IGRange range, IGType type, SourceLocation location) {
        super(type, location, array);
        fRange = range;
    }

    public IGOperation getOperand() { return getOperand(0); }

    public IGRange getRange() { return fRange; }
}
