/*
 * Plays levels in the running MIDlet to check the rules of play. It covers tower prices, upgrades
 * and sales, a top tower's bonus to its neighbour, lives lost to escaping ghosts and the saved
 * best score, pay for a kill, winning and losing a story level, the level menu, pointer input and
 * pausing. Most tests start from playSurvival with the first wave held and set gold directly so
 * that prices do not limit them. releaseWave then lets ghosts move at a shorter frame delay. The
 * music player's private fields are read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class LevelTest extends EmulatorTest
{
    @Test
    public void towersAreBuiltUpgradedToTheTopAndSoldForHalf() throws Exception
    {
        GameScreen2 game = playSurvival();
        // Survival starts with 30 gold. A kind-0 tower on (4,4) costs 15 and turns the tile from 2
        // to 3.
        assertEquals(30, game.gold);
        build(4, 4, 0);
        assertEquals(3, game.tileGrid[4][4]);
        assertEquals(15, game.gold);
        Tower tower = game.turrets[Tower.occupancy[4][4]];

        // With 15 gold the first upgrade, costing 90, is refused: the menu shows state 5 and the
        // level stays 0.
        press(FIRE, DOWN, FIRE);
        waitFor(() -> game.menuState == 5);
        assertEquals(0, tower.level);
        press(FIRE);
        waitFor(() -> !game.inMenu);

        game.gold = 1000;
        upgradeTo(tower, 4);
        // The four upgrades cost 90 + 170 + 270 + 390 = 920, leaving 80.
        assertEquals(1000 - 90 - 170 - 270 - 390, game.gold);
        // At level 4 the upgrade item gives state 7 and takes no gold.
        press(FIRE, DOWN, FIRE);
        waitFor(() -> game.menuState == 7);
        press(FIRE);
        waitFor(() -> !game.inMenu);

        // Selling returns half of all that was spent, (15 + 920) / 2 = 467, so gold becomes 547,
        // and the tile goes back to 2.
        press(FIRE, DOWN, DOWN, FIRE);
        waitFor(() -> game.menuState == 6);
        press(DOWN, FIRE);
        waitFor(() -> !tower.active);
        assertEquals(2, game.tileGrid[4][4]);
        assertEquals(80 + (15 + 90 + 170 + 270 + 390) / 2, game.gold);
    }

    @Test
    public void aTopTowerStrengthensItsNeighbourUntilItIsSold() throws Exception
    {
        GameScreen2 game = playSurvival();
        // The kind-1 tower at (4,4) has damage 20. Once the kind-0 tower beside it reaches level
        // 4, it gets 20 + 20 * 20 / 100 = 24, and selling that tower takes it back to 20.
        game.gold = 1000;
        build(4, 4, 1);
        Tower neighbour = game.turrets[Tower.occupancy[4][4]];
        build(4, 5, 0);
        Tower tower = game.turrets[Tower.occupancy[4][5]];
        upgradeTo(tower, 4);
        assertEquals(20 + 20 * 20 / 100, neighbour.damage);

        press(FIRE, DOWN, DOWN, FIRE);
        waitFor(() -> game.menuState == 6);
        press(DOWN, FIRE);
        waitFor(() -> !tower.active && !game.inMenu);
        assertEquals(20, neighbour.damage);
    }

    @Test
    public void buildingWithTooLittleGoldBuildsNothing() throws Exception
    {
        GameScreen2 game = playSurvival();
        // 10 is under the 15 a kind-0 tower costs, so the build is refused at state 5, and tile
        // and gold stay as they were.
        game.gold = 10;
        moveCursor(4, 4);
        press(FIRE, DOWN, FIRE, FIRE);
        waitFor(() -> game.menuState == 5);
        assertEquals(2, game.tileGrid[4][4]);
        assertEquals(10, game.gold);
    }

    @Test
    public void escapedGhostsCostLivesThenTheBestScoreIsSaved() throws Exception
    {
        // Record 2 is 1, the value the settings test saves for its second option; with it set,
        // lost lives make Phone count vibrations.
        saved(0, 0, 1);
        GameScreen2 game = playSurvival();
        game.score = 123;
        releaseWave();
        waitFor(() -> game.lives < 10);
        waitFor(() -> Phone.vibrations > 0);
        // Up to 30 s, since all 10 lives must be lost before the level returns to the main menu
        // and record 3 takes the score of 123.
        waitFor(30000, () -> GameScreen.state == 4);
        assertEquals(0, game.lives);
        assertEquals(123, stored()[3]);
    }

    @Test
    public void aKillPaysGoldAndScore() throws Exception
    {
        GameScreen2 game = playSurvival();
        game.gold = 1000;
        build(2, 4, 1);
        int gold = game.gold;
        // One energy, so the first hit from the tower at (2,4) kills the first ghost.
        game.sprites[0].energy = 1;
        releaseWave();
        waitFor(() -> game.score > 0);
        // Paused so that gold and score stop changing before they are compared.
        game.pause();
        Thread.sleep(100);
        // A kill adds its score to gold as well, and remaining drops by one per 2 points: score 2
        // means one kill and 9 ghosts left.
        assertEquals(gold + game.score, game.gold);
        assertEquals(10 - game.score / 2, Ghost.remaining);
    }

    @Test
    public void aStoryLevelTellsItsStoryThenIsWonInPlayAndUnlocksTheNext() throws Exception
    {
        // A registered store, so that the two-minute trial does not end the level.
        saved(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1);
        startToMenu(LEFT_SOFT);
        press(FIRE);
        GameScreen2 game = playStoryFromModeMenu();
        // Faster play; towers beside the most path first, one of the first kind whenever the gold
        // allows.
        GameCanvas.frameDelay = 10;
        // Build cells in order. Each tower waits up to two minutes for the kind-0 price, and the
        // loop stops once the level is won or lost.
        int[][] slots = {{4, 3}, {6, 7}, {2, 3}, {4, 7}, {6, 3}, {8, 7}, {4, 5}, {6, 5}, {2, 5}, {8, 5},
                {4, 1}, {6, 9}, {4, 8}, {6, 8}, {2, 8}, {8, 8}, {4, 2}, {6, 2}, {2, 2}, {8, 2}};
        for (int[] slot : slots)
        {
            waitFor(120000, () -> game.gold >= Tables.towerCosts[0][0] || game.gameWon || game.gameOver);
            if (game.gameWon || game.gameOver)
                break;
            build(slot[0], slot[1], 0);
        }
        // Winning level 1 moves straight on to level 2 in state 7 and writes 1 to record 1.
        waitFor(120000, () -> GameCanvas.level == 2 && GameCanvas.state == 7);
        assertEquals(1, stored()[1]);
    }

    @Test
    public void aLostStoryLevelEndsInTheStoryPanel() throws Exception
    {
        // Setting gameOver makes the level a loss. The game then opens state 13 at StoryPanel
        // stage 11, and record 1 stays 0.
        playStory().gameOver = true;
        waitFor(() -> GameCanvas.state == 13);
        assertEquals(11, StoryPanel.stage);
        assertEquals(0, stored()[1]);
    }

    @Test
    public void theLevelMenuReplaysSavesMusicShowsHelpAndLeaves() throws Exception
    {
        startToMenu(LEFT_SOFT);
        startSurvival();
        GameScreen2 first = level();
        // Survival plays track 4. LEFT_SOFT opens the level menu (13), and FIRE replays (12) into
        // play on the same track.
        assertEquals(4, track());
        press(LEFT_SOFT);
        waitFor(() -> GameScreen2.state == 13);
        press(FIRE);
        waitFor(() -> GameScreen2.state == 12);
        waitForPlay();
        assertEquals(4, track());

        // menuMode 1 holds the settings. RIGHT and FIRE turn music off, so record 0 becomes 0 and
        // the track becomes -1.
        press(LEFT_SOFT, DOWN, FIRE);
        waitFor(() -> first.menuMode == 1);
        press(RIGHT, FIRE);
        waitFor(() -> first.menuMode == 0);
        assertEquals(0, stored()[0]);
        assertEquals(-1, track());

        // Help from the level menu starts on page 1. From menuMode 3, RIGHT_SOFT, DOWN and FIRE
        // leave for the main menu.
        press(DOWN, FIRE);
        waitFor(() -> first.menuMode == 2);
        press(FIRE);
        waitFor(() -> GameScreen.helpPage == 1);
        press(RIGHT_SOFT, DOWN, FIRE);
        waitFor(() -> first.menuMode == 3);
        press(RIGHT_SOFT, DOWN, FIRE);
        waitFor(() -> GameScreen.state == 4);
    }

    @Test
    public void aPressOnTheFieldMovesTheCursorThere() throws Exception
    {
        startToMenu(LEFT_SOFT);
        startSurvival();
        GameScreen2 game = level();
        // Cells are 16 pixels wide from an origin at (32, 56). The point (32 + 3 * 16 + 5, 56 + 7
        // * 16 + 5) = (85, 173) lies inside column 3, row 7.
        display.pointerPressed(32 + 3 * 16 + 5, 56 + 7 * 16 + 5);
        waitFor(() -> game.selectedCol == 3 && game.selectedRow == 7);
        display.pointerDragged(32 + 8 * 16 + 5, 56 + 2 * 16 + 5);
        waitFor(() -> game.selectedCol == 8 && game.selectedRow == 2);
        display.pointerReleased(32 + 8 * 16 + 5, 56 + 2 * 16 + 5);
        // After the release the keys move on from the dragged cell, so LEFT gives column 7.
        press(LEFT);
        waitFor(() -> game.selectedCol == 7);
    }

    @Test
    public void leavingTheScreenPausesAndComingBackOpensTheMenu() throws Exception
    {
        startToMenu(LEFT_SOFT);
        startSurvival();
        Display screen = Display.getDisplay(midlet);
        // A Form taking the display stops the canvas: frameCounter holds still for 300 ms and the
        // music player is let go.
        screen.setCurrent(new Form("call"));
        waitFor(() -> !midlet.canvas.running);
        short frame = GameCanvas.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, GameCanvas.frameCounter);
        assertFalse(playing());
        screen.setCurrent(midlet.canvas);
        // Showing the canvas again reopens the level menu (13), ticks resume and music plays
        // again.
        waitFor(() -> GameScreen2.state == 13);
        waitFor(() -> GameCanvas.frameCounter != frame);
        assertTrue(playing());
    }

    /** The track the music player holds: -1 when stopped. */
    private int track() throws Exception
    {
        return (Integer) musicPlayer("track");
    }

    private boolean playing() throws Exception
    {
        return musicPlayer("player") != null;
    }

    /**
     * Reads the named private field of the canvas's SoundPlayer. track comes back as an Integer,
     * and player is null while no music plays.
     */
    private Object musicPlayer(String name) throws Exception
    {
        Field field = SoundPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet.canvas.musicPlayer);
    }
}
