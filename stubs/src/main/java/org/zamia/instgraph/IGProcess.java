// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import java.util.List;
import org.zamia.SourceLocation;

/** A process; a concurrent signal assignment is an unlabelled one, sensitive to the signals it reads. */
public class IGProcess extends IGConcurrentStatement {
    private final IGContainer fContainer;
    private final IGSequenceOfStatements fBody;
    private final List<IGOperation> fSensitivityList;

    IGProcess(String label, IGContainer container, IGSequenceOfStatements body, List<IGOperation> sensitivityList, SourceLocation location) {
        super(label, location);
        fContainer = container;
        fBody = body;
        fSensitivityList = sensitivityList;
    }

    public String getLabel() { return getId(); }

    public IGContainer getContainer() { return fContainer; }

    public IGSequenceOfStatements getSequenceOfStatements() { return fBody; }

    public List<IGOperation> getSensitivityList() { return fSensitivityList; }
}
