/*
 * Holds one value of type short, int, long, boolean or String. kind records which field holds it:
 * 1 short, 2 int, 3 long, 4 boolean, 5 String.
 */
package unnamed;

public final class TaggedValue {
    public int kind;
    public short shortValue;
    public int intValue;
    public long longValue;
    public boolean boolValue;
    public String stringValue;

    public TaggedValue(short value) {
        stringValue = null;
        // kind is -1 only while the constructor runs. Each constructor ends by setting its own
        // code.
        kind = -1;
        shortValue = value;
        kind = 1;
    }

    public TaggedValue(int value) {
        stringValue = null;
        kind = -1;
        intValue = value;
        kind = 2;
    }

    public TaggedValue(long value) {
        stringValue = null;
        kind = -1;
        longValue = value;
        kind = 3;
    }

    public TaggedValue(boolean value) {
        stringValue = null;
        kind = -1;
        boolValue = value;
        kind = 4;
    }

    public TaggedValue(String value) {
        stringValue = null;
        kind = -1;
        stringValue = value;
        kind = 5;
    }
}
