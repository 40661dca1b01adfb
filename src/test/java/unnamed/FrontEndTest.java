/*
 * Checks the front end by pressing keys in the running MIDlet: menu movement and the exit prompt,
 * settings saved or dropped, the high-score table, help and about pages, and the story and
 * survival level pickers. Each test reaches the main menu through startToMenu. After each press it
 * waits on GameScreen.state or a field of canvas.introScreen rather than asserting at once. Tests
 * that need earlier progress seed the record store with saved before starting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrontEndTest extends EmulatorTest
{
    @Test
    public void mainMenuMovesAndTheExitPromptQuitsOrReturns() throws Exception
    {
        startToMenu(LEFT_SOFT);
        GameScreen front = midlet.canvas.introScreen;
        press(DOWN, DOWN);
        waitFor(() -> front.menuIndex == 2);
        // Three UPs from index 2 go past the top and come round to 4.
        press(UP, UP, UP);
        waitFor(() -> front.menuIndex == 4);
        // RIGHT_SOFT opens state 95. There RIGHT_SOFT returns to the menu (4), and LEFT_SOFT
        // reaches 21 with the canvas stopped.
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.state == 95);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.state == 4);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.state == 95);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.state == 21 && !midlet.canvas.running);
    }

    @Test
    public void settingsSaveMusicAndVibration() throws Exception
    {
        startToMenu(LEFT_SOFT);
        // The third item opens settings (state 10). RIGHT, DOWN, RIGHT change two options, and
        // LEFT_SOFT keeps them.
        press(DOWN, DOWN, FIRE);
        waitFor(() -> GameScreen.state == 10);
        press(RIGHT, DOWN, RIGHT, LEFT_SOFT);
        waitFor(() -> GameScreen.state == 4);
        int[] records = stored();
        assertEquals(0, records[0]);
        assertEquals(1, records[2]);

        // a restart reads them back from the store
        midlet.canvas.hideNotify();
        // The in-memory slot and the options are reset first, so the values checked after the
        // restart can only come from the store.
        SaveData.setRecord(SaveData.vibrationSlot, 0);
        GameScreen.options = new byte[] {12, 33};
        startToMenu(RIGHT_SOFT);
        assertEquals(1, SaveData.getRecord(SaveData.vibrationSlot));
        press(DOWN, DOWN, FIRE);
        waitFor(() -> GameScreen.state == 10);
        // 32 rather than the 33 set above shows that the restart applied the saved setting.
        assertEquals(32, GameScreen.options[1]);
    }

    @Test
    public void backLeavesTheSettingsUnsaved() throws Exception
    {
        startToMenu(LEFT_SOFT);
        press(DOWN, DOWN, FIRE);
        waitFor(() -> GameScreen.state == 10);
        // RIGHT_SOFT leaves settings without keeping the change RIGHT made.
        press(RIGHT, RIGHT_SOFT);
        waitFor(() -> GameScreen.state == 4);
        assertEquals(0, stored()[0]);
    }

    @Test
    public void highScoresShowTheTwelveSurvivalRecords() throws Exception
    {
        // Record 3 is 120 and record 14 is 4567. The table shows them first and last, " 120" with
        // a space before it and "4567" filling the same width.
        saved(0, 0, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4567);
        startToMenu(LEFT_SOFT);
        press(DOWN, FIRE);
        waitFor(() -> GameScreen.state == 7);
        String[] lines = midlet.canvas.introScreen.scoreLines;
        assertEquals(12, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" 120"));
        assertTrue(lines[11], lines[11].endsWith("4567"));
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.state == 4);
    }

    @Test
    public void helpTurnsEightPagesInTurnAndAboutShows() throws Exception
    {
        startToMenu(LEFT_SOFT);
        GameScreen front = midlet.canvas.introScreen;
        // Help is state 13. Each FIRE turns GameScreen.helpPage on by one and replaces helpLines
        // with another array.
        press(UP, UP, FIRE);
        waitFor(() -> GameScreen.state == 13);
        String[] first = front.helpLines;
        for (int page = 1; page < 8; page++)
        {
            press(FIRE);
            final int expected = page;
            waitFor(() -> GameScreen.helpPage == expected);
            assertNotSame(first, front.helpLines);
        }
        // One FIRE past page 7 wraps back to page 0.
        press(FIRE);
        waitFor(() -> GameScreen.helpPage == 0);
        // RIGHT_SOFT leaves help, then UP and FIRE open the about page, state 16.
        press(RIGHT_SOFT, UP, FIRE);
        waitFor(() -> GameScreen.state == 16);
        assertTrue(GameScreen.aboutLines.length > 1);
    }

    @Test
    public void theFirstStartShowsTheTrialNoticeThenTheModeMenu() throws Exception
    {
        startToMenu(LEFT_SOFT);
        // On a first run FIRE leads to state 101, then to the mode menu, 23. RIGHT_SOFT there
        // backs out to the main menu.
        press(FIRE);
        waitFor(() -> GameScreen.state == 101);
        press(FIRE);
        waitFor(() -> GameScreen.state == 23);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.state == 4);
    }

    @Test
    public void storyListMovesOnlyUpToTheUnlockedLevel() throws Exception
    {
        // Record 1 is 2, and the list stops at index 2. Its index i starts level i + 1, so here
        // levels 1 to 3 are open.
        saved(0, 2);
        startToMenu(LEFT_SOFT);
        GameScreen front = midlet.canvas.introScreen;
        press(FIRE);
        waitFor(() -> GameScreen.state == 101);
        press(FIRE);
        waitFor(() -> GameScreen.state == 23);
        press(FIRE);
        waitFor(() -> GameScreen.state == 26);
        TileMap preview = front.mapLayer;
        press(DOWN);
        waitFor(() -> front.mapIndex == 1);
        assertNotSame(preview, front.mapLayer);
        press(DOWN, DOWN, DOWN);
        // The three extra DOWNs would pass index 2; the pause lets all of them be handled before
        // the check.
        Thread.sleep(200);
        assertEquals(2, front.mapIndex);
        press(FIRE);
        waitFor(() -> GameCanvas.state == 7);
        // Index 2 starts level 3, and a subScreen is built before the level.
        assertEquals(3, GameCanvas.level);
        assertNotNull(midlet.canvas.subScreen);
    }

    @Test
    public void survivalGridOffersLevelsElevenToTwentyTwo() throws Exception
    {
        startToMenu(LEFT_SOFT);
        GameScreen front = midlet.canvas.introScreen;
        press(FIRE);
        waitFor(() -> GameScreen.state == 101);
        press(FIRE, DOWN, FIRE);
        waitFor(() -> GameScreen.state == 29);
        // Twelve DOWNs end on index 11, which starts level 22. Survival index i gives level i +
        // 11, so the default index 0 in startSurvival is level 11.
        for (int i = 0; i < 12; i++)
            press(DOWN);
        waitFor(() -> front.mapIndex == 11);
        press(FIRE);
        waitForPlay();
        assertEquals(22, GameCanvas.level);
        assertEquals(22, GameScreen2.level);
    }
}
