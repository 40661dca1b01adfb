/*
 * Converts a TaggedValue to bytes and back, using DataOutputStream and DataInputStream in Java's
 * big-endian binary format. The kind code (1 short, 2 int, 3 long, 4 boolean, 5 string) is not
 * written into the bytes, so decode must be given the same kind that encode used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ValueCodec {

    /**
     * Sizes are 2, 4, 8 or 1 bytes for kinds 1 to 4. An unmatched kind writes nothing and yields
     * an empty array, and an exception prints a message and yields null.
     */
    public static byte[] encode(TaggedValue aObj) {
        byte[] byteData = null;
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dios = new DataOutputStream(bytesOut);
            switch (aObj.kind) {
                case 1:
                    dios.writeShort(aObj.shortValue);
                    break;
                case 2:
                    dios.writeInt(aObj.intValue);
                    break;
                case 3:
                    dios.writeLong(aObj.longValue);
                    break;
                case 4:
                    dios.writeBoolean(aObj.boolValue);
                    break;
                case 5:
                    // writeUTF writes a 2-byte length followed by modified UTF-8 bytes.
                    dios.writeUTF(aObj.stringValue);
                    break;
            }
            // Taken before closing; the buffered bytes are all in bytesOut once the write call
            // returns.
            byteData = bytesOut.toByteArray();
            dios.close();
            bytesOut.close();
        } catch (Exception e) {
            System.out.println("Error:" + e.toString());
        }
        return byteData;
    }

    /**
     * Reads only as many bytes as the kind needs, and ignores any extra bytes. Data that is too
     * short, or an unmatched kind, leaves the result null.
     */
    public static TaggedValue decode(byte[] aData, int kind) {
        TaggedValue result = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(aData);
            DataInputStream dis = new DataInputStream(bais);
            switch (kind) {
                case 1:
                    result = new TaggedValue(dis.readShort());
                    break;
                case 2:
                    result = new TaggedValue(dis.readInt());
                    break;
                case 3:
                    result = new TaggedValue(dis.readLong());
                    break;
                case 4:
                    result = new TaggedValue(dis.readBoolean());
                    break;
                case 5:
                    result = new TaggedValue(dis.readUTF());

                    break;
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
            System.out.println("Error:" + e.toString());
        }
        return result;
    }
}
