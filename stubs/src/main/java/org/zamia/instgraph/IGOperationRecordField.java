// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

/** Records are not read here. */
public abstract class IGOperationRecordField extends IGOperation {
    IGOperationRecordField() { super(null, null); }
}
