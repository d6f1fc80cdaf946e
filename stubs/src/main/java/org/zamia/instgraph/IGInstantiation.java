// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

/** Instances are not read here (one entity per design). */
public abstract class IGInstantiation extends IGConcurrentStatement {
    IGInstantiation() { super(null, null); }

    public abstract int getNumMappings();

    public abstract IGMapping getMapping(int idx);

    public abstract IGItem findChild(String name);
}
