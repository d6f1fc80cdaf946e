// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

/** Not read here: such statements are reported as unsupported. */
public abstract class IGSequentialExit extends IGSequentialStatement {
}
