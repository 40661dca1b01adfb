package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The towers' shots in flight, in a fixed number of slots. Positions are in hundredths of a pixel
 * of the field and velocities in hundredths of a pixel per tick. Kind 0 flies straight to a fixed
 * point and is freed there; the tower that fired it deals its own damage. Kind 1 homes on a ghost
 * and slows it on arrival. A shot fired while every slot is busy is dropped.
 */
public final class EffectPool
{

    public boolean[] active;
    public byte[] kind;
    public byte[] level;
    public int[] x;
    public int[] y;
    public int[] vx;
    public int[] vy;
    public int[] targetX;
    public int[] targetY;
    public byte[] target;
    public int[] slowTime;
    public int[] speed;

    public EffectPool(int size)
    {
        active = new boolean[size];
        kind = new byte[size];
        level = new byte[size];
        x = new int[size];
        y = new int[size];
        vx = new int[size];
        vy = new int[size];
        targetX = new int[size];
        targetY = new int[size];
        target = new byte[size];
        slowTime = new int[size];
        speed = new int[size];
    }

    /**
     * Takes the first free slot and starts a shot there; returns -1 when the pool is full.
     */
    private int launch(int fxType, int sx, int sy, int speedX, int speedY, int towerLevel)
    {
        for (int i = 0; i < active.length; i++)
        {
            if (!active[i])
            {
                active[i] = true;
                kind[i] = (byte) fxType;
                level[i] = (byte) towerLevel;
                x[i] = sx * 100;
                y[i] = sy * 100;
                vx[i] = speedX;
                vy[i] = speedY;
                target[i] = -1;
                return i;
            }
        }
        return -1;
    }

    /**
     * A straight shot from (sx, sy) to the point (tx, ty).
     */
    public final void fire(int fxType, int sx, int sy, int speedX, int speedY, int effectType, int effectValue, int towerLevel, int tx, int ty)
    {
        int i = launch(fxType, sx, sy, speedX, speedY, towerLevel);
        if (i >= 0)
        {
            targetX[i] = tx * 100;
            targetY[i] = ty * 100;
        }
    }

    /**
     * A shot that follows ghost targetGhost at speed and slows it for slowMillis milliseconds on arrival.
     */
    public final void fire(int fxType, int sx, int sy, int speedX, int speedY, int effectType, int effectValue, int towerLevel, byte targetGhost, int speed, int slowMillis, int energyDrain, int extra)
    {
        int i = launch(fxType, sx, sy, speedX, speedY, towerLevel);
        if (i >= 0)
        {
            target[i] = targetGhost;
            this.speed[i] = speed;
            slowTime[i] = slowMillis;
        }
    }

    /**
     * One play tick: a homing shot first turns toward its ghost's current place. A shot that
     * would reach its point within this tick arrives and is freed.
     */
    public final void update()
    {
        for (int i = 0; i < active.length; i++)
        {
            if (!active[i])
                continue;
            Ghost ghost = null;
            if (target[i] >= 0)
            {
                ghost = GameScreen2.instance.sprites[target[i]];
                if (!ghost.onBoard)
                {
                    active[i] = false;
                    continue;
                }
                targetX[i] = ghost.screenX * 100;
                targetY[i] = ghost.screenY * 100;
            }
            int dist = Tables.distance(targetX[i], targetY[i], x[i], y[i]);
            if (ghost != null && dist > 0)
            {
                vx[i] = (targetX[i] - x[i]) * speed[i] / dist;
                vy[i] = (targetY[i] - y[i]) * speed[i] / dist;
            }
            if (dist <= Tables.distance(0, 0, vx[i], vy[i]))
            {
                active[i] = false;
                if (ghost != null && ghost.slowTimer < slowTime[i])
                    ghost.slowTimer = slowTime[i];
            } else
            {
                x[i] += vx[i];
                y[i] += vy[i];
            }
        }
    }

    /**
     * Each shot is a dot that grows with the tower's level: magenta for a straight shot, cyan for
     * a slowing one.
     */
    public final void drawEffects(Graphics g, int offsetX, int offsetY)
    {
        for (int i = 0; i < active.length; i++)
        {
            if (active[i])
            {
                int r = 1 + level[i] / 2;
                g.setColor(kind[i] == 0 ? 16711935 : 65535);
                g.fillArc(offsetX + x[i] / 100 - r, offsetY + y[i] / 100 - r, r * 2, r * 2, 0, 360);
            }
        }
    }
}
