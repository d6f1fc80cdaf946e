// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.util;

public final class PathName {
    private final String fPath;

    public PathName(String path) { fPath = path; }

    @Override
    public String toString() { return fPath; }
}
