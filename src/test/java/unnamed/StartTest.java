/*
 * Starts the MIDlet on a fresh store and answers the music question with each soft key, checking
 * the value saved in the music slot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends EmulatorTest
{
    @Test
    public void firstStartMakesTheStoreAndAsksForMusic() throws Exception
    {
        start();
        assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
        // By the time state 94 is reached, the store holds 18 records.
        waitFor(() -> GameScreen.state == 94);
        assertEquals(18, storedCount());
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.state == 4);
        assertEquals(1, SaveData.getRecord(SaveData.musicSlot));
    }

    @Test
    public void declinedMusicStaysOff() throws Exception
    {
        startToMenu(RIGHT_SOFT);
        assertEquals(0, SaveData.getRecord(SaveData.musicSlot));
    }
}
