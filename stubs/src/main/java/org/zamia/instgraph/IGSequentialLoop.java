// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

/** for: child 0 the range (IGRange, or an a'range IGOperationAttribute), 1 the counter (a process variable), 4 the body. */
public class IGSequentialLoop extends IGSequentialStatement {
    IGSequentialLoop(IGItem range, IGObject counter, IGSequenceOfStatements body, SourceLocation location) {
        super(location, range, counter, null, null, body);
    }
}
