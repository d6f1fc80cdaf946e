// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia;

public final class SourceLocation {
    private final String fFile;
    private final int fLine;

    public SourceLocation(String file, int line) {
        fFile = file;
        fLine = line;
    }

    @Override
    public String toString() { return fFile + ":" + fLine; }
}
