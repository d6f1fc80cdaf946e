// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

/** elsif, case and when/else are read as if chains; the condition is the only child. */
public class IGSequentialIf extends IGSequentialStatement {
    private final IGSequenceOfStatements fThen, fElse;

    IGSequentialIf(IGOperation cond, IGSequenceOfStatements thenSOS, IGSequenceOfStatements elseSOS, SourceLocation location) {
        super(location, cond);
        fThen = thenSOS;
        fElse = elseSOS;
    }

    public IGOperation getCond() { return (IGOperation) getChild(0); }

    public IGSequenceOfStatements getThenSOS() { return fThen; }

    public IGSequenceOfStatements getElseSOS() { return fElse; }
}
