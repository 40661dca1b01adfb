/*
 * Entry point that, when constructed, gets the display, builds the game canvas and makes sure save
 * data exists, then shows that canvas on the first start; pause and destroy do nothing.
 */
package brideren.com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Bootstrap;
import unnamed.GameCanvas;
import unnamed.SaveData;

public class GameMidlet extends MIDlet
{
  public Display display;
  public GameCanvas canvas;
  public static Bootstrap smsSender;
  public boolean needsStart;

  public GameMidlet()
  { System.out.println("START");
    this.needsStart = true;
    this.display = Display.getDisplay(this);

    this.canvas = new GameCanvas(this);
    SaveData.createIfMissing();
  }

  public void startApp() throws MIDletStateChangeException {
    // The flag limits setCurrent to the first startApp, so a resume after a pause leaves whatever
    // screen is current in place.
    if (this.needsStart)
    {
      this.display.setCurrent(this.canvas);
      this.needsStart = false;
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }
}
