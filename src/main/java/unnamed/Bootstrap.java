package unnamed;

import billing.SmsBilling;

/**
 * Sends one paid SMS and shows its result: on the front end for an activation (messageView 2),
 * in the level for a purchase (messageView 0 or 1). Callers run it on a thread of its own.
 */
public final class Bootstrap
{
    public final void send(byte request)
    {
        boolean sent = SmsBilling.send(request);
        if (GameCanvas.messageView == 2)
            GameScreen.state = (byte) (sent ? 97 : 96);
        else
            GameScreen2.state = (byte) (sent ? 103 : 102);
    }
}
