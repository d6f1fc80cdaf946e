// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public abstract class IGConcurrentStatement extends IGItem {
    IGConcurrentStatement(String label, SourceLocation location) { super(label, location); }
}
