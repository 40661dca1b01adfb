package unnamed;

import brideren.com.GameMidlet;

/**
 * Run once as the canvas is built: it gives the MIDlet its SMS sender.
 */
public final class GameInit
{
    public GameInit()
    {
        GameMidlet.smsSender = new Bootstrap();
    }
}
