/*
 * Checks tower shots two ways: the tower tests build in a survival level and poll the game's own
 * pool, while the other tests pause the game and drive a fresh EffectPool by hand. The assertions
 * show that pool positions are held at a hundred times the fired coordinates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProjectileTest extends EmulatorTest
{
    private GameScreen2 startLevel() throws Exception
    {
        GameScreen2 game = playSurvival();
        game.gold = 1000;
        return game;
    }

    /**
     * True when any active slot holds a shot of the given kind.
     */
    private static boolean flying(EffectPool pool, int kind)
    {
        for (int i = 0; i < pool.active.length; i++)
            if (pool.active[i] && pool.kind[i] == kind)
                return true;
        return false;
    }

    @Test
    public void aBurningTowersShotsFlyToTheGhosts() throws Exception
    {
        GameScreen2 game = startLevel();
        build(2, 4, 2);
        releaseWave();
        // Passes only once a kind 0 shot has appeared and then left the pool.
        waitFor(() -> flying(game.effectPool, 0));
        waitFor(() -> !flying(game.effectPool, 0));
    }

    @Test
    public void aSlowingTowersShotHalvesAGhostsSpeedForAWhile() throws Exception
    {
        GameScreen2 game = startLevel();
        build(2, 4, 4);
        releaseWave();
        waitFor(() -> flying(game.effectPool, 1));
        Ghost ghost = game.sprites[game.effectPool.target[0]];
        waitFor(() -> ghost.slowTimer > 0);
        waitFor(() -> ghost.speed == ghost.baseSpeed / 2);
        // A ghost may leave the board before its slow ends, so its speed is checked again only
        // while it stays.
        waitFor(() -> ghost.slowTimer <= 0 || !ghost.onBoard);
        if (ghost.onBoard)
            waitFor(() -> ghost.speed == ghost.baseSpeed);
    }

    @Test
    public void aStraightShotArrivesAndIsFreed() throws Exception
    {
        GameScreen2 game = startLevel();
        game.pause();
        EffectPool pool = new EffectPool(2);
        pool.fire(0, 10, 10, 300, 0, 0, 0, 0, 40, 10);
        // The shot starts at 10 times 100, or 1000, and gains 300 per update, so nine updates
        // reach 3700, short of the target 4000.
        for (int tick = 0; tick < 9; tick++)
        {
            assertTrue(pool.active[0]);
            pool.update();
        }
        assertEquals(3700, pool.x[0]);
        // The tenth update reaches 4000, so the slot is freed.
        pool.update();
        assertFalse(pool.active[0]);
    }

    @Test
    public void aHomingShotSlowsItsGhostOnlyOnArrivalAndIsDroppedWhenItsGhostIsGone() throws Exception
    {
        GameScreen2 game = startLevel();
        game.pause();
        Thread.sleep(100);
        Ghost ghost = game.sprites[0];
        ghost.screenX = 50;
        ghost.screenY = 88;
        EffectPool pool = new EffectPool(2);
        pool.fire(1, 50, 72, 0, 400, 0, 0, 0, (byte) 0, 400, 2000, 0, 0);
        // From 7200 at 400 per update, the shot passes 7600, 8000 and 8400 without reaching the
        // ghost at 8800.
        for (int tick = 0; tick < 3; tick++)
        {
            pool.update();
            assertEquals(0, ghost.slowTimer);
        }
        pool.update();
        assertFalse(pool.active[0]);
        assertEquals(2000, ghost.slowTimer);

        // Once its ghost is off the board, this shot is dropped and the earlier slow is kept.
        pool.fire(1, 50, 72, 0, 400, 0, 0, 0, (byte) 0, 400, 3000, 0, 0);
        ghost.onBoard = false;
        pool.update();
        assertFalse(pool.active[0]);
        assertEquals(2000, ghost.slowTimer);
    }

    @Test
    public void aShotFiredIntoAFullPoolIsDropped() throws Exception
    {
        GameScreen2 game = startLevel();
        game.pause();
        EffectPool pool = new EffectPool(1);
        pool.fire(0, 10, 10, 300, 0, 0, 0, 0, 40, 10);
        // With the only slot taken, this shot is ignored, so the slot keeps the first shot's
        // position and target.
        pool.fire(0, 90, 90, 0, 300, 0, 0, 0, 90, 120);
        pool.update();
        assertEquals(1300, pool.x[0]);
        assertEquals(4000, pool.targetX[0]);
    }
}
