// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public class IGModule extends IGItem {
    private final IGStructure fStructure;
    boolean fHasArchitecture;

    IGModule(String id, SourceLocation location) {
        super(id, location);
        fStructure = new IGStructure(id, location);
    }

    public IGStructure getStructure() { return fStructure; }
}
