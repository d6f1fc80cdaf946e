// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public class IGOperationObject extends IGOperation {
    private final IGObject fObject;

    IGOperationObject(IGObject object, SourceLocation location) {
        super(object.getType(), location);
        fObject = object;
    }

    public IGObject getObject() { return fObject; }

    @Override
    public String toHRString() { return fObject.getId(); }
}
