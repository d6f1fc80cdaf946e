// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import java.util.ArrayList;
import java.util.List;
import org.zamia.SourceLocation;

/** Its statements are not children (getNumChildren is 0). */
public class IGSequenceOfStatements extends IGSequentialStatement {
    private final List<IGSequentialStatement> fStatements = new ArrayList<>();

    IGSequenceOfStatements(SourceLocation location, IGSequentialStatement... statements) {
        super(location);
        fStatements.addAll(List.of(statements));
    }

    void add(IGSequentialStatement statement) { fStatements.add(statement); }

    public int getNumStatements() { return fStatements.size(); }

    public IGSequentialStatement getStatement(int idx) { return fStatements.get(idx); }
}
