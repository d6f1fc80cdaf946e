// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public class IGSubProgram extends IGContainerItem {
    private final IGContainer fContainer;
    private final IGType fReturnType;

    IGSubProgram(String id, IGContainer container, IGType returnType, SourceLocation location) {
        super(id, location);
        fContainer = container;
        fReturnType = returnType;
    }

    public IGType getReturnType() { return fReturnType; }

    public IGContainer getContainer() { return fContainer; }

    /**
     * Always null in this stub, whereas zamia returns the subprogram's statement body.
     */
    public IGSequenceOfStatements getCode() { return null; }
}
