// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia;

public class ZamiaException extends Exception {
    private static final long serialVersionUID = 1L;

    public ZamiaException(String message, SourceLocation location) {
        super(location == null ? message : location + ": " + message);
    }
}
