package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import brideren.com.GameMidlet;

import static org.junit.Assert.assertTrue;

/**
 * Boots MicroEmulator once per JVM without a window and starts the real GameMidlet in it for each
 * test, on a fresh record store, then drives it with the phone's keys.
 */
public abstract class EmulatorTest
{
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    /** The host's device; it counts the vibrator's use. */
    public static class Phone extends J2SEDevice
    {
        public static int vibrations;

        public boolean vibrate(int duration)
        {
            vibrations++;
            return true;
        }
    }

    private static Common common;
    protected static MemoryRecordStoreManager store;
    protected GameMidlet midlet;
    protected DisplayAccess display;

    @BeforeClass
    public static void boot()
    {
        if (common != null)
            return;
        EmulatorContext context = new EmulatorContext()
        {
            final org.microemu.DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Phone.class);
    }

    /** Each test begins as a first run of the program: a new store and the statics of a new JVM. */
    @Before
    public void newStore()
    {
        store = new MemoryRecordStoreManager();
        common.setRecordStoreManager(store);
        GameScreen2.trialStartTime = 0;
        GameScreen2.lastTickTime = 0;
        GameScreen.options = new byte[] {12, 33};
        GameCanvas.pointerKind = -1;
        GameCanvas.messageView = 0;
        GameCanvas.resultTimer = 0;
        Phone.vibrations = 0;
        billing.Billing.setPaid(false);
    }

    @After
    public void leave()
    {
        if (midlet != null)
            midlet.canvas.hideNotify();
    }

    /** Starts the MIDlet as the phone does and waits for its canvas to run. */
    protected void start() throws Exception
    {
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new GameMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        final Display screen = Display.getDisplay(midlet);
        waitFor(() -> screen.getCurrent() == midlet.canvas);
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the program and answers the music prompt with the given soft key. */
    protected void startToMenu(int musicAnswer) throws Exception
    {
        start();
        waitFor(() -> GameCanvas.state == 1 && GameScreen.state == 94);
        press(musicAnswer);
        waitFor(() -> GameScreen.state == 4 && !midlet.canvas.introScreen.scrolling);
    }

    /** A first store with the given records, as an earlier run would have left it. */
    protected static void saved(int... records) throws Exception
    {
        int[] all = new int[SaveData.recordCount];
        System.arraycopy(records, 0, all, 0, records.length);
        RecordStorage.appendRecords(all, SaveData.storeName);
    }

    /** The records as the store holds them now. */
    protected static int[] stored()
    {
        int[] all = new int[SaveData.recordCount];
        RecordStorage.loadRecords(all, SaveData.storeName);
        return all;
    }

    protected static int storedCount() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(SaveData.storeName, false);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    /** Presses and releases a key, holding it for a few ticks as a thumb does. */
    protected void press(int... keys) throws InterruptedException
    {
        for (int key : keys)
        {
            display.keyPressed(key);
            Thread.sleep(120);
            display.keyReleased(key);
            Thread.sleep(120);
        }
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        waitFor(15000, condition);
    }

    protected static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected GameScreen2 level()
    {
        return midlet.canvas.mainScreen;
    }

    /** Starts the program, music on, and plays survival level 11 with its first wave held. */
    protected GameScreen2 playSurvival() throws Exception
    {
        startToMenu(LEFT_SOFT);
        startSurvival();
        holdWave();
        return level();
    }

    /** Starts the program, music on, and plays story level 1 once its story is told. */
    protected GameScreen2 playStory() throws Exception
    {
        startToMenu(LEFT_SOFT);
        press(FIRE);
        waitFor(() -> GameScreen.state == 101);
        press(FIRE);
        return playStoryFromModeMenu();
    }

    /** From the mode menu to story level 1, once its story is told. */
    protected GameScreen2 playStoryFromModeMenu() throws Exception
    {
        waitFor(() -> GameScreen.state == 23);
        press(FIRE);
        waitFor(() -> GameScreen.state == 26);
        press(FIRE);
        waitFor(() -> GameCanvas.state == 7);
        while (!level().isStarting)
            press(RIGHT_SOFT);
        waitForPlay();
        return level();
    }

    /** From the main menu, through the trial notice and the mode menu, to survival level 11. */
    protected void startSurvival() throws Exception
    {
        press(FIRE);
        waitFor(() -> GameScreen.state == 101);
        press(FIRE);
        waitFor(() -> GameScreen.state == 23);
        press(DOWN, FIRE);
        waitFor(() -> GameScreen.state == 29);
        press(FIRE);
        waitForPlay();
    }

    protected void waitForPlay() throws InterruptedException
    {
        waitFor(() -> midlet.canvas.mainScreen != null && GameScreen2.state == 14);
    }

    /** Builds a tower of the given kind on the free slot at (col, row), moving the cursor there. */
    protected void build(int col, int row, int kind) throws InterruptedException
    {
        GameScreen2 game = level();
        moveCursor(col, row);
        press(FIRE);
        waitFor(() -> game.inMenu && game.menuState == 0);
        press(DOWN, FIRE);
        waitFor(() -> game.menuState == 3);
        for (int i = 0; i < kind; i++)
            press(DOWN);
        press(FIRE);
        waitFor(() -> !game.inMenu);
    }

    /** Keeps the first wave from setting out. */
    protected void holdWave() throws InterruptedException
    {
        GameScreen2 game = level();
        waitFor(() -> game.waveIndex == 1);
        game.roundTimer = Integer.MAX_VALUE;
    }

    /** Sends the wave now, and plays faster: the ghosts move by ticks, not by time. */
    protected void releaseWave()
    {
        GameCanvas.frameDelay = 10;
        level().roundTimer = 0;
    }

    /** Upgrades the tower under the cursor a level at a time up to the given level. */
    protected void upgradeTo(Tower tower, int top) throws InterruptedException
    {
        GameScreen2 game = level();
        for (int level = tower.level + 1; level <= top; level++)
        {
            press(FIRE, DOWN, FIRE);
            final int expected = level;
            waitFor(() -> tower.level == expected);
            press(FIRE);
            waitFor(() -> !game.inMenu);
        }
    }

    protected void moveCursor(int col, int row) throws InterruptedException
    {
        GameScreen2 game = level();
        while (game.selectedCol != col)
            press(game.selectedCol < col ? RIGHT : LEFT);
        while (game.selectedRow != row)
            press(game.selectedRow < row ? DOWN : UP);
    }
}
