// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import java.util.Arrays;
import org.zamia.SourceLocation;
import org.zamia.ZamiaException;
import org.zamia.instgraph.interpreter.IGInterpreterRuntimeEnv;

/** A type; the id is the base type name (std_logic_vector for std_logic_vector(7 downto 0)). */
public abstract class IGType extends IGContainerItem {
    public enum TypeCat { ENUM, INTEGER, ARRAY, RECORD }

    final TypeCat fCat;
    final long fLeft, fRight;
    final boolean fAscending;
    final boolean fConstrained;
    final IGType fElementType;
    final String[] fLiterals;

    IGType(TypeCat cat, String id, long left, long right, boolean asc, boolean constrained, IGType elem, String[] lits) {
        super(id, null);
        fCat = cat;
        fLeft = left;
        fRight = right;
        fAscending = asc;
        fConstrained = constrained;
        fElementType = elem;
        fLiterals = lits;
    }

    public TypeCat getCat() { return fCat; }

    public boolean isRecord() { return fCat == TypeCat.RECORD; }

    public boolean isBit() { return fLiterals != null && Arrays.asList(fLiterals).contains("'1'"); }

    public boolean isBool() { return "boolean".equals(getId()); }

    public boolean isSigned() { return "signed".equals(getId()); }

    /** Element count of a constrained array, -1 otherwise. */
    public int getLength() { return fCat == TypeCat.ARRAY && fConstrained ? (int) Math.abs(fRight - fLeft) + 1 : -1; }

    public int getNumEnumLiterals() { return fLiterals.length; }

    public String getEnumLiteral(int pos) { return fLiterals[pos]; }

    /**
     * Throws for every type in this stub, whereas zamia returns the number of fields of a record
     * type.
     */
    public int getNumRecordFields(SourceLocation location) throws ZamiaException {
        throw new ZamiaException("record types are not supported", location);
    }

    /**
     * Throws for every index here, whereas zamia returns the record field at that position.
     */
    public IGRecordField getRecordField(int idx, SourceLocation location) throws ZamiaException {
        throw new ZamiaException("record types are not supported", location);
    }

    public IGTypeStatic computeStaticType(IGInterpreterRuntimeEnv env, IGContainer context, SourceLocation location) throws ZamiaException {
        return (IGTypeStatic) this;
    }

    @Override
    public String toHRString() {
        String range = fLeft + (fAscending ? " to " : " downto ") + fRight;
        if (fCat == TypeCat.ARRAY) {
            return fConstrained ? getId() + "(" + range + ")" : getId();
        }
        return fCat == TypeCat.INTEGER && (fLeft != Integer.MIN_VALUE || fRight != Integer.MAX_VALUE) ? getId() + " range " + range : getId();
    }
}
