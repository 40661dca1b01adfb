/*
 * Holds a kind byte and a position narrowed to short; drawn is fixed at construction from the sign
 * of kind.
 */
package unnamed;

public final class Marker
{

    public byte kind;
    public short x;
    public short y;
    public boolean drawn;

    public Marker(byte kind, int x, int y)
    {
        this.kind = kind;
        // A negative kind is not drawn.
        this.drawn = this.kind >= 0;
        this.x = (short)x;
        this.y = (short)y;
    }
}
