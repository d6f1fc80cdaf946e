// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import org.zamia.SourceLocation;
import org.zamia.ZamiaException;

public class IGStaticValue extends IGOperation {
    private final long fNum;
    final String fBits;

    IGStaticValue(IGType type, SourceLocation location, long num) {
        super(type, location);
        fNum = num;
        fBits = null;
    }

    IGStaticValue(IGType type, SourceLocation location, String bits) {
        super(type, location);
        fNum = 0;
        fBits = bits;
    }

    static IGStaticValue bool(boolean value, SourceLocation location) {
        return new IGStaticValue(IGTypeStatic.BOOLEAN, location, value ? 1 : 0);
    }

    /** Integer value, or the position of an enumeration literal in its type. */
    public long getNum() { return fNum; }

    /** Image of an enumeration value, e.g. "'1'" or "true". */
    public String getEnumLiteral() { return getType().getEnumLiteral((int) fNum); }

    /** Value of a std_logic array, one character per element from the left (the MSB of a number): "01UZ". */
    public String getBits() { return fBits; }

    /** Default value: the left bound of a scalar type, all 'U' for an array. */
    public static IGStaticValue generateZ(IGTypeStatic type, SourceLocation location) throws ZamiaException {
        if (type.getCat() != IGType.TypeCat.ARRAY) {
            return type.getStaticLeft(location);
        } else if (type.getLength() < 0) {
            throw new ZamiaException("array type without bounds: " + type.toHRString(), location);
        }
        return new IGStaticValue(type, location, "U".repeat(type.getLength()));
    }

    @Override
    public String toHRString() {
        return fBits != null ? '"' + fBits + '"' : getType().getCat() == IGType.TypeCat.INTEGER ? Long.toString(fNum) : getEnumLiteral();
    }
}
