// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public class IGRange extends IGItem {
    IGRange(IGOperation left, IGOperation right, IGOperation ascending, SourceLocation location) {
        super(null, location, left, right, ascending);
    }

    public IGOperation getLeft() { return (IGOperation) getChild(0); }

    public IGOperation getRight() { return (IGOperation) getChild(1); }

    public IGOperation getAscending() { return (IGOperation) getChild(2); }
}
