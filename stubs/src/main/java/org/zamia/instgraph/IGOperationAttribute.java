// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

/** s'event (boolean) or a'range (type: the index range as a static integer type); the prefix is the operand. */
public class IGOperationAttribute extends IGOperation {
    public enum AttrOp { EVENT, RANGE }

    private final AttrOp fOp;

    IGOperationAttribute(AttrOp op, IGOperation prefix, IGType type, SourceLocation location) {
        super(type, location, prefix);
        fOp = op;
    }

    public AttrOp getAttrOp() { return fOp; }

    public IGItem getItem() { return getChild(0); }
}
