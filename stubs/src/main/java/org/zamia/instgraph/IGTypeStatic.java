// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;
import org.zamia.ZamiaException;

public class IGTypeStatic extends IGType {
    static final IGTypeStatic BOOLEAN = enumType("boolean", "false true");
    static final IGTypeStatic INTEGER = integer(Integer.MIN_VALUE, Integer.MAX_VALUE, true);
    static final IGTypeStatic STD_LOGIC = enumType("std_logic", "'U' 'X' '0' '1' 'Z' 'W' 'L' 'H' '-'");
    static final IGTypeStatic SEVERITY = enumType("severity_level", "note warning error failure");

    IGTypeStatic(TypeCat cat, String id, long left, long right, boolean asc, boolean constrained, IGType elem, String[] lits) {
        super(cat, id, left, right, asc, constrained, elem, lits);
    }

    static IGTypeStatic enumType(String id, String lits) {
        String[] l = lits.split(" ");
        return new IGTypeStatic(TypeCat.ENUM, id, 0, l.length - 1, true, true, null, l);
    }

    static IGTypeStatic integer(long left, long right, boolean asc) {
        return new IGTypeStatic(TypeCat.INTEGER, "integer", left, right, asc, true, null, null);
    }

    IGTypeStatic array(long left, long right, boolean asc) {
        return new IGTypeStatic(TypeCat.ARRAY, getId(), left, right, asc, true, fElementType, null);
    }

    public IGRange getStaticRange() {
        return fCat == TypeCat.ARRAY ? null : new IGRange(bound(fLeft, null), bound(fRight, null), IGStaticValue.bool(fAscending, null), null);
    }

    private IGStaticValue bound(long value, SourceLocation location) {
        return new IGStaticValue(fCat == TypeCat.ARRAY ? INTEGER : this, location, value);
    }

    public IGStaticValue getStaticLeft(SourceLocation location) throws ZamiaException {
        return bound(fLeft, location);
    }

    public IGStaticValue getStaticRight(SourceLocation location) throws ZamiaException {
        return bound(fRight, location);
    }

    public boolean isAscending() { return fAscending; }

    /**
     * Always false in this stub, whereas zamia reports true for its universal integer and real
     * types.
     */
    public boolean isUniversal() { return false; }

    public IGTypeStatic getElementType() { return (IGTypeStatic) fElementType; }
}
