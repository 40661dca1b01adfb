package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Stand-in for the Nokia UI API's device control, which no package serves: the vibrator is the
 * phone's, so the request goes on to MIDP's own Display.vibrate of the running MIDlet.
 */
public final class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate((int) duration);
    }
}
