// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public class IGOperationArrayAggregate extends IGOperation {
    IGOperationArrayAggregate(IGType type, SourceLocation location, IGOperation... elements) { super(type, location, elements); }
}
