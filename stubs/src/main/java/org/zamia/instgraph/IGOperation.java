// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public abstract class IGOperation extends IGItem {
    private final IGType fType;

    IGOperation(IGType type, SourceLocation location, IGItem... operands) {
        super(null, location, operands);
        fType = type;
    }

    public IGType getType() { return fType; }

    public int getNumOperands() { return getNumChildren(); }

    public IGOperation getOperand(int idx) { return (IGOperation) getChild(idx); }
}
