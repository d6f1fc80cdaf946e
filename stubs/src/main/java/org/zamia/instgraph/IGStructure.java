// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import java.util.ArrayList;
import java.util.List;
import org.zamia.SourceLocation;

/**
 * Pairs a new empty container with a package-visible list of concurrent statements.
 */
public class IGStructure extends IGConcurrentStatement {
    private final IGContainer fContainer = new IGContainer();
    final List<IGConcurrentStatement> fStatements = new ArrayList<>();

    IGStructure(String label, SourceLocation location) { super(label, location); }

    public IGContainer getContainer() { return fContainer; }

    public int getNumStatements() { return fStatements.size(); }

    public IGConcurrentStatement getStatement(int idx) { return fStatements.get(idx); }
}
