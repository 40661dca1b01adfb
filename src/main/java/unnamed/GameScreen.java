/*
 * Runs the front end of a MIDP game as a state machine keyed by the static byte state. The screens
 * are intro logos, a music prompt, the main menu over a sliding background animation, score
 * records, settings with a save step, help and about pages, a mode menu and two level-select
 * lists, plus exit and activation screens. Each update call first applies the key flags that
 * handleKey set, then advances the current state. paint draws that state's screen followed by its
 * soft-key labels. Most screens come as a setup state that loads data and sets redraw, then a
 * display state that waits for input, and back leads to a short exit state that returns to state
 * 3. Choosing a level writes GameCanvas.level and hands control to GameCanvas state 2.
 */
package unnamed;

import brideren.com.GameMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameScreen {

    /**
     * The key flags are set by handleKey and consumed, then cleared, by applyInput at the start of
     * the next update, so each flag stands for a single press.
     */
    public boolean keyRight = false;
    public boolean keyLeft = false;
    public boolean keyDown = false;
    public boolean keyUp = false;
    public boolean keyBack = false;
    public boolean keyFire = false;
    /**
     * The first key event that handleKey accepts clears this flag, and only applyInput sets it
     * again. Any further key events before the next update are ignored.
     */
    public static boolean inputReady = true;

    public GameCanvas canvas;
    public Image[] germImages;
    public Image[] drugImages;
    /**
     * Filled by aboutText in state 15 and drawn twice by paint in state 16, as a shadow and then
     * the text.
     */
    public static String[] aboutLines;
    /**
     * Rebuilt by helpText whenever helpPage changes, in state 12 and on each fire press in state
     * 13.
     */
    public String[] helpLines;
    /**
     * The total number of help pages. helpText has text for pages 0 to 7, and onFire wraps
     * helpPage back to 0 when it reaches this count.
     */
    public static byte helpPageCount = (byte) 8;
    /**
     * The preview tile map for the selected level. A new TileMap replaces it each time the
     * selection changes or a list screen is set up.
     */
    public TileMap mapLayer;
    /**
     * The selected row in the level lists. mapScroll is the first row shown, and states 25 and 28
     * reset both to 0.
     */
    public byte mapIndex;
    public byte mapScroll;
    /**
     * Holds the strip image for the current level list: "/img/storylist" in state 25 and
     * "/img/font1" in state 28. The list painters show one cell of it at a time through a clip.
     */
    public Image fontImage;
    /**
     * The cursor into menuItems, moved by wrapIndex. menuCursor below is the separate cursor into
     * options on the settings screen.
     */
    public byte menuIndex;
    public byte menuCursor;
    /**
     * Loaded by loadBackground and drawn centred behind every menu screen. gameBackground is
     * loaded lazily by drawMenuAnimation and dropped by loadBackground when the background id
     * changes.
     */
    public Image menuBackground;
    public Image gameBackground;
    /**
     * The id of the background now held in menuBackground. With -1, the first loadBackground call
     * always loads, whatever id is asked for.
     */
    public byte bgIndex = (byte) -1;
    /**
     * Static, so the highlight image is loaded once for all menus; loadMenuImages fills only index
     * 1.
     */
    public static Image[] menuImages;
    /**
     * The horizontal position of the highlight sweep. It advances by 6 per update and wraps at
     * 150, and drawButtonMenu offsets its highlight clip by it.
     */
    public static int cursorTick;
    /**
     * A pending cursor move: 1 for down, -1 for up, 0 for none. selectNext and selectPrevious set
     * it, and wrapIndex or update state 10 consumes it and sets it back to 0.
     */
    public static byte keyDirection;
    public Image[] logoImages;
    public byte introStep = 0;
    public byte logoCount = (byte) 2;
    /**
     * Static, so paint, update, the key handlers and the constructor all share one screen state.
     */
    public static byte state;
    /**
     * Points at the list the current button menu shows: mainMenuItems from state 3, or
     * modeMenuItems from state 22. Each entry is both a BitmapText.labels index and the code that
     * onFire switches on.
     */
    public static byte[] menuItems;
    public static byte[] buildMenuItems = new byte[]{(byte) 30, (byte) 27};
    public static byte[] towerMenuItems = new byte[]{(byte) 30, (byte) 28, (byte) 29};
    public static byte[] cannotBuildItems = new byte[]{(byte) 30};
    public static byte[] cannotUpgradeItems = new byte[]{(byte) 30};
    public static byte[] noFundsItems = new byte[]{(byte) 30};
    public static byte[] upgradedItems = new byte[]{(byte) 30};
    public static byte[] sellConfirmItems = new byte[]{(byte) 23, (byte) 22};
    public byte saveTicks = (byte) 0;
    /**
     * One line per score record. State 6 fills all 12 from consecutive SaveData slots starting at
     * scoreSlot, and state 7 centres them with drawTextPanel.
     */
    public String[] scoreLines = new String[]{"", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * The settings values, stored as label ids so that drawButtonMenu shows the current choice.
     * Index 0 holds 12 or 13 for music and index 1 holds 32 or 33 for vibration. State 19 saves 12
     * and 32 as 1, and anything else as 0.
     */
    public static byte[] options = new byte[]{(byte) 12, (byte) 33};
    public byte[] mainMenuItems = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4};
    /**
     * The mode menu codes. onFire in state 23 maps 34 to the list setup 25 and 35 to the grid
     * setup 28.
     */
    public byte[] modeMenuItems = new byte[]{(byte) 34, (byte) 35};
    /**
     * The zero-based help page, static so paintSoftKeys can show it as "n/8>".
     */
    public static byte helpPage = (byte) 0;
    public static byte[] pauseMenuItems = new byte[]{(byte) 26, (byte) 2, (byte) 3, (byte) 4, (byte) 25};

    /**
     * Set when a screen is entered or its content changes. The paint cases that test it repaint
     * the background once and clear it, and later frames draw over the previous frame.
     */
    public boolean redraw = true;
    /**
     * Four-step cycles indexed by tick / 2 (0..3). lanePattern picks germ and drug frames 0, 1, 2,
     * 1 and a vertical bob of 0, 2, 4, 2 px, and lanePattern2 gives the opposite bob of 4, 2, 0,
     * 2. lanePattern also sets the order in which rows become active.
     */
    public int[] lanePattern = new int[]{0, 1, 2, 1};
    public int[] lanePattern2 = new int[]{2, 1, 0, 1};

    /**
     * Counts 0..7 and is advanced once per drawMenuAnimation call, so each sprite frame lasts two
     * paints.
     */
    public int tick = 0;
    /**
     * 280 is used only for the first slide-in. Setup states 6, 9, 12, 15 and 23 set animX to 0
     * and scrolling to false, so the slide is not repeated after returning to the menu.
     */
    public int animX = 280;
    /**
     * True only during the first slide-in of gameBackground from animX 280. While it is true no
     * row animates, and the setup states clear it.
     */
    public boolean scrolling = true;
    /**
     * The rows (top, middle, bottom) that may animate. Every assignment in the code sets at most
     * one of them to true.
     */
    public boolean[] laneActive = new boolean[3];
    /**
     * The step in lanePattern, 0..3. The row that animates is lanePattern[laneIndex], so rows run
     * top, middle, bottom, middle, then repeat.
     */
    public int laneIndex = 0;

    /**
     * Because state is static, the start state given here is the one that every later paint and
     * update sees.
     */
    public GameScreen(GameCanvas canvas, byte startState) {
        this.canvas = canvas;
        state = startState;
        menuIndex = (byte) 0;
    }

    /**
     * Draws the current state's screen, then paintSoftKeys adds the corner labels. Setup and exit
     * states have no case here and draw nothing of their own.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case (byte) 1:
                // Clears the screen to white for the logo screen.
                g.setColor(16777215);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (introStep == (byte) 0) {
                    g.drawImage(logoImages[introStep], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                    break;
                }
                // On a 128 px wide screen the second logo is anchored bottom-left (anchor 36,
                // BOTTOM|LEFT) rather than centred.
                if (GameCanvas.screenWidth == 128) {
                    g.drawImage(logoImages[1], 0, GameCanvas.screenHeight, 36);
                    break;
                }
                g.drawImage(logoImages[1], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                break;
            // The main menu uses background id 0 and every other screen uses id 1. Moving between
            // them makes loadBackground reload the background and drop gameBackground.
            case (byte) 4:
                if (this.redraw) {
                    this.redraw = false;
                    loadBackground(g, 0);
                }
                drawMenuAnimation(g);
                // The buttons are shifted 15 px down below the animation. The translate is undone
                // so the soft keys are drawn at screen coordinates.
                g.translate(0, 15);
                drawButtonMenu(g, -1, menuItems, menuIndex);
                g.translate(0, -15);
                break;
            case (byte) 7:
                if (this.redraw) {
                    this.redraw = false;
                    loadBackground(g, 1);
                }
                // A green outline one pixel outside the 176 x 208 gradient panel at (32, 56), the
                // same frame used by the about screen.
                g.setColor(65280);
                g.drawRect(31, 55, 178, 210);
                GameScreen2.drawGradientBox(g, 32, 56, 176, 208, 13582, 25862);
                drawTextPanel(g, 14, this.scoreLines);
                break;
            case (byte) 10:
                if (this.redraw) {
                    this.redraw = false;
                    loadBackground(g, 1);
                }
                drawButtonMenu(g, -1, options, menuCursor);
                break;
            case (byte) 13:
                if (this.redraw) {
                    this.redraw = false;
                    loadBackground(g, 1);
                }
                g.setColor(65280);
                g.translate(32, 0);
                // Each block is drawn twice: black first, then green one pixel up and to the left,
                // which gives a shadow. With the 32 px translate and GameCanvas.scrollX at 0, x =
                // 88 puts the text centre at 120, the middle of the 176 px panel that starts at x
                // 32.
                drawLines(g, helpLines, 0, helpLines.length, GameCanvas.scrollX + 88, (GameCanvas.screenHeight - (helpLines.length * 20)) / 2, 0);
                drawLines(g, helpLines, 0, helpLines.length, (GameCanvas.scrollX + 88) - 1, ((GameCanvas.screenHeight - (helpLines.length * 20)) / 2) - 1, 65280);
                g.translate(-32, 0);
                break;
            case (byte) 16:
                if (this.redraw) {
                    this.redraw = false;
                    loadBackground(g, 1);
                }
                g.setColor(65280);
                g.drawRect(31, 55, 178, 210);
                GameScreen2.drawGradientBox(g, 32, 56, 176, 208, 13582, 25862);
                g.translate(32, 0);
                drawLines(g, aboutLines, 0, aboutLines.length, GameCanvas.scrollX + 88, (GameCanvas.screenHeight - (aboutLines.length * 20)) / 2, 0);
                drawLines(g, aboutLines, 0, aboutLines.length, (GameCanvas.scrollX + 88) - 1, ((GameCanvas.screenHeight - (aboutLines.length * 20)) / 2) - 1, 65280);
                g.translate(-32, 0);
                break;
            case (byte) 19:
                // No redraw guard here: the background is repainted every frame under the loading
                // animation, whose frame changes with saveTicks.
                loadBackground(g, 1);
                // Translating by (32, 56) puts the loading animation at the panel origin used by
                // the other screens.
                g.translate(32, 56);
                GameScreen2.drawLoading(g, this.saveTicks, "正在保存");
                g.translate(-32, -56);
                break;
            case (byte) 23:
                if (this.redraw) {
                    this.redraw = false;
                    loadBackground(g, 1);
                }
                drawButtonMenu(g, -1, menuItems, menuIndex);
                break;
            case (byte) 26:
                if (this.redraw) {
                    this.redraw = false;
                    loadBackground(g, 1);
                }
                // The list painters work in panel coordinates, so the translate is undone before
                // the soft keys are drawn.
                g.translate(32, 56);
                drawStoryList(g);
                g.translate(-32, -56);
                break;
            case (byte) 29:
                if (this.redraw) {
                    this.redraw = false;
                    loadBackground(g, 1);
                }
                g.translate(32, 56);
                drawSurvivalList(g);
                g.translate(-32, -56);
                break;
            // States 94 and 95 draw full-screen prompts here, and states 96 to 101 are painted by
            // GameCanvas.
            case (byte) 94:
                drawMusicConfirm(g);
                break;
            case (byte) 95:
                drawExitConfirm(g);
                break;
            case (byte) 96:
                GameCanvas.paintSendFail(g);
                break;
            case (byte) 97:
                this.canvas.paintSent(g);
                break;
            case (byte) 98:
                GameCanvas.paintSending(g);
                break;
            case (byte) 99:
                this.canvas.paintActivate(g);
                break;
            case (byte) 100:
                GameCanvas.paintMessage(g);
                break;
            case (byte) 101:
                this.canvas.paintTrial(g);
                break;
        }
        // Runs after every state, and draws nothing for states without soft keys.
        paintSoftKeys(g);
    }

    /**
     * keyMode decides which corner holds confirm and which holds back. keyModeLeft mirrors the
     * other two modes, and handleKey swaps keyFire/keyBack the same way.
     */
    private static void paintSoftKeys(Graphics g) {
        switch (state) {
            case (byte) 4:
                // In keyModeText and keyModeRight, the right soft key sets keyBack and the left
                // sets keyFire. So label 7, for back (which opens the exit prompt), goes on the
                // right and label 8, for confirm, on the left. keyModeLeft swaps the sides.
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    drawRightSoftKey(g, 7);
                    drawLeftSoftKey(g, 8);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    drawRightSoftKey(g, 8);
                    drawLeftSoftKey(g, 7);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    drawRightSoftKey(g, 7);
                    drawLeftSoftKey(g, 8);
                    return;
                }
                return;
            // The records screen only offers back, so only label 9 is drawn, on whichever side
            // sets keyBack.
            case (byte) 7:
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    drawRightSoftKey(g, 9);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    drawLeftSoftKey(g, 9);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    drawRightSoftKey(g, 9);
                    return;
                }
                return;
            // Label 17 sits on the side that sets keyFire, and onFire turns that key into the save
            // states 18 and 19.
            case (byte) 10:
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    drawRightSoftKey(g, 9);
                    drawLeftSoftKey(g, 17);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    drawRightSoftKey(g, 17);
                    drawLeftSoftKey(g, 9);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    drawRightSoftKey(g, 9);
                    drawLeftSoftKey(g, 17);
                    return;
                }
                return;
            // The page counter takes the keyFire side, because fire in state 13 moves to the next
            // page.
            case (byte) 13:
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    // For the first help page this reads "1/8>". helpPage is zero-based, while
                    // helpPageCount is the total.
                    drawLeftSoftLabel(g, new StringBuffer(String.valueOf(helpPage + 1)).append("/").append(helpPageCount).append(">").toString());
                    drawRightSoftKey(g, 9);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    drawLeftSoftKey(g, 9);
                    drawRightSoftLabel(g, new StringBuffer(String.valueOf(helpPage + 1)).append("/").append(helpPageCount).append(">").toString());
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    drawLeftSoftLabel(g, new StringBuffer(String.valueOf(helpPage + 1)).append("/").append(helpPageCount).append(">").toString());
                    drawRightSoftKey(g, 9);
                    return;
                }
                return;
            case (byte) 16:
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    drawRightSoftKey(g, 9);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    drawLeftSoftKey(g, 9);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    drawRightSoftKey(g, 9);
                    return;
                }
                return;
            case (byte) 23:
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    drawRightSoftKey(g, 9);
                    drawLeftSoftKey(g, 8);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    drawRightSoftKey(g, 8);
                    drawLeftSoftKey(g, 9);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    drawRightSoftKey(g, 9);
                    drawLeftSoftKey(g, 8);
                    return;
                }
                return;
            // Both level lists: confirm (8) starts the selected level and back (9) returns to the
            // mode menu.
            case (byte) 26:
            case (byte) 29:
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    drawRightSoftKey(g, 9);
                    drawLeftSoftKey(g, 8);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    drawRightSoftKey(g, 8);
                    drawLeftSoftKey(g, 9);
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    drawRightSoftKey(g, 9);
                    drawLeftSoftKey(g, 8);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws lines[start] to lines[end - 1] centred on x (anchor 17, HCENTER|TOP), 18 px apart,
     * with the first line at y. The caller sets the colour through the color argument.
     */
    public static void drawLines(Graphics g, String[] lines, int start, int end, int x, int y, int color) {
        g.setColor(color);
        for (int i = start; i < end; i++) {
            g.drawString(lines[i], x, y + ((i - start) * 18), 17);
        }
    }

    /**
     * Draws 12 numbered cells, 14 px apart, starting at row mapScroll. The selected cell is filled
     * red and the others get a grey frame around a white 33 x 12 centre. Then the framed preview
     * of mapLayer is drawn at (72, 49), offset by the scroll position.
     */
    private void drawSurvivalList(Graphics g) {
        int i;
        for (i = this.mapScroll; i < this.mapScroll + 12; i++) {
            if (i == this.mapIndex) {
                g.setClip((GameCanvas.scrollX + 10) - 0, (GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14), 37, 16);
                g.setColor(16711680);
                g.fillRect((GameCanvas.scrollX + 10) - 0, (GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14), 37, 16);
            } else {
                g.setClip((GameCanvas.scrollX + 10) - 0, (GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14), 37, 16);
                g.setColor(8947848);
                g.fillRect((GameCanvas.scrollX + 10) - 0, (GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14), 37, 16);
                g.setColor(16777215);
                g.fillRect(((GameCanvas.scrollX + 10) - 0) + 2, ((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14)) + 2, 33, 12);
            }
            // map number drawn from an 11 pixel wide digit strip
            if (i + 1 < 10) {
                g.setClip((GameCanvas.scrollX + 23) - 0, ((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14)) + 3, 11, 11);
                // fontImage is shifted left by n*11 so that only digit n's 11 px cell shows
                // through the clip. For map 7 the strip is drawn 77 px left of the cell.
                g.drawImage(this.fontImage, ((GameCanvas.scrollX + 23) - 0) - ((i + 1) * 11), ((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14)) + 3, 0);
            } else {
                g.setClip((GameCanvas.scrollX + 18) - 0, ((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14)) + 3, 11, 11);
                // Two-digit map numbers draw tens and units in separate cells. For map 12, digit
                // 1 goes at +18 and digit 2 at +29.
                g.drawImage(this.fontImage, (((GameCanvas.scrollX + 18) - 0) - (((i + 1) / 10) * 11)) - 0, ((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14)) + 3, 0);
                g.setClip((GameCanvas.scrollX + 29) - 0, ((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14)) + 3, 11, 11);
                g.drawImage(this.fontImage, ((GameCanvas.scrollX + 29) - 0) - (((i + 1) % 10) * 11), ((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 14)) + 3, 0);
            }
        }
        g.setColor(16777215);
        // The clip limits the tile map to the 90 x 90 frame. drawRect with width and height 89
        // covers 90 pixels, so the border fits inside that clip.
        g.setClip((72 + GameCanvas.scrollX) - 1, (49 + GameCanvas.scrollY) - 1, 90, 90);
        g.drawRect((72 + GameCanvas.scrollX) - 1, (49 + GameCanvas.scrollY) - 1, 89, 89);
        this.mapLayer.render(g, 72 + GameCanvas.scrollX, 49 + GameCanvas.scrollY);
    }

    /**
     * Draws 10 rows, 16 px apart, each 60 x 16. The selected row is filled red and drawn 8 px
     * further left. Each row's label is the 14 px band i of fontImage: the image is drawn i * 14
     * px higher so that band i lands in the 55 x 14 clip, and for row 3 its top sits 42 px above
     * the clip.
     */
    private void drawStoryList(Graphics g) {
        for (int i = this.mapScroll; i < this.mapScroll + 10; i++) {
            if (i == this.mapIndex) {
                g.setClip((GameCanvas.scrollX + 10) - 8, (GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 16), 60, 16);
                g.setColor(16711680);
                g.fillRect((GameCanvas.scrollX + 10) - 8, (GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 16), 60, 16);
                g.setClip((GameCanvas.scrollX + 12) - 8, ((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 16)) + 2, 55, 14);
                g.drawImage(this.fontImage, (GameCanvas.scrollX + 12) - 8, (((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 16)) + 2) - (i * 14), 0);
            } else {
                g.setClip((GameCanvas.scrollX + 10) - 0, (GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 16), 60, 16);
                g.setColor(8947848);
                g.fillRect((GameCanvas.scrollX + 10) - 0, (GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 16), 60, 16);
                // maps up to the unlocked level get a darker inner box
                if (i <= SaveData.getRecord(SaveData.levelSlot)) {
                    g.setColor(3355443);
                    g.fillRect(((GameCanvas.scrollX + 10) - 0) + 1, ((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 16)) + 1, 58, 14);
                }
                g.setClip((GameCanvas.scrollX + 12) - 0, ((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 16)) + 2, 55, 14);
                g.drawImage(this.fontImage, (GameCanvas.scrollX + 12) - 0, (((GameCanvas.scrollY + 10) + ((i - this.mapScroll) * 16)) + 2) - (i * 14), 0);
            }
        }
        g.setColor(16777215);
        // Same 90 px framed preview as the grid list, 3 px further right.
        g.setClip((75 + GameCanvas.scrollX) - 1, (49 + GameCanvas.scrollY) - 1, 90, 90);
        g.drawRect((75 + GameCanvas.scrollX) - 1, (49 + GameCanvas.scrollY) - 1, 89, 89);
        this.mapLayer.render(g, 75 + GameCanvas.scrollX, 49 + GameCanvas.scrollY);
    }

    /**
     * Centres the title and the lines vertically in the space above the 14 px soft-key row. For
     * the 12 score lines on a 320 px tall screen: boxHeight = 13 * 14 + 3 = 185 and topY = (306 -
     * 185) / 2 = 60, so the title sits at y 60 and the lines run from 74 to 228.
     */
    private static void drawTextPanel(Graphics g, int titleLabel, String[] lines) {
        int boxHeight = (((lines.length + 1) * 14) + 3);
        int topY = (((GameCanvas.screenHeight - 14) - boxHeight) / 2);
        // Resets the clip, which the soft-key painters may have left on a corner box.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < lines.length; i++) {
            BitmapText.drawText(g, (GameCanvas.screenWidth - BitmapText.measureWidth(lines[i])) / 2, ((topY + 14) + ((i + 0) * 14)) + 0, lines[i]);
        }
        // titleLabel indexes BitmapText.labels and is centred from its measured width, like each
        // line.
        BitmapText.drawLabel(g, (GameCanvas.screenWidth - BitmapText.measureWidth(BitmapText.labels[titleLabel])) / 2, topY + 0, (byte) titleLabel);
    }

    /**
     * Loads the highlight image into the static array the first time. Once the array exists, later
     * calls do nothing, including after a load that threw.
     */
    private static void loadMenuImages() {
        if (menuImages == null) {
            menuImages = new Image[2];
            try {
                menuImages[1] = ImageLoader.loadImage("/img/menu1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The full-screen prompt for state 95. Fire goes to state 21, which ends the MIDlet, and back
     * returns to state 4. The prompt is centred (anchor 17), and the corner labels use anchors 36
     * (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT).
     */
    private static void drawExitConfirm(Graphics g) {
        GameScreen2.drawGradientBox(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 13582, 25862);
        g.setColor(65280);
        g.drawString("确定退出?", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
        g.drawString("确认", 2, GameCanvas.screenHeight, 36);
        g.drawString("返回", GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 40);
    }

    /**
     * The prompt for state 94 asks whether to turn music on, with a note that play is smoother
     * without it. Fire sets options[0] to 12 and the music record to 1, back sets 13 and 0, and
     * both continue to state 3.
     */
    private static void drawMusicConfirm(Graphics g) {
        GameScreen2.drawGradientBox(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 13582, 25862);
        g.setColor(65280);
        g.drawString("是否开启音乐?", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
        g.drawString("- 关闭音乐更流畅 -", GameCanvas.screenWidth / 2, (GameCanvas.screenHeight / 2) + 25, 17);
        g.drawString("是", 2, GameCanvas.screenHeight, 36);
        g.drawString("否", GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 40);
    }

    /**
     * Applies and clears any pending keyDirection, wrapping index within 0..size - 1 and
     * restarting the highlight sweep on a move, then advances cursorTick. For example, index 4
     * with size 5 and direction 1 gives 0, and index 0 with direction -1 gives 4. cursorTick
     * returns to 0 only because it steps by 6 from 0 and meets 150 exactly, after 25 calls.
     */
    public static byte wrapIndex(int index, int size) {
        if (keyDirection == (byte) 1) {
            index++;
            if (index == size) {
                index = 0;
            }
            keyDirection = (byte) 0;
            cursorTick = 0;
        } else if (keyDirection == (byte) -1) {
            index--;
            if (index == -1) {
                index = size - 1;
            }
            keyDirection = (byte) 0;
            cursorTick = 0;
        }
        cursorTick += 6;
        if (cursorTick == 150) {
            cursorTick = 0;
        }
        return (byte) index;
    }

    /**
     * Only records the request. update runs applyInput before its state switch, so the move is
     * applied by wrapIndex or state 10 in the same update.
     */
    public static void selectPrevious() {
        keyDirection = (byte) -1;
    }

    public static void selectNext() {
        keyDirection = (byte) 1;
    }

    /**
     * Lays out the items as 101 x 18 buttons, stacked with a pitch equal to the highlight image
     * height plus 2. They are centred horizontally on the image width and vertically with a 30 px
     * shift down. For an image 16 px tall, 5 items and a 320 px screen: totalHeight = 5 * 18 + 2 =
     * 92, and startY = (320 - 16 - 92) / 2 + 30 = 136.
     */
    public static void drawButtonMenu(Graphics g, int title, byte[] items, int selected) {
        int j;
        loadMenuImages();
        int totalHeight = (items.length * (menuImages[1].getHeight() + 2)) + 2;
        int startX = (GameCanvas.screenWidth - menuImages[1].getWidth()) / 2;
        int startY = (((GameCanvas.screenHeight - menuImages[1].getHeight()) - totalHeight) / 2) + 30;
        // A title button is drawn one pitch above the first item only when title is a label index
        // of 0 or more. The callers in this class pass -1.
        if (title >= 0) {
            g.fillRect(startX + -1, startY + -1 * (menuImages[1].getHeight() + 2), 101, 18);
            GameScreen2.drawGradientBox(g, startX + -1, startY + -1 * (menuImages[1].getHeight() + 2), 101, 18, 13582, 25862);
            g.setColor(0);
            g.drawRect(startX + -1, startY + -1 * (menuImages[1].getHeight() + 2), 101, 18);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            BitmapText.drawLabel(g, (GameCanvas.screenWidth - BitmapText.measureWidth(BitmapText.labels[title])) / 2, startY + -1 * (menuImages[1].getHeight() + 2) + 3, (byte) title);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (j = 0; j < items.length; j++) {
            g.setColor(13582);
            g.fillRect(startX + -1, startY + j * (menuImages[1].getHeight() + 2), 101, 18);
            GameScreen2.drawGradientBox(g, startX + -1, startY + j * (menuImages[1].getHeight() + 2), 101, 18, 13582, 25862);
            g.setColor(65280);
            g.drawRect(startX + -1, startY + j * (menuImages[1].getHeight() + 2), 101, 18);
            if (selected == j) {
                // highlight sweeps across the selected button
                g.setClip((cursorTick + startX) - 50, startY + selected * (menuImages[1].getHeight() + 2), 50, 18);
                // Only the 50 px wide clip shows the highlight image. Its left edge is startX - 50
                // + cursorTick, so it moves from 50 px left of the button at cursorTick 0 to 94 px
                // into it at cursorTick 144.
                g.drawImage(menuImages[1], startX, startY + selected * (menuImages[1].getHeight() + 2), 0);
            }
            // The full-screen clip is restored before each label so the text is not cut off by the
            // highlight clip.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            BitmapText.drawLabel(g, (GameCanvas.screenWidth - BitmapText.measureWidth(BitmapText.labels[items[j]])) / 2, startY + j * (menuImages[1].getHeight() + 2) + 3, items[j]);
        }
    }

    /**
     * Applies the key flags first, so a press acts on the state as it stood. Any state the
     * handlers set is then processed by the switch in the same call.
     */
    public final void update() {
        applyInput();
        byte b;
        switch (state) {
            case (byte) 0:
                // Loading starts at index 1, and a failed load leaves that slot null.
                this.logoImages = new Image[this.logoCount];
                for (b = (byte) 1; b < this.logoCount; b++) {
                    try {
                        this.logoImages[b] = ImageLoader.loadImage(new StringBuffer("/img/logo").append(b).toString());
                    } catch (Exception e) {
                    }
                }
                this.introStep = (byte) 1;
                // The intro sets GameCanvas.frameDelay to 1000, then 500, and the main menu setup
                // sets it to 50.
                GameCanvas.frameDelay = 1000;
                state = (byte) 1;
                return;
            case (byte) 1:
                this.introStep = (byte) (this.introStep + 1);
                GameCanvas.frameDelay = 500;
                if (this.introStep == 2) {
                    // introStep reaches 2 on the first update in state 1. The save records are
                    // then prepared on a separate thread while control moves on to state 2.
                    new Thread() {
                        public final void run() {
                            SaveData.createIfMissing();
                        }
                    }.start();
                }
                if (this.introStep == 2) {
                    state = (byte) 2;
                    return;
                }
                return;
            case (byte) 2:
                // The logos are not needed after the intro. Dropping them and calling System.gc
                // lets their memory be reclaimed before the menus load their images.
                this.logoImages = null;
                System.gc();
                state = (byte) 94;
                return;
            case (byte) 3:
                // Every exit state (8, 11, 14, 17, 20, 24) and the music prompt return here, so
                // the main menu always reopens at item 0 with a fresh background.
                this.canvas.musicPlayer.playMusic(0);
                // Entries are both label ids for drawButtonMenu and item codes for onFire,
                // where 0..4 select start, records, settings, help and about.
                menuItems = this.mainMenuItems;
                menuIndex = (byte) 0;
                GameCanvas.frameDelay = 50;
                this.redraw = true;
                state = (byte) 4;
                return;
            case (byte) 4:
                menuIndex = wrapIndex(menuIndex, menuItems.length);
                return;
            case (byte) 5:
                // Menu code 5 hands over to GameCanvas state 2. This screen's own state stays at 5
                // and repeats the assignment on each update.
                GameCanvas.state = (byte) 2;
                return;
            case (byte) 6:
                // The same reset as the other setup states: the slide is skipped and only the top
                // row animates, from animX 0.
                this.scrolling = false;
                this.laneActive[0] = true;
                this.laneActive[1] = false;
                this.laneActive[2] = false;
                this.animX = 0;
                this.laneIndex = 0;
                this.redraw = true;
                state = (byte) 7;
                for (b = (byte) 0; b < this.scoreLines.length; b++) {
                    // pad shorter scores so the values line up
                    String padding = "";
                    // The cases fall through. A score of length L from 1 to 6 collects 7 - L
                    // spaces, length 7 gets none, and longer scores take the default with no
                    // padding. Entries before the tenth get one more space, so their shorter "(n)"
                    // tag lines up with "(10)" to "(12)". For example, score 450 with b = 0 gets 4
                    // + 1 = 5 spaces.
                    switch (String.valueOf(SaveData.getRecord(SaveData.scoreSlot + b)).length()) {
                        case 1:
                            padding = new StringBuffer(String.valueOf(padding)).append(" ").toString();
                        case 2:
                            padding = new StringBuffer(String.valueOf(padding)).append(" ").toString();
                        case 3:
                            padding = new StringBuffer(String.valueOf(padding)).append(" ").toString();
                        case 4:
                            padding = new StringBuffer(String.valueOf(padding)).append(" ").toString();
                        case 5:
                            padding = new StringBuffer(String.valueOf(padding)).append(" ").toString();
                        case 6:
                            padding = new StringBuffer(String.valueOf(padding)).append(" ").toString();
                        case 7:
                            if (b < 9) {
                                padding = new StringBuffer(String.valueOf(padding)).append(" ").toString();
                            }
                            break;
                        default:
                            break;
                    }
                    this.scoreLines[b] = new StringBuffer(String.valueOf(BitmapText.labels[24])).append("(").append(b + 1).append("):").append(padding).append(SaveData.getRecord(SaveData.scoreSlot + b)).toString();
                }
                return;
            case (byte) 7:
                return;
            case (byte) 8:
                state = (byte) 3;
                return;
            case (byte) 9:
                this.scrolling = false;
                this.laneActive[0] = true;
                this.laneActive[1] = false;
                this.laneActive[2] = false;
                this.animX = 0;
                this.laneIndex = 0;
                this.redraw = true;
                state = (byte) 10;
                menuCursor = (byte) 0;
                // Only the vibration option is read back here. options[1] becomes 32 when the
                // record is 1 and otherwise keeps its current value, and options[0] keeps the
                // value from the music prompt or from earlier toggles.
                if (SaveData.getRecord(SaveData.vibrationSlot) == 1) {
                    options[1] = (byte) 32;
                    return;
                }
                return;
            case (byte) 10:
                // The same wrapping as wrapIndex, applied to menuCursor over the two settings
                // entries.
                if (keyDirection == (byte) 1) {
                    menuCursor = (byte) (menuCursor + 1);
                    if (menuCursor == options.length) {
                        menuCursor = (byte) 0;
                    }
                    keyDirection = (byte) 0;
                } else if (keyDirection == (byte) -1) {
                    menuCursor = (byte) (menuCursor - 1);
                    if (menuCursor == (byte) -1) {
                        menuCursor = (byte) (options.length - 1);
                    }
                    keyDirection = (byte) 0;
                }
                cursorTick += 6;
                if (cursorTick == 150) {
                    cursorTick = 0;
                    return;
                }
                return;
            case (byte) 11:
                state = (byte) 3;
                return;
            case (byte) 12:
                this.scrolling = false;
                this.laneActive[0] = true;
                this.laneActive[1] = false;
                this.laneActive[2] = false;
                this.animX = 0;
                this.laneIndex = 0;
                this.redraw = true;
                helpPage = (byte) 0;
                state = (byte) 13;
                // Help always opens at page 0, whichever page was shown last.
                this.helpLines = helpText(helpPage);
                return;
            case (byte) 13:
                return;
            case (byte) 14:
                state = (byte) 3;
                return;
            case (byte) 15:
                this.scrolling = false;
                this.laneActive[0] = true;
                this.laneActive[1] = false;
                this.laneActive[2] = false;
                this.animX = 0;
                this.laneIndex = 0;
                this.redraw = true;
                aboutLines = aboutText();
                state = (byte) 16;
                return;
            case (byte) 16:
                return;
            case (byte) 17:
                state = (byte) 3;
                return;
            case (byte) 18:
                // Entering the save screen only asks for a background repaint; state 19 does the
                // work.
                this.redraw = true;
                state = (byte) 19;
                return;
            case (byte) 19:
                // saveTicks counts 1..10 while the loading animation shows. The records are
                // written and saved at tick 3, and at 10 the counter resets and state 20 returns
                // to the main menu.
                this.saveTicks = (byte) (this.saveTicks + 1);
                if (this.saveTicks == (byte) 3) {
                    // Music is also started or stopped at once to match the choice being saved.
                    if (options[0] == (byte) 12) {
                        SaveData.setRecord(SaveData.musicSlot, 1);
                        this.canvas.musicPlayer.playMusic(0);
                    } else {
                        SaveData.setRecord(SaveData.musicSlot, 0);
                        this.canvas.musicPlayer.stopMusic();
                    }
                    if (options[1] == (byte) 32) {
                        SaveData.setRecord(SaveData.vibrationSlot, 1);
                    } else {
                        SaveData.setRecord(SaveData.vibrationSlot, 0);
                    }
                    SaveData.save();
                }
                if (this.saveTicks == (byte) 10) {
                    this.saveTicks = (byte) 0;
                    state = (byte) 20;
                    return;
                }
                return;
            case (byte) 20:
                state = (byte) 3;
                return;
            case (byte) 21:
                try {
                    // Ends the MIDlet after the exit prompt. destroyApp is declared to throw
                    // MIDletStateChangeException, which is printed.
                    this.canvas.midlet.notifyDestroyed();
                    this.canvas.midlet.destroyApp(true);
                    return;
                } catch (MIDletStateChangeException e) {
                    e.printStackTrace();
                    return;
                }
            case (byte) 22:
                this.redraw = true;
                // Setting up the mode menu swaps menuItems, so wrapIndex and onFire now work on
                // codes 34 and 35.
                menuItems = this.modeMenuItems;
                menuIndex = (byte) 0;
                state = (byte) 23;
                return;
            case (byte) 23:
                this.scrolling = false;
                this.laneActive[0] = true;
                this.laneActive[1] = false;
                this.laneActive[2] = false;
                this.animX = 0;
                this.laneIndex = 0;
                // The animation fields are reset on every update while this menu is open, so the
                // lanes stay on lane 0 with animX 0 here.
                menuIndex = wrapIndex(menuIndex, menuItems.length);
                return;
            case (byte) 24:
                state = (byte) 3;
                return;
            case (byte) 25:
                try {
                    // A failed load leaves the previous fontImage in place and is only printed.
                    this.fontImage = ImageLoader.loadImage("/img/storylist");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.redraw = true;
                this.mapIndex = (byte) 0;
                this.mapScroll = (byte) 0;
                // List maps 0..9 use map files map1..map10.
                this.mapLayer = new TileMap("/img/mapl", null, new StringBuffer("/map/map").append(this.mapIndex + 1).toString(), 8, 8, 0, 0, true, 0);
                this.mapLayer.setView(0, 0);
                state = (byte) 26;
                return;
            case (byte) 26:
                return;
            case (byte) 27:
                GameCanvas.state = (byte) 2;
                return;
            case (byte) 28:
                try {
                    // This list reads digits from the strip as 11 px cells.
                    this.fontImage = ImageLoader.loadImage("/img/font1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.redraw = true;
                this.mapIndex = (byte) 0;
                this.mapScroll = (byte) 0;
                // Grid maps 0..11 use map files map11..map22.
                this.mapLayer = new TileMap("/img/mapl", null, new StringBuffer("/map/map").append(this.mapIndex + 11).toString(), 8, 8, 0, 0, true, 0);
                this.mapLayer.setView(0, 0);
                state = (byte) 29;
                return;
            case (byte) 29:
                return;
            case (byte) 30:
                GameCanvas.state = (byte) 2;
                return;
            // State 94 waits here for the music prompt; only onFire and onBack leave it.
            case (byte) 94:
                return;
            default:
                return;
        }
    }

    /**
     * Fire takes precedence over back when both are set, and the four direction keys are handled
     * after it, each on its own. Then all flags are cleared and inputReady is set, so handleKey
     * accepts the next key.
     */
    private void applyInput() {
        if (this.keyFire) {
            onFire();
        } else if (this.keyBack) {
            onBack();
        }
        if (this.keyUp) {
            onUp();
        }
        if (this.keyDown) {
            onDown();
        }
        if (this.keyLeft) {
            // In state 10, left and right both flip the selected setting. The left path also asks
            // the canvas to repaint.
            toggleOptionsRedraw();
        }
        if (this.keyRight) {
            toggleOptions();
        }
        this.keyRight = false;
        this.keyLeft = false;
        this.keyDown = false;
        this.keyUp = false;
        this.keyBack = false;
        this.keyFire = false;
        inputReady = true;
    }

    /**
     * Turns a key code into flags using both game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8)
     * and the number keys 2, 4, 5, 6 and 8 (codes 50, 52, 53, 54, 56). The flags act only on the
     * next update.
     */
    public final void handleKey(int keyCode) {
        if (inputReady) {
            if (this.canvas.getGameAction(keyCode) == 2 || keyCode == 52) {
                this.keyLeft = true;
                inputReady = false;
            }
            if (this.canvas.getGameAction(keyCode) == 5 || keyCode == 54) {
                this.keyRight = true;
                inputReady = false;
            }
            if (this.canvas.getGameAction(keyCode) == 1 || keyCode == 50) {
                this.keyUp = true;
                inputReady = false;
            }
            if (this.canvas.getGameAction(keyCode) == 6 || keyCode == 56) {
                this.keyDown = true;
                inputReady = false;
            }
            if (this.canvas.getGameAction(keyCode) == 8 || keyCode == 53) {
                this.keyFire = true;
                inputReady = false;
            }
            // Soft keys are compared by absolute value because handsets report them with different
            // signs. Which flag they set depends on keyMode, matching the soft-key labels.
            if (Math.abs(keyCode) == GameCanvas.rightSoftKey) {
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    this.keyBack = true;
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    this.keyBack = true;
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    this.keyFire = true;
                }
                inputReady = false;
            }
            if (Math.abs(keyCode) == GameCanvas.leftSoftKey) {
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    // In state 99 under keyModeText, the left soft key sets no flag. If the
                    // sendCountSlot record is below 2, it shows state 98 and calls
                    // GameMidlet.smsSender.send((byte) 14) on a new thread, so the key handler
                    // returns straight away.
                    if (state == (byte) 99) {
                        if (SaveData.getRecord(SaveData.sendCountSlot) < 2) {
                            state = (byte) 98;
                            try {
                                new Thread() {
                                    public final void run() {
                                        GameMidlet.smsSender.send((byte) 14);
                                    }
                                }.start();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        this.keyFire = true;
                    }
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    this.keyFire = true;
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    this.keyBack = true;
                }
                inputReady = false;
            }
        }
    }

    /**
     * The confirm action for each state, which mostly moves to the setup state of the chosen
     * screen.
     */
    private void onFire() {
        byte newState;
        switch (state) {
            case (byte) 1:
                return;
            case (byte) 4:
                // Fire during the slide-in skips it. With laneIndex 0 the loop sets laneActive to
                // {true, false, false}, the same as when the slide ends by itself.
                if (this.scrolling) {
                    this.animX = 0;
                    for (int i = 0; i < 3; i++) {
                        this.laneActive[this.lanePattern[i]] = this.laneIndex == i;
                    }
                    this.scrolling = false;
                    return;
                }
                // The switch reads the item code, not the position, so reordering mainMenuItems
                // changes the order without changing what each item does.
                switch (menuItems[menuIndex]) {
                    case (byte) 0:
                        // Registered, or record 17 equal to 0: start goes to 22 when record 17 is
                        // 1, otherwise to 101. Not registered with a non-zero record 17: messageView 2
                        // and message screen 100.
                        if (SaveData.getRecord(SaveData.registeredSlot) == 1 || SaveData.getRecord(17) == 0) {
                            newState = SaveData.getRecord(17) == 1 ? (byte) 22 : (byte) 101;
                        } else {
                            GameCanvas.messageView = 2;
                            newState = (byte) 100;
                        }
                        state = newState;
                        return;
                    case (byte) 1:
                        state = (byte) 6;
                        return;
                    case (byte) 2:
                        state = (byte) 9;
                        return;
                    case (byte) 3:
                        state = (byte) 12;
                        return;
                    case (byte) 4:
                        state = (byte) 15;
                        return;
                    case (byte) 5:
                        state = (byte) 5;
                        return;
                    default:
                        return;
                }
            case (byte) 7:
                return;
            case (byte) 10:
                // Fire in settings saves: state 18 opens the save screen, which writes both
                // options.
                state = (byte) 18;
                return;
            case (byte) 13:
                // Help pages cycle 0..helpPageCount-1. The text is rebuilt and the background
                // repainted on each page.
                helpPage = (byte) (helpPage + 1);
                if (helpPage == helpPageCount) {
                    helpPage = (byte) 0;
                }
                this.helpLines = helpText(helpPage);
                this.redraw = true;
                return;
            case (byte) 16:
                return;
            case (byte) 23:
                // Unlike the main menu, fire here is not blocked while scrolling, because state 23
                // keeps scrolling false.
                switch (menuItems[menuIndex]) {
                    case (byte) 34:
                        state = (byte) 25;
                        return;
                    case (byte) 35:
                        state = (byte) 28;
                        return;
                    default:
                        return;
                }
            case (byte) 26:
                // List map n starts level n+1. State 27 then hands control to GameCanvas state 2.
                GameCanvas.level = (byte) (this.mapIndex + 1);
                state = (byte) 27;
                return;
            case (byte) 29:
                // Grid map n starts level n + 11, matching the map file loaded for its preview.
                GameCanvas.level = (byte) (this.mapIndex + 11);
                state = (byte) 30;
                return;
            case (byte) 94:
                // Answering yes to the music prompt stores 1 in the music record, but only
                // SaveData.save in state 19 is called in this class.
                options[0] = (byte) 12;
                SaveData.setRecord(SaveData.musicSlot, 1);
                state = (byte) 3;
                return;
            case (byte) 95:
                state = (byte) 21;
                return;
            // Fire on the message screen 100 moves to 99, and on 101 it moves to the mode menu
            // setup 22.
            case (byte) 100:
                state = (byte) 99;
                return;
            case (byte) 101:
                state = (byte) 22;
                return;
            default:
                return;
        }
    }

    /**
     * Up key: moves menu cursors, or moves to the previous level and reloads its map preview.
     */
    private void onUp() {
        switch (state) {
            case (byte) 4:
            case (byte) 23:
                selectPrevious();
                return;
            case (byte) 10:
                selectPrevious();
                return;
            case (byte) 26:
                this.mapIndex = (byte) (this.mapIndex - 1);
                // The map index clamps at 0. The window scrolls up only when the selection moves just
                // above it.
                if (this.mapIndex >= 0) {
                    if (this.mapIndex == this.mapScroll - 1) {
                        this.mapScroll = (byte) (this.mapScroll - 1);
                    }
                } else {
                    this.mapIndex = (byte) 0;
                }
                this.redraw = true;
                // The preview is rebuilt even when the index was already 0 and did not move.
                this.mapLayer = new TileMap("/img/mapl", null, new StringBuffer("/map/map").append(this.mapIndex + 1).toString(), 8, 8, 0, 0, true, 0);
                this.mapLayer.setView(0, 0);
                return;
            case (byte) 29:
                this.mapIndex = (byte) (this.mapIndex - 1);
                if (this.mapIndex >= 0) {
                    if (this.mapIndex == this.mapScroll - 1) {
                        this.mapScroll = (byte) (this.mapScroll - 1);
                    }
                } else {
                    this.mapIndex = (byte) 0;
                }
                this.mapLayer = new TileMap("/img/mapl", null, new StringBuffer("/map/map").append(this.mapIndex + 11).toString(), 8, 8, 0, 0, true, 0);
                this.mapLayer.setView(0, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Down key: moves the menu cursors, or the level selection and its preview.
     */
    private void onDown() {
        switch (state) {
            case (byte) 4:
            case (byte) 23:
                selectNext();
                return;
            case (byte) 10:
                selectNext();
                return;
            case (byte) 26:
                // Moving down in the list is blocked beyond the saved level record, so only
                // unlocked maps can be selected.
                if (this.mapIndex < SaveData.getRecord(SaveData.levelSlot)) {
                    this.mapIndex = (byte) (this.mapIndex + 1);
                    // The list has 10 maps and the window shows 10 rows, so with the clamp at 9
                    // the window never needs to scroll.
                    if (this.mapIndex <= 9) {
                        if (this.mapIndex == this.mapScroll + 10) {
                            this.mapScroll = (byte) (this.mapScroll + 1);
                        }
                    } else {
                        this.mapIndex = (byte) 9;
                    }
                    this.redraw = true;
                    this.mapLayer = new TileMap("/img/mapl", null, new StringBuffer("/map/map").append(this.mapIndex + 1).toString(), 8, 8, 0, 0, true, 0);
                    this.mapLayer.setView(0, 0);
                    return;
                }
                return;
            case (byte) 29:
                // The grid has no unlock check, so any of its 12 maps can be picked.
                this.mapIndex = (byte) (this.mapIndex + 1);
                // The grid allows all 12 maps (0..11) without an unlock check. Its window also
                // shows 12 rows.
                if (this.mapIndex <= 11) {
                    if (this.mapIndex == this.mapScroll + 12) {
                        this.mapScroll = (byte) (this.mapScroll + 1);
                    }
                } else {
                    this.mapIndex = (byte) 11;
                }
                this.mapLayer = new TileMap("/img/mapl", null, new StringBuffer("/map/map").append(this.mapIndex + 11).toString(), 8, 8, 0, 0, true, 0);
                this.mapLayer.setView(0, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Right key: flips the setting under menuCursor between its two label ids, 12/13 for music and
     * 32/33 for vibration. Leaving with back keeps the new value in options without writing the
     * records.
     */
    private void toggleOptions() {
        switch (state) {
            case (byte) 4:
                return;
            case (byte) 10:
                if (menuCursor == (byte) 0) {
                    options[0] = options[0] == (byte) 12 ? (byte) 13 : (byte) 12;
                }
                if (menuCursor == (byte) 1) {
                    options[1] = options[1] == (byte) 32 ? (byte) 33 : (byte) 32;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Left key: same flip as toggleOptions, followed by a repaint in every state.
     */
    private void toggleOptionsRedraw() {
        switch (state) {
            case (byte) 10:
                if (menuCursor == (byte) 0) {
                    options[0] = options[0] == (byte) 12 ? (byte) 13 : (byte) 12;
                }
                if (menuCursor == (byte) 1) {
                    options[1] = options[1] == (byte) 32 ? (byte) 33 : (byte) 32;
                    break;
                }
                break;
        }
        this.canvas.repaint();
    }

    /**
     * Back takes each display state to its exit state, which update then turns into state 3. The
     * level lists return to the mode setup 22, the main menu opens the exit prompt 95, and the
     * music prompt records "off". A repaint is requested after every back press.
     */
    private void onBack() {
        switch (state) {
            case (byte) 4:
                state = (byte) 95;
                break;
            case (byte) 7:
                this.redraw = true;
                state = (byte) 8;
                break;
            case (byte) 10:
                this.redraw = true;
                state = (byte) 11;
                break;
            case (byte) 13:
                this.redraw = true;
                state = (byte) 14;
                break;
            case (byte) 16:
                this.redraw = true;
                state = (byte) 17;
                break;
            case (byte) 23:
                this.redraw = true;
                state = (byte) 24;
                break;
            case (byte) 26:
                // Case 26 has no break and runs into case 29, which sets the same values.
                this.redraw = true;
                state = (byte) 22;
            case (byte) 29:
                this.redraw = true;
                state = (byte) 22;
                break;
            case (byte) 94:
                options[0] = (byte) 13;
                SaveData.setRecord(SaveData.musicSlot, 0);
                state = (byte) 3;
                break;
            case (byte) 95:
                state = (byte) 4;
                break;
            // Back from the activation screen 99 returns to the message screen 100, and back from
            // there to the main menu.
            case (byte) 99:
                state = (byte) 100;
                break;
            case (byte) 100:
                state = (byte) 3;
                break;
        }
        this.canvas.repaint();
    }

    /**
     * Draws the main menu backdrop and its animation, and advances them one step per paint. Once
     * the first slide-in has finished, one of three rows (y 120, 180, 240) carries a germ and a
     * drug sprite across the screen. When that row's animX passes its limit, the next row in
     * lanePattern takes over.
     */
    private void drawMenuAnimation(Graphics g) {
        if (this.gameBackground == null) {
            this.gameBackground = ImageLoader.loadImage("/img/background0");
        }
        if (this.germImages == null) {
            this.germImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                try {
                    this.germImages[i] = Image.createImage(new StringBuffer("/imgc/germ").append(i).append(".png").toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (drugImages == null) {
            drugImages = new Image[3];
            for (int j = 0; j < 3; j++) {
                try {
                    drugImages[j] = Image.createImage(new StringBuffer("/imgc/drug").append(j).append(".png").toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // menuBackground was loaded by loadBackground, which paint state 4 calls before this
        // method.
        g.drawImage(this.menuBackground, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
        if (!this.scrolling) {
            g.drawImage(this.gameBackground, 120, 70, 3);
        }
        if (this.scrolling) {
            // The slide moves gameBackground's centre from x 400 to 120 at 4 px per paint, so it
            // takes 70 paints from animX 280. A germ and a drug ride along 200 px and 140 px left
            // of the background centre.
            g.drawImage(this.gameBackground, 120 + this.animX, 70, 3);
            g.drawImage(this.germImages[this.lanePattern[this.tick / 2]], (-80) + this.animX, 70 + (this.lanePattern[this.tick / 2] * 2), 3);
            g.drawImage(drugImages[this.lanePattern[this.tick / 2]], (-20) + this.animX, 70 + (this.lanePattern2[this.tick / 2] * 2), 3);
            this.animX -= 4;
            if (this.animX <= 0) {
                this.animX = 0;
                for (int k = 0; k < 3; k++) {
                    this.laneActive[this.lanePattern[k]] = this.laneIndex == k;
                }
                this.scrolling = false;
            }
        }
        // animX is shared by the slide and the rows. After the slide it counts the active row's
        // progress.
        if (this.laneActive[0]) {
            // The germ leads at x = animX and the drug follows 60 px behind it, both anchored
            // VCENTER|RIGHT.
            g.drawImage(this.germImages[this.lanePattern[this.tick / 2]], 0 + this.animX, 120 + (this.lanePattern[this.tick / 2] * 2), 10);
            g.drawImage(drugImages[this.lanePattern[this.tick / 2]], (-60) + this.animX, 120 + (this.lanePattern2[this.tick / 2] * 2), 10);
            this.animX += 4;
            // A row is finished once animX reaches 325 (323 for the middle row). The next
            // lanePattern entry then becomes the only active row, and animX restarts at 0.
            if (this.animX >= 325) {
                // Trace of the row order: laneIndex 1 picks lanePattern[1] = 1, the middle row,
                // then 2 picks the bottom row, 3 picks the middle row again, and the wrap to 0
                // picks the top row.
                this.laneIndex++;
                if (this.laneIndex > 3) {
                    this.laneIndex = 0;
                }
                this.animX = 0;
                for (int k = 0; k < 3; k++) {
                    this.laneActive[this.lanePattern[k]] = k == this.lanePattern[this.laneIndex];
                }
            }
        }
        if (this.laneActive[1]) {
            // The middle row moves right to left (240 - animX), while the top and bottom rows
            // move left to right. Anchor 10 is VCENTER|RIGHT.
            g.drawImage(this.germImages[this.lanePattern[this.tick / 2]], 240 - this.animX, 180 + (this.lanePattern[this.tick / 2] * 2), 10);
            g.drawImage(drugImages[this.lanePattern2[this.tick / 2]], 300 - this.animX, 180 + (this.lanePattern[this.tick / 2] * 2), 10);
            this.animX += 4;
            // The three blocks run in order, so a row switched on by an earlier block starts in
            // the same paint, drawn at animX 0 and then advanced.
            if (this.animX >= 323) {
                this.laneIndex++;
                if (this.laneIndex > 3) {
                    this.laneIndex = 0;
                }
                for (int k = 0; k < 3; k++) {
                    this.laneActive[this.lanePattern[k]] = k == this.lanePattern[this.laneIndex];
                }
                this.animX = 0;
            }
        }
        if (this.laneActive[2]) {
            g.drawImage(this.germImages[this.lanePattern[this.tick / 2]], 0 + this.animX, 240 + (this.lanePattern[this.tick / 2] * 2), 10);
            g.drawImage(drugImages[this.lanePattern[this.tick / 2]], (-60) + this.animX, 240 + (this.lanePattern2[this.tick / 2] * 2), 10);
            this.animX += 4;
            if (this.animX >= 325) {
                this.animX = 0;
                this.laneIndex++;
                if (this.laneIndex > 3) {
                    this.laneIndex = 0;
                }
                for (int k = 0; k < 3; k++) {
                    this.laneActive[this.lanePattern[k]] = k == this.lanePattern[this.laneIndex];
                }
            }
        }
        // tick wraps after 7 so that tick / 2 stays a valid index 0..3 into the four-entry
        // patterns.
        this.tick++;
        if (this.tick > 7) {
            this.tick = 0;
        }
    }

    /**
     * Makes sure menuBackground holds the image for bgId, then clears the screen to black and
     * draws the image centred (anchor 3). System.gc runs on every call, before any reload.
     */
    private void loadBackground(Graphics g, int bgId) {
        System.gc();
        if (this.bgIndex != bgId) {
            this.menuBackground = null;
            // Clearing gameBackground makes drawMenuAnimation reload it on its next call.
            this.gameBackground = null;
            // keep retrying until memory allows the image to load
            while (this.menuBackground == null) {
                try {
                    this.menuBackground = ImageLoader.loadImage("/img/background1");
                    // bgIndex is updated only after a load that does not throw, so an interrupted
                    // reload is tried again on the next call.
                    this.bgIndex = (byte) bgId;
                } catch (Exception e) {
                    System.gc();
                    e.printStackTrace();
                }
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(this.menuBackground, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
    }

    /**
     * Draws a 36 x 18 box in the bottom-left corner with a green border and label text, and leaves
     * the clip set to that box.
     */
    public static void drawLeftSoftKey(Graphics g, int label) {
        g.setClip(0, GameCanvas.screenHeight - 18, 36, 18);
        GameScreen2.drawGradientBox(g, 0, GameCanvas.screenHeight - 18, 36, 18, 13582, 25862);
        g.setColor(65280);
        g.drawRect(-1, GameCanvas.screenHeight - 18, 36, 18);
        BitmapText.drawLabel(g, 2 + 2, (GameCanvas.screenHeight - BitmapText.clipHeight) - 1, (byte) label);
    }

    /**
     * The same corner box as drawLeftSoftKey, with free text instead of a label id. It is used for
     * the help page counter.
     */
    private static void drawLeftSoftLabel(Graphics g, String text) {
        g.setClip(0, GameCanvas.screenHeight - 18, 36, 18);
        GameScreen2.drawGradientBox(g, 0, GameCanvas.screenHeight - 18, 36, 18, 13582, 25862);
        g.setColor(65280);
        g.drawRect(-1, GameCanvas.screenHeight - 18, 36, 18);
        BitmapText.drawText(g, 2 + 2, (GameCanvas.screenHeight - BitmapText.clipHeight) - 1, text);
    }

    /**
     * The right-corner version of drawLeftSoftKey; the label is inset 4 px from the box edge.
     */
    public static void drawRightSoftKey(Graphics g, int label) {
        g.setClip(GameCanvas.screenWidth - 36, GameCanvas.screenHeight - 18, 36, 18);
        GameScreen2.drawGradientBox(g, GameCanvas.screenWidth - 36, GameCanvas.screenHeight - 18, 36, 18, 13582, 25862);
        g.setColor(65280);
        g.drawRect(GameCanvas.screenWidth - 36, GameCanvas.screenHeight - 18, 36, 18);
        BitmapText.drawLabel(g, (GameCanvas.screenWidth - 36) + 4, (GameCanvas.screenHeight - BitmapText.clipHeight) - 1, (byte) label);
    }

    /**
     * The right-corner text version; unlike the other three painters, it resets the clip to 240 x
     * 320 afterwards.
     */
    private static void drawRightSoftLabel(Graphics g, String text) {
        g.setClip(GameCanvas.screenWidth - 36, GameCanvas.screenHeight - 18, 36, 18);
        GameScreen2.drawGradientBox(g, GameCanvas.screenWidth - 36, GameCanvas.screenHeight - 18, 36, 18, 13582, 25862);
        g.setColor(65280);
        g.drawRect(GameCanvas.screenWidth - 36, GameCanvas.screenHeight - 18, 36, 18);
        BitmapText.drawText(g, (GameCanvas.screenWidth - 36) + 4, (GameCanvas.screenHeight - BitmapText.clipHeight) - 1, text);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Builds the about page from one string whose segments are separated by "^". It wraps the
     * string through StoryPanel.wrapText at 176 px, the width of the panel it is drawn in, and
     * returns the first wrapped block.
     */
    public static String[] aboutText() {
        String[] lines = new String[1];
        lines[0] = "-关于-^菌临天下 v1.0^运营公司:^示例游戏公司^客服电话：^000-12345678^";
        return StoryPanel.wrapText(lines, StoryPanel.font, 176)[0];
    }

    /**
     * Returns the wrapped text for help page 0..7, built the same way as aboutText. Only pages 6
     * and 7 depend on GameCanvas.keyMode.
     */
    public static String[] helpText(int page) {
        String[] textArray = new String[1];
        switch (page) {
            case (byte) 0:
                textArray[0] = "游戏介绍:^本游戏是一款休闲类游戏.^讲述人体在和细菌战斗的故事.^玩家通过建造白血球等防御细胞,消灭细菌.^当一定的细菌通过防御区,进入人体内,人就生病了.^";
                break;
            case (byte) 1:
                textArray[0] = "游戏规则:^玩家通过建造各类防御塔消灭细菌.^每逃脱一个细菌扣除生命值1点.^每杀一个细菌获得相应奖励.^生命值为0时游戏结束.^消灭掉BOSS后进入下一关.^炮塔攻击相同颜色的怪物攻击翻倍^";
                break;
            case (byte) 2:
                textArray[0] = "防御塔说明:^巨噬体:基本防御塔,无特殊效果.攻击速度快,攻击力低.在高等级能增加周围炮台攻击力^维生素:基本防御塔,无特殊效果.攻击速度中,攻击力高.在高等级能增加周围炮台特殊效果^";
                break;
            case (byte) 3:
                textArray[0] = "防御塔说明:^红血球:特殊防御塔,带持续伤害效果.攻击速度中,攻击力中.在高等级能增加周围炮台射程^白血球:特殊防御塔,有几率震晕敌人.攻击速度慢,攻击力低.^抗生素:特殊防御塔,带减速效果.攻击速度慢.攻击力低.^在高等级能增加周围炮台射速^";
                break;
            case (byte) 4:
                textArray[0] = "细菌说明:^肺部病菌:主要引起肺部疾病.移动速度一般.生命力较弱.^胃部病菌:主要引起胃部疾病.移动速度一般.生命力一般.^肠道病菌:主要引起肠道疾病.移动速度一般.生命力一般.^";
                break;
            case (byte) 5:
                textArray[0] = "细菌说明:^皮肤病病菌:主要引起皮肤疾病.移动速度快.生命力一般.^癌症病菌:主要引起癌症.移动速度慢.生命力较强.^禽流感病菌:主要引起禽流感.移动速度快.生命力一般.^非典病菌:主要引起非典.移动速度快.生命力顽强.^";
                break;
            case (byte) 6:
                // The two control pages depend on keyMode, because the soft-key roles differ
                // between modes.
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    textArray[0] = "操作说明:^方向键左/数字键4:光标向左移动.^方向键右/数字键6:光标向右移动.^方向键上/数字键2:光标向上移动.^方向键下/数字键8:光标向下移动.^";
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    textArray[0] = "操作说明:^方向键左/数字键4:光标向左移动.^方向键右/数字键6:光标向右移动.^方向键上/数字键2:光标向上移动.^方向键下/数字键8:光标向下移动.^";
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    textArray[0] = "操作说明:^方向键左/数字键4:光标向左移动.^方向键右/数字键6:光标向右移动.^方向键上/数字键2:光标向上移动.^方向键下/数字键8:光标向下移动.^";
                    break;
                }
                break;
            case (byte) 7:
                // Page 7 describes the soft-key roles for each mode, matching the swaps in
                // handleKey and paintSoftKeys.
                if (GameCanvas.keyMode == GameCanvas.keyModeText) {
                    textArray[0] = "操作说明:^OK键/数字键5:打开建造菜单.^建造菜单中确定.^右软键:返回.^左软键:打开游戏菜单^游戏菜单中确定.^";
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeLeft) {
                    textArray[0] = "操作说明:^OK键/数字键5:打开建造菜单.^建造菜单中确定.^右软键:游戏菜单中确定.^左软键:打开游戏菜单.返回.^";
                }
                if (GameCanvas.keyMode == GameCanvas.keyModeRight) {
                    textArray[0] = "操作说明:^OK键/数字键5:打开建造菜单.^建造菜单中确定.^右软键:返回.打开游戏菜单.^左软键:游戏菜单中确定.^";
                    break;
                }
                break;
        }
        return StoryPanel.wrapText(textArray, StoryPanel.font, 176)[0];
    }
}
