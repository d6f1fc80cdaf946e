// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

/** A call of a built-in (see IGManager); the operands are the actual arguments. */
public class IGOperationInvokeSubprogram extends IGOperation {
    private final IGSubProgram fSub;
    private final IGMapping[] fMappings;

    IGOperationInvokeSubprogram(IGSubProgram sub, IGMapping[] mappings, IGOperation[] actuals, SourceLocation location) {
        super(sub.getReturnType(), location, actuals);
        fSub = sub;
        fMappings = mappings;
    }

    public IGSubProgram getSub() { return fSub; }

    public int getNumMappings() { return fMappings.length; }

    public IGMapping getMapping(int idx) { return fMappings[idx]; }

    @Override
    public String toHRString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < getNumOperands(); i++) {
            b.append(i > 0 ? ", " : "").append(getOperand(i).toHRString());
        }
        return fSub.getId() + "(" + b + ")";
    }
}
