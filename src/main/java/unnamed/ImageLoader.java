/*
 * Reads an image resource into memory, reverses a per-byte bit swap on it and builds an MIDP Image
 * from the result. loadImage goes through the shared instance to readResource, which reads the
 * whole stream and passes the bytes through decode before returning them. Errors in either step
 * are printed rather than thrown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{

    public static ImageLoader instance = new ImageLoader();

    /**
     * Image bytes are decoded before they reach Image.createImage. A missing or unreadable image
     * throws a RuntimeException.
     */
    public static Image loadImage(String path)
    {
        byte[] data = null;
        try
        {
            data = instance.readResource(path);
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("ResourceLoader's load_Image() Exception! ").append(ex).toString());
        }
        return Image.createImage(data, 0, data.length);
    }

    private byte[] readResource(String path)
    {
        byte[] data = null;
        try
        {
            InputStream stream = this.getClass().getResourceAsStream(path);
            // The buffer is sized by available(). When that returns 0, nothing is read or decoded
            // and null is returned.
            int size = stream.available();
            if (size > 0)
            {
                data = new byte[size];
                new DataInputStream(stream).readFully(data);
                data = ImageLoader.decode(data);
            }
            stream.close();
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("ResourceLoader's read_Bin() Exception! ").append(ex).toString());
        }
        return data;
    }

    // swaps bits 0-2 with bits 3-5 of every byte, keeping the top two bits
    private static byte[] decode(byte[] data)
    {
        int index = 0;
        while (index < data.length)
        {
            // The swap undoes itself and works in place: 0x0D (00 001 101) becomes 0x29 (00 101
            // 001), and 0x29 goes back to 0x0D.
            data[index] = (byte)(data[index] & 0xc0 | data[index] >> 3 & 7 | (data[index] & 7) << 3);
            ++index;
        }
        return data;
    }
}
