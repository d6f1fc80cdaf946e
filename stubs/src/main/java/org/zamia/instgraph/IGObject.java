// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

/**
 * Holds an object's category, type, initial value and direction, all fixed at construction.
 */
public class IGObject extends IGContainerItem {
    public enum IGObjectCat { CONSTANT, SIGNAL, VARIABLE }

    public enum IGDirection { NONE, IN, OUT, INOUT, BUFFER }

    private final IGObjectCat fCat;
    private final IGType fType;
    private final IGOperation fInit;
    private final IGDirection fDir;

    IGObject(IGObjectCat cat, String id, IGType type, IGOperation init, IGDirection dir, SourceLocation location) {
        super(id, location);
        fCat = cat;
        fType = type;
        fInit = init;
        fDir = dir;
    }

    public IGObjectCat getCat() { return fCat; }

    public IGType getType() { return fType; }

    public IGOperation getInitialValue() { return fInit; }

    public IGDirection getDirection() { return fDir; }
}
