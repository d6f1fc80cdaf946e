// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public abstract class IGContainerItem extends IGItem {
    IGContainerItem(String id, SourceLocation location) { super(id, location); }
}
