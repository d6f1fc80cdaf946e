// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import java.util.concurrent.atomic.AtomicLong;
import org.zamia.SourceLocation;

public abstract class IGItem {
    private static final AtomicLong DBIDS = new AtomicLong();
    private final long fDBID = DBIDS.incrementAndGet();
    private final String fId;
    private final SourceLocation fLocation;
    private final IGItem[] fChildren;

    IGItem(String id, SourceLocation location, IGItem... children) {
        fId = id;
        fLocation = location;
        fChildren = children;
    }

    public String getId() { return fId; }

    public long getDBID() { return fDBID; }

    public int getNumChildren() { return fChildren.length; }

    public IGItem getChild(int idx) { return fChildren[idx]; }

    public SourceLocation computeSourceLocation() { return fLocation; }

    public String toHRString() {
        return fId != null ? fId : getClass().getSimpleName().replaceFirst("^IG(Sequential)?", "").toLowerCase() + " at " + fLocation;
    }

    @Override
    public String toString() { return toHRString(); }
}
