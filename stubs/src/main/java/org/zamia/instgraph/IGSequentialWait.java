// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import java.util.List;
import org.zamia.SourceLocation;

/** wait [on s, ...] [until c]; without "on", the sensitivity list holds the signals read in c. */
public class IGSequentialWait extends IGSequentialStatement {
    private final List<IGOperation> fSensitivityList;

    IGSequentialWait(IGOperation condition, List<IGOperation> sensitivityList, SourceLocation location) {
        super(location, condition);
        fSensitivityList = sensitivityList;
    }

    public IGOperation getConditionClause() { return (IGOperation) getChild(0); }

    public List<IGOperation> getSensitivityList() { return fSensitivityList; }
}
