package unnamed;

public final class Marker
{

    public byte kind;
    public short x;
    public short y;
    public boolean facingRight;

    public Marker(byte kind, int x, int y)
    {
        this.kind = kind;
        // A negative kind means facing left.
        this.facingRight = this.kind >= 0;
        this.x = (short)x;
        this.y = (short)y;
    }
}
