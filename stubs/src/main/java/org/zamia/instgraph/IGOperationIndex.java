// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public class IGOperationIndex extends IGOperation {
    IGOperationIndex(IGOperation array, IGOperation index, IGType type, SourceLocation location) {
        super(type, location, array, index);
    }

    public IGOperation getOperand() { return getOperand(0); }

    public IGOperation getIndex() { return getOperand(1); }
}
