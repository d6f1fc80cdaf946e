// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

public interface IGOperationVisitor {
}
