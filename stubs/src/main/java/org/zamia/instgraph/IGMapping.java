// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

public class IGMapping {
    private final IGOperation fFormal;
    private final IGOperation fActual;

    IGMapping(IGOperation formal, IGOperation actual) {
        fFormal = formal;
        fActual = actual;
    }

    public IGOperation getFormal() { return fFormal; }

    public IGOperation getActual() { return fActual; }
}
