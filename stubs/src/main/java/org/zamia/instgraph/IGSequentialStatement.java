// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public abstract class IGSequentialStatement extends IGItem {
    IGSequentialStatement(SourceLocation location, IGItem... children) { super(null, location, children); }

    IGSequentialStatement() { this(null); }
}
