/*
 * Runs one level of a grid tower-defence game as a state machine keyed by the static state byte,
 * which selects both what paint draws and what update advances. Key and pointer events only set
 * pending flags or the cursor cell. update polls those flags through handleKeys, then steps the
 * loading sequence, waves, ghost and tower updates, popups and end-of-level transitions. paint
 * renders the field, ghosts, towers, effects, HUD and menus for the same state. Building,
 * upgrading and selling change gold, the tile grid and Tower.occupancy, then re-run applyAuras so
 * neighbour buffs are rebuilt.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
{

    /**
     * Spent by placeTower, refunded by sellTower up to 9999, and checked against upgradeCost
     * before an upgrade is allowed.
     */
    public int gold;
    public int score;
    public int lives;
    /**
     * Current wave number, 0 after loading. nextRound raises it, and for levels up to 10, clearing
     * wave Tables.waveLimits[level] wins the level.
     */
    public int waveIndex;
    public TileMap map;
    /**
     * Indexed [col][row] with 16-pixel cells. After loadMap the codes are 2 for an empty build
     * cell, 3 for a built tower, 1, 40..43 for spawn cells, 51..54 for exit cells and 0 for the
     * rest.
     */
    public byte [][] tileGrid;
    /**
     * Holds Ghost.defaultCount ghosts, but paint and update touch only the first Ghost.count of
     * them.
     */
    public Ghost [] sprites;
    /**
     * One slot per build cell found by loadMap, so its length equals Tower.towerCount. A slot is
     * in use while its active flag is set.
     */
    public Tower [] turrets;
    /**
     * Sized by loadMap to two effects per tower slot. It is updated each play tick and drawn after
     * the towers.
     */
    public EffectPool effectPool;
    public boolean inMenu;
    /**
     * Set by cursor moves, panel slides and state changes. handleKeys clears it on each polled
     * tick, and states 15 and 16 clear it after one paint.
     */
    public boolean needsRepaint;
    /**
     * Passed to GameScreen.drawButtonMenu as the pause list title. openMenu sets it to -1.
     */
    public byte menuTitle;
    /**
     * Cursor cell on the field. loadMap starts it at 5,5, the move methods keep it inside the
     * grid, and handleTouch sets it from the pointer.
     */
    public byte selectedCol;
    public byte selectedRow;
    /**
     * Highlighted entry of the pause list in menuMode 0. update wraps it with GameScreen.wrapIndex
     * each tick.
     */
    public byte menuSelection;
    public GameCanvas canvas;
    /**
     * Shared by all instances. States used here: 2 start, 12 loading, 22 and 4 leading to 14 play,
     * 13 pause menu, 24 end of play, 5/15/25 for a loss, 6/16/26 for a win, 99 to 103 the message
     * screens and 105 the end-of-trial screen.
     */
    public static byte state;
    /**
     * Levels above 10 use their own map and background, have no wave limit, show the loss image
     * and save a best score under level - 11.
     */
    public static byte level;
    /**
     * Sub-screen of state 13: 0 the pause list, 1 the options list, 2 help pages, 3 the text from
     * GameScreen.aboutText and 4 the saving animation.
     */
    public byte menuMode;
    /**
     * Row of the options list. Only row 0 toggles a value in moveLeft and moveRight.
     */
    public byte menuOptionIndex;

    /**
     * Values last turned into HUD text. drawHud compares against them, so a new StringBuffer is
     * built only on frames where a value changed.
     */
    public int lastGold;
    public int lastScore;
    public int lastWave;
    public int lastLives;
    /**
     * Pre-built HUD strings. Each is a letter prefix, a space and the value, drawn with
     * BitmapText.drawNumber.
     */
    public String goldText;
    public String scoreText;
    public String waveText;
    public String livesText;

    /**
     * Cursor images for drawSelector, picked by the tile code under the cursor.
     */
    public Image chooseNormalImage;
    public Image chooseSpecialImage;
    public Image chooseImage;

    /**
     * Milliseconds left before the next wave is released. Each play tick lowers it by
     * GameCanvas.frameDelay while Ghost.active is false, and the HUD shows it in whole seconds.
     */
    public int roundTimer;
    /**
     * While true, play ticks count Ghost.cooldown toward the next round instead of running the
     * round timer. The loading state sets it so that the first round starts by itself.
     */
    public boolean waveCleared;

    /**
     * Tick counter for the short pauses in states 15 and 16 before leaving the level.
     */
    public byte stateTimer;
    /**
     * Kind of popup open during play: 0 build choice, 1 tower actions, 2 cannot build, 3 the tower
     * list panel, 4 upgrade done, 5 not enough gold, 6 sell confirmation and 7 cannot upgrade.
     */
    public byte menuState;
    /**
     * Loaded lazily from /img/mapd by drawBottomBar in the wide layout.
     */
    public Image mapOverlay;
    /**
     * Header label and highlighted row of the popup drawn by drawMenuList. A title of 0 or less
     * draws no header.
     */
    public byte popupTitle;
    public byte popupCursor;
    /**
     * Advances by 5 on each frame that paints a popup list and wraps from 105 to 0. Cursor moves
     * inside a popup reset it.
     */
    public byte wobble;
    public byte [] popupItems;
    /**
     * Grid size read from the converted tile grid in loadMap. The cursor clamps against it.
     */
    public byte gridWidth;
    public byte gridHeight;
    /**
     * How far the tower info panel has slid up, from 0 to 28 in steps of 7. slideBar drives it
     * each play tick.
     */
    public byte panelOffset;
    /**
     * While set, keyPressed and keyReleased ignore every key.
     */
    public boolean inputLocked;
    /**
     * Pixel scroll of the description marquee in the tower list panel.
     */
    public int marqueeOffset;
    /**
     * One description per tower kind, shown for the highlighted row of the list panel.
     */
    public String [] towerDescriptions;
    /**
     * Added to menuRow to turn a panel row into a tower kind. handleSelect sets it to 0 when the
     * panel opens.
     */
    public byte scrollOffset;
    public byte animTick;
    public short shakeX;
    public short shakeY;
    /**
     * Five loading bar parts, loaded once on first use and shared by every call of drawLoading.
     */
    public static Image [] loadingImages;
    /**
     * Per-key repeat counter. keyPressed sets it to 1 and keyReleased resets it to 0. handleKeys
     * moves on the values 1 and 4 and caps the counter at 4.
     */
    public byte repeatCount;
    /**
     * Tick counter for the loading sequence (0..25) and the saving sequence (0..15). It is also
     * the progress value passed to drawLoading.
     */
    public byte animCounter;
    /**
     * Y of the top HUD strip in the 176-wide layout, either 0 or 162.
     */
    public int panelY;
    /**
     * Either flag moves state 14 to 24 at the start of update. gameWon is set here when the last
     * wave of a level up to 10 is cleared.
     */
    public boolean gameWon;
    public boolean gameOver;
    public boolean updating;
    /**
     * Set by key events. handleKeys acts on them only while GameScreen.inputReady is set, and
     * update clears the four direction flags after every tick.
     */
    public boolean pendingActivate;
    public boolean pendingBack;
    public boolean pendingMoveRight;
    public boolean pendingMoveLeft;
    public boolean pendingFire;
    public boolean pendingMoveUp;
    public boolean pendingMoveDown;
    public boolean pendingOpenMenu;
    /**
     * Six interface images loaded once by loadMap: 0 the bottom bar, 1 and 2 the tower info panel,
     * 3 a strip of tower icons 13 pixels apart, 4 the tower list background and 5 the row
     * highlight. A failed load stays null, and images 0 and 1 have filled-rectangle fallbacks.
     */
    public Image [] uiImages;
    public boolean isStarting;
    /**
     * Set by the constructor to the newest instance. Every call of applyAuras passes
     * instance.turrets.
     */
    public static GameScreen2 instance;
    /**
     * Slot of the tower under the cursor. slideBar finds it and the info panel shows it.
     */
    public byte selectedTowerIndex;
    public boolean visible;
    /**
     * Highlighted row of the tower list panel, 0..4, wrapping at both ends.
     */
    public byte menuRow;
    public byte menuCloseTimer;

    /**
     * Label ids of the list shown in state 13, either GameScreen.pauseMenuItems or
     * GameScreen.options.
     */
    public byte [] menuItems;
    /**
     * Text lines for the help and about screens. goBack drops them.
     */
    private String [] menuLines;
    public Bootstrap smsSender;

    /**
     * Static, so neither value is reset when a new instance is built, and play time counts across
     * level reloads.
     */
    public static long lastTickTime;
    public static long trialStartTime;
    /**
     * Set by pause while the tower list is open. It stops the state switch in update, but
     * handleKeys and the state 13 block still run.
     */
    public boolean updatesPaused;

    /**
     * Background animation frames, loaded once by loadEffectImages. Each frame index is a counter
     * halved, so every image stays up for two paints.
     */
    public Image [] dropImages;
    public Image [] bubbleImages;
    public Image [] fireImages;
    public int dropFrame;
    public int fireFrame;
    public int bubbleFrame;

    /**
     * Starts in state 2, so the first update stops music and enters the loading sequence, where
     * loadMap builds the grid, towers and ghosts. Until then map, tileGrid, turrets and sprites
     * are null.
     */
    public GameScreen2(GameCanvas canvas, int levelNumber)
    {
        // unused layout table
        byte[][] panelLayout = {{0, 6, 16, 16, 28}, {6, 10, 6, 12, 8}};
        // The HUD texts start at the value 0 and the last* fields are also 0, so drawHud keeps
        // them until a value changes. lives starts at 10, so its text is rebuilt on the first HUD
        // draw.
        goldText = "a 0";
        scoreText = "b 0";
        waveText = "d 0";
        livesText = "c 0";
        smsSender = new Bootstrap();
        towerDescriptions = new String[] {
            "\u57FA\u672C\u9632\u5FA1\u5854,\u65E0\u7279\u6B8A\u6548\u679C.\u653B\u51FB\u901F\u5EA6\u5FEB,\u653B\u51FB\u529B\u4F4E.", "\u57FA\u672C\u9632\u5FA1\u5854,\u65E0\u7279\u6B8A\u6548\u679C.\u653B\u51FB\u901F\u5EA6\u4E2D,\u653B\u51FB\u529B\u9AD8.", "\u7279\u6B8A\u9632\u5FA1\u5854,\u5E26\u6301\u7EED\u4F24\u5BB3\u6548\u679C.\u653B\u51FB\u901F\u5EA6\u4E2D,\u653B\u51FB\u529B\u4E2D.", "\u7279\u6B8A\u9632\u5FA1\u5854,\u6709\u51E0\u7387\u9707\u6655\u654C\u4EBA.\u653B\u51FB\u901F\u5EA6\u6162,\u653B\u51FB\u529B\u4F4E.", "\u7279\u6B8A\u9632\u5FA1\u5854,\u5E26\u51CF\u901F\u6548\u679C.\u653B\u51FB\u901F\u5EA6\u6162,\u653B\u51FB\u529B\u4F4E."
        };
        wobble = 0;
        shakeX = 0;
        shakeY = 0;
        updating = false;
        inputLocked = false;
        pendingActivate = false;
        pendingBack = false;
        pendingMoveUp = false;
        pendingMoveDown = false;
        pendingMoveLeft = false;
        pendingMoveRight = false;
        pendingFire = false;
        pendingOpenMenu = false;
        repeatCount = 0;
        menuSelection = 0;
        stateTimer = 0;
        gameWon = false;
        gameOver = false;
        needsRepaint = true;
        isStarting = false;
        roundTimer = 5000;
        waveCleared = false;
        visible = false;
        dropFrame = 0;
        fireFrame = 0;
        bubbleFrame = 0;
        instance = this;
        this.canvas = canvas;
        state = 2;
        level = (byte)levelNumber;
        // Starting gold is indexed by GameCanvas.level, not by this class's level. loadMap repeats
        // the same lookup.
        gold = Tables.startGold[GameCanvas.level];
        lives = 10;
        score = 0;
        waveIndex = 0;
        updatesPaused = false;
        // The three cursor images load in order inside one try, so a failure leaves that image and
        // the ones after it null.
        try
        {
            chooseImage = ImageLoader.loadImage("/img/choose");
            chooseNormalImage = ImageLoader.loadImage("/img/choose1");
            chooseSpecialImage = ImageLoader.loadImage("/img/choose2");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws one frame for the current state. States 2, 4, 22 and 24 fall to default and draw
     * nothing. The size reset at the end runs for every state.
     */
    public final void paint(Graphics g)
    {
        switch(state)
        {
        case 12:
            g.setColor(0);
            // Coordinates start at -32,-56, so the fill covers a 240 by 320 area whose corner lies
            // 32 pixels left of and 56 above the drawing origin. Other states clip to the same
            // area.
            g.fillRect(-32, -56, 240, 320);
            drawLoading(g, animCounter, "\u8F7D\u5165\u4E2D");
            break;

        case 13:
            // Pause menu: the field is drawn under the menu list without flashes, effects, the
            // selector or popups.
            g.setClip(-32, -56, 240, 320);
            drawBackground(g, -32, -56);
            map.render(g, GameCanvas.scrollX, GameCanvas.scrollY);
            for(int i = 0; i < Ghost.count; i++)
                sprites[i].drawActor(g, GameCanvas.scrollX, GameCanvas.scrollY);

            for(byte index = 0; index < Tower.towerCount; index++)
            {
                if(turrets[index].active)
                    turrets[index].drawSprite(g, GameCanvas.scrollX, GameCanvas.scrollY);
            }

            drawBottomBar(g, GameCanvas.scrollX, GameCanvas.scrollY);
            drawMenu(g);
            if(menuMode == 1)
            {
                g.setColor(65280);
                // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which puts the two soft-key
                // labels in the lower corners.
                g.drawString("\u786E\u8BA4", 2, GameCanvas.screenHeight, 36);
                g.drawString("\u8FD4\u56DE", GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 40);
            } else
            if(menuMode == 3)
            {
                g.setColor(65280);
                g.drawString("\u8FD4\u56DE", GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 40);
            }
            break;

        case 14:
            // A trialStartTime of 0 means no play frame has been painted yet. The first play frame
            // starts the two-minute clock.
            if(trialStartTime == 0L)
                trialStartTime = System.currentTimeMillis();
            map.render(g, GameCanvas.scrollX, GameCanvas.scrollY);
            // The map is drawn before this clip. Everything after it is cut to the 176 by 176
            // field at the scroll offset.
            g.setClip(GameCanvas.scrollX, GameCanvas.scrollY, 176, 176);
            for(int i = 0; i < Ghost.count; i++)
                sprites[i].drawActor(g, GameCanvas.scrollX, GameCanvas.scrollY);

            for(int i = 0; i < Ghost.count; i++)
                sprites[i].drawFlash(g, GameCanvas.scrollX, GameCanvas.scrollY);

            for(byte index = 0; index < Tower.towerCount; index++)
            {
                // update copies Tower.lastSelected from Tower.occupancy under the cursor, so only
                // the tower under the cursor gets the pulse, drawn beneath the tower sprites.
                if(Tower.lastSelected == index)
                    turrets[index].drawPulse(g, GameCanvas.scrollX, GameCanvas.scrollY);
            }

            for(byte index = 0; index < Tower.towerCount; index++)
            {
                if(turrets[index].active)
                    turrets[index].drawSprite(g, GameCanvas.scrollX, GameCanvas.scrollY);
            }

            for(byte index = 0; index < Tower.towerCount; index++)
            {
                if(turrets[index].active)
                    turrets[index].drawEffects(g, GameCanvas.scrollX, GameCanvas.scrollY);
            }

            effectPool.drawEffects(g, GameCanvas.scrollX, GameCanvas.scrollY);
            drawSelector(g, GameCanvas.scrollX, GameCanvas.scrollY);
            drawBottomBar(g, GameCanvas.scrollX, GameCanvas.scrollY);
            if(inMenu)
                if(menuState == 3)
                {
                    drawTowerPanel(g);
                } else
                {
                    // wobble advances only on frames where a popup list is drawn.
                    wobble += 5;
                    if(wobble == 105)
                        wobble = 0;
                    drawMenuList(g, popupTitle, popupItems, 53 + GameCanvas.scrollX, 50 + GameCanvas.scrollY, popupCursor);
                }
            // The clip is widened back to the full area so the background frame is not cut by the
            // field clip.
            g.setClip(-32, -56, 240, 320);
            drawBackground(g, -32, -56);
            // After 120000 ms (two minutes) of play, the screen switches to state 105 unless
            // record registeredSlot holds 1.
            if(lastTickTime - trialStartTime >= 120000L && SaveData.getRecord(SaveData.registeredSlot) != 1)
            {
                GameCanvas.messageView = 2;
                state = 105;
            }
            // Record 17 is written and saved only while it differs from 1. Once it holds 1, later
            // frames only read it.
            if(SaveData.getRecord(17) != 1)
            {
                SaveData.setRecord(17, 1);
                SaveData.save();
            }
            break;

        case 15:
            // Drawn once per needsRepaint, which the move from state 5 to 15 in update sets. Only
            // levels above 10 show the loss image.
            if(needsRepaint)
            {
                needsRepaint = false;
                if(GameCanvas.level > 10)
                    drawLoss(g);
            }
            break;

        case 16:
            if(needsRepaint)
                needsRepaint = false;
            break;

        case 99:
            canvas.paintEmergency(g);
            break;

        case 100:
            GameCanvas.paintMessage(g);
            break;

        case 101:
            GameCanvas.paintSending(g);
            break;

        case 102:
            GameCanvas.paintSendFail(g);
            break;

        case 103:
            canvas.paintSent(g);
            break;

        case 105:
            drawTrialEnd(g);
            break;

        default:
            break;
        }
        // Each frame ends with the 240 by 320 size, undoing the 176 by 208 that drawMenu leaves in
        // help mode.
        GameCanvas.screenHeight = 320;
        GameCanvas.screenWidth = 240;
    }

    /**
     * Fills a vertical gradient from topColor on the top line toward bottomColor, then outlines it in
     * topColor. Each channel's step per line is kept multiplied by 100 so integer division keeps two
     * decimal places. h must be non-zero, because the division happens before the loop and outside
     * the try.
     */
    public static void drawGradientBox(Graphics g, int x, int y, int w, int h, int bottomColor, int topColor)
    {
        // Worked example for bottomColor = 13582 (0x350E) and topColor = 25862 (0x6506) with h = 37. The green
        // step is (53 - 101) * 100 / 37, which is -129. The last line, line = 36, gets green 101 +
        // (-129 * 36) / 100 = 55, just short of bottomColor's 53.
        int[][] channels = {
            {(((bottomColor & 0xff0000) >> 16) - ((topColor & 0xff0000) >> 16)) * 100 / h, (((bottomColor & 0xff00) >> 8) - ((topColor & 0xff00) >> 8)) * 100 / h, ((bottomColor & 0xff) - (topColor & 0xff)) * 100 / h},
            {(topColor & 0xff0000) >> 16, (topColor & 0xff00) >> 8, topColor & 0xff},
            {(bottomColor & 0xff0000) >> 16, (bottomColor & 0xff00) >> 8, bottomColor & 0xff}
        };
        for(int line = 0; line < h; line++)
        {
            try
            {
                g.setColor(channels[1][0] + channels[0][0] * line / 100, channels[1][1] + channels[0][1] * line / 100, channels[1][2] + channels[0][2] * line / 100);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            g.drawLine(x, y + line, x + w, y + line);
        }

        // drawRect covers w + 1 by h + 1 pixels, so its bottom edge lies one row below the last
        // filled line at y + h - 1 and the outline frames the fill.
        g.setColor(topColor);
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws the tower list panel opened from the build popup. It shows five rows with the icon,
     * damage, fire rate, range and cost at tier 0, a highlight at menuRow, and a scrolling
     * description.
     */
    private void drawTowerPanel(Graphics g)
    {
        animTick++;
        if(animTick == 10)
            animTick = 0;
        g.setClip(GameCanvas.scrollX, 17 + GameCanvas.scrollY - 11, uiImages[4].getWidth(), uiImages[4].getHeight());
        g.drawImage(uiImages[4], GameCanvas.scrollX, 17 + GameCanvas.scrollY - 11, 0);
        // The highlight moves 16 pixels per row below the first row at y 53.
        g.drawImage(uiImages[5], 6 + GameCanvas.scrollX, 53 + menuRow * 16 + GameCanvas.scrollY, 0);
        for(byte i = 0; i < 5; i++)
        {
            g.setClip(8 + GameCanvas.scrollX, 53 + i * 16 + GameCanvas.scrollY, 52, 13);
            // The icon strip is shifted up 13 pixels per kind and clipped to one 52 by 13 cell.
            // Row 2 with scrollOffset 0 shows the strip from pixel 26, which is the third icon.
            g.drawImage(uiImages[3], 8 + GameCanvas.scrollX, 53 + i * 16 + GameCanvas.scrollY - (i + scrollOffset) * 13, 0);
            BitmapText.drawNumber(g, 87 + GameCanvas.scrollX, 53 + i * 16 + GameCanvas.scrollY, String.valueOf(Tables.damages[i + scrollOffset][0]), 1, 1);
            BitmapText.drawNumber(g, 114 + GameCanvas.scrollX, 53 + i * 16 + GameCanvas.scrollY, String.valueOf(Tables.fireRates[i + scrollOffset][0]), 1, 1);
            BitmapText.drawNumber(g, 141 + GameCanvas.scrollX, 53 + i * 16 + GameCanvas.scrollY, String.valueOf(Tables.ranges[i + scrollOffset][0]), 1, 1);
            BitmapText.drawNumber(g, 168 + GameCanvas.scrollX, 53 + i * 16 + GameCanvas.scrollY, String.valueOf(Tables.towerCosts[i + scrollOffset][0]), 1, 1);
        }

        marqueeOffset += 2;
        // The text enters at the right and moves 2 pixels per frame. The offset wraps once it
        // reaches the text width plus 174, when the text's right end has passed the window's left
        // edge at scrollX + 10.
        if(marqueeOffset >= canvas.font.stringWidth(towerDescriptions[menuRow]) + 174)
            marqueeOffset = 0;
        g.setColor(65280);
        g.setClip(GameCanvas.scrollX + 1 + 9, (GameCanvas.scrollY + 150) - 20 + 8, 157, 23);
        g.drawString(towerDescriptions[menuRow], GameCanvas.scrollX + 175 - marqueeOffset + 9, GameCanvas.scrollY + 150 + 8, 36);
    }

    /**
     * Rebuilds any changed HUD string, then draws gold, score, wave, lives, an info box with the
     * ghost kind, energy and icon, and the round timer. GameCanvas.screenWidth chooses between two
     * layouts.
     */
    private void drawHud(Graphics g)
    {
        if(lastGold != gold)
        {
            lastGold = gold;
            goldText = new StringBuffer().append("a ").append(String.valueOf(lastGold)).toString();
        }
        if(lastScore != score)
        {
            lastScore = score;
            scoreText = new StringBuffer().append("b ").append(String.valueOf(lastScore)).toString();
        }
        if(lastWave != waveIndex)
        {
            lastWave = waveIndex;
            // Levels up to 10 show the wave against its limit, so wave 3 with a limit of 20 reads
            // "d 3/20". Higher levels show only the count.
            if(level <= 10)
                waveText = new StringBuffer().append("d ").append(String.valueOf(lastWave)).append("/").append(Tables.waveLimits[level]).toString();
            else
                waveText = new StringBuffer().append("d ").append(String.valueOf(lastWave)).toString();
        }
        if(lastLives != lives)
        {
            lastLives = lives;
            livesText = new StringBuffer().append("c ").append(String.valueOf(lastLives)).toString();
        }
        // In the 176-wide layout the top strip moves to y 162 while the cursor is in rows 0..4 and
        // to y 0 in rows 6 and up. Row 5 keeps the last position, so the strip sits in the half
        // away from the cursor.
        if(GameCanvas.screenWidth == 176)
        {
            if(selectedRow < 5)
                panelY = 162;
            else
            if(selectedRow > 5)
                panelY = 0;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(GameCanvas.screenWidth == 176)
        {
            BitmapText.drawNumber(g, GameCanvas.keyMode == GameCanvas.keyModeRight ? 2 : 40, GameCanvas.screenHeight - 14, scoreText, 0, 1);
            BitmapText.drawNumber(g, GameCanvas.keyMode == GameCanvas.keyModeRight ? 2 : 40, GameCanvas.screenHeight - 28, waveText, 0, 1);
            BitmapText.drawNumber(g, 53, 1 + panelY, goldText, 0, 1);
            BitmapText.drawNumber(g, 1, 1 + panelY, livesText, 0, 1);
            // The info box follows the strip: it drops to y 138 when panelY is 162 and stays at y
            // 1 otherwise.
            drawGradientBox(g, 116, 1 + (panelY != 0 ? 137 : 0), 59, 37, 13582, 25862);
            g.setColor(65280);
            g.drawRect(116, 1 + (panelY != 0 ? 137 : 0), 59, 37);
            BitmapText.drawNumber(g, 117, 4 + (panelY != 0 ? 136 : 22), Tables.kindNames[Ghost.kind], 0, 2);
            BitmapText.drawNumber(g, 117, 4 + (panelY != 0 ? 143 : 9), Ghost.getEnergyText(), 0, 2);
            Ghost.drawAnimatedIcon(g, 125, 10 + (panelY != 0 ? 157 : 0));
            // Whole seconds are padded with a space: 4500 ms shows "a 4", 12000 ms shows "a12",
            // and values from -999 to -1 also show "a 0".
            BitmapText.drawNumber(g, 135, 4 + (panelY != 0 ? 157 : 0), "a" + (roundTimer / 1000 < 10 ? " " : "") + String.valueOf(roundTimer / 1000), 0, 2);
        } else
        {
            BitmapText.drawNumber(g, 58, 14, scoreText, 0, 1);
            BitmapText.drawNumber(g, 1, 14, waveText, 0, 1);
            BitmapText.drawNumber(g, 58, 1, goldText, 0, 1);
            BitmapText.drawNumber(g, 1, 1, livesText, 0, 1);
            drawGradientBox(g, 121, 1, 59, 37, 13582, 25862);
            g.setColor(65280);
            g.drawRect(121, 1, 59, 37);
            BitmapText.drawNumber(g, 122, 26, Tables.kindNames[Ghost.kind], 0, 2);
            BitmapText.drawNumber(g, 122, 13, Ghost.getEnergyText(), 0, 2);
            Ghost.drawAnimatedIcon(g, 130, 10);
            BitmapText.drawNumber(g, 140, 4, "a" + (roundTimer / 1000 < 10 ? " " : "") + String.valueOf(roundTimer / 1000), 0, 2);
        }
    }

    /**
     * Loads the loss image on every call and centres it on the screen with anchor 3
     * (HCENTER|VCENTER). paint calls it once per needsRepaint.
     */
    private static void drawLoss(Graphics g)
    {
        try
        {
            g.drawImage(ImageLoader.loadImage("/img/loss"), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tile codes 2 and 3 each have their own cursor image, and every other code uses
     * chooseNormalImage. The image is drawn at the cell's 16-pixel position plus the scroll
     * offset.
     */
    private void drawSelector(Graphics g, int x, int y)
    {
        switch(tileGrid[selectedCol][selectedRow])
        {
        case 2:
            g.drawImage(chooseImage, selectedCol * 16 + x, selectedRow * 16 + y, 0);
            break;

        case 3:
            g.drawImage(chooseSpecialImage, selectedCol * 16 + x, selectedRow * 16 + y, 0);
            break;

        default:
            g.drawImage(chooseNormalImage, selectedCol * 16 + x, selectedRow * 16 + y, 0);
            break;
        }
    }

    /**
     * Draws the state 13 sub-screen chosen by menuMode.
     */
    private void drawMenu(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        if(menuMode == 0)
        {
            // The pause list is drawn 20 pixels higher. The translate is undone before the wide
            // clip and the soft-key labels.
            g.translate(0, -20);
            GameScreen.drawButtonMenu(g, menuTitle, menuItems, menuSelection);
            g.translate(0, 20);
            g.setClip(0, 0, 240, 320);
            g.setColor(65280);
            g.drawString("\u786E\u8BA4", 2, 208, 36);
            g.drawString("\u8FD4\u56DE", 174, 208, 40);
        }
        if(menuMode == 1)
            GameScreen.drawButtonMenu(g, 2, menuItems, menuOptionIndex);
        if(menuMode == 2)
        {
            // Help mode draws across the full 240 by 320 area. It moves the origin to that area's
            // corner and sets the screen size for centring, then restores 176 by 208 and the
            // origin. The translates sum to zero: (-32,-56), (32,0), (-32,0), (32,56).
            g.setClip(-32, -56, 240, 320);
            g.translate(-32, -56);
            GameCanvas.screenWidth = 240;
            GameCanvas.screenHeight = 320;
            drawGradientBox(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 13582, 25862);
            g.translate(32, 0);
            // Each page is drawn twice, first in black and then in green one pixel up and left,
            // centred vertically at 20 pixels a line. Five lines start at (320 - 100) / 2 = 110.
            GameScreen.drawLines(g, menuLines, 0, menuLines.length, GameCanvas.scrollX + 88, (GameCanvas.screenHeight - menuLines.length * 20) / 2, 0);
            GameScreen.drawLines(g, menuLines, 0, menuLines.length, GameCanvas.scrollX + 88 - 1, (GameCanvas.screenHeight - menuLines.length * 20) / 2 - 1, 65280);
            g.translate(-32, 0);
            g.setColor(65280);
            // Shows the page number counted from 1 over the page count, such as "1/3>" on the
            // first of three pages.
            g.drawString(String.valueOf(GameScreen.helpPage + 1) + "/" + GameScreen.helpPageCount + ">", 2, GameCanvas.screenHeight, 36);
            g.drawString("\u8FD4\u56DE", GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 40);
            GameCanvas.screenWidth = 176;
            GameCanvas.screenHeight = 208;
            g.translate(32, 56);
        }
        if(menuMode == 3)
        {
            // The about text uses the screen size as it stands on entry.
            drawGradientBox(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 13582, 25862);
            GameScreen.drawLines(g, menuLines, 0, menuLines.length, GameCanvas.scrollX + 88, (GameCanvas.screenHeight - menuLines.length * 20) / 2, 0);
            GameScreen.drawLines(g, menuLines, 0, menuLines.length, GameCanvas.scrollX + 88 - 1, (GameCanvas.screenHeight - menuLines.length * 20) / 2 - 1, 65280);
        }
        if(menuMode == 4)
            drawLoading(g, animCounter, "\u6B63\u5728\u4FDD\u5B58");
    }

    /**
     * Loads each background animation array only while it is null. A failed drop or bubble frame
     * stays null and the loop goes on. Fire frames have no catch, so an exception there leaves
     * that array part-filled, and it propagates to update's caller without a retry later.
     */
    private void loadEffectImages()
    {
        if(dropImages == null)
        {
            dropImages = new Image[9];
            for(byte frame = 0; frame < dropImages.length; frame++)
                try
                {
                    dropImages[frame] = ImageLoader.loadImage(new StringBuffer().append("/imgc/drop").append(frame).toString());
                }
                catch(RuntimeException e)
                {
                    e.printStackTrace();
                    System.out.println("drop null");
                }

        }
        if(bubbleImages == null)
        {
            bubbleImages = new Image[3];
            for(byte frame = 0; frame < bubbleImages.length; frame++)
                try
                {
                    bubbleImages[frame] = ImageLoader.loadImage(new StringBuffer().append("/imgc/bubble").append(frame).toString());
                }
                catch(RuntimeException e)
                {
                    e.printStackTrace();
                    System.out.println("bubble null");
                }

        }
        if(fireImages == null)
        {
            fireImages = new Image[2];
            for(byte frame = 0; frame < fireImages.length; frame++)
                fireImages[frame] = ImageLoader.loadImage(new StringBuffer().append("/imgc/fire").append(frame).toString());

        }
    }

    private void drawBackground(Graphics g, int x, int y)
    {
        g.drawImage(canvas.mapImage, x, y, 20);
        g.drawImage(dropImages[dropFrame / 2], x, y + 176 + 12, 20);
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the bubble and fire images hang from the
        // right edge at x + 240.
        g.drawImage(bubbleImages[bubbleFrame / 2], x + 240, y + 131 + 12, 24);
        g.drawImage(fireImages[fireFrame / 2], x + 240, y + 201 + 12, 24);
        dropFrame++;
        fireFrame++;
        bubbleFrame++;
        if(dropFrame > 16)
            dropFrame = 0;
        if(fireFrame > 3)
            fireFrame = 0;
        if(bubbleFrame > 5)
            bubbleFrame = 0;
    }

    /**
     * Draws a full-screen gradient, two centred lines with anchor 0x10|1 (TOP|HCENTER) and one
     * soft-key label at the lower left.
     */
    private static void drawTrialEnd(Graphics g)
    {
        drawGradientBox(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 13582, 25862);
        g.setColor(65280);
        g.drawString("\u8BD5\u73A9\u7ED3\u675F", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 10, 0x10 | 1);
        g.drawString("\u8BF7\u8D2D\u4E70\u6B63\u7248\u6E38\u620F\uFF01\uFF01", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 10, 0x10 | 1);
        g.drawString("\u786E\u5B9A", 2, GameCanvas.screenHeight - 2, 36);
    }

    /**
     * Draws the loading bar and its caption. progress drives both the bar parts and the number of
     * trailing dots.
     */
    public static void drawLoading(Graphics g, byte progress, String text)
    {
        if(loadingImages == null)
        {
            loadingImages = new Image[5];
            for(byte part = 0; part < loadingImages.length; part++)
                try
                {
                    loadingImages[part] = ImageLoader.loadImage(new StringBuffer().append("/img/load").append(part).toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

        }
        int barX = 70 + GameCanvas.scrollX;
        int barY = 120 + GameCanvas.scrollY;
        g.drawImage(loadingImages[0], barX, barY, 20);
        // This bar part shows 25 - progress pixels, so progress 10 leaves 15 and progress 25 hides
        // it. Part 2 slides left by progress inside a 31-pixel window, and part 3 rides the bar's
        // edge.
        g.setClip(barX, barY, 25 - progress, 8);
        g.drawImage(loadingImages[1], barX, barY, 20);
        g.setClip(barX + 38, barY - 1, 31, 10);
        g.drawImage(loadingImages[2], barX + 38 - progress, barY - 1, 20);
        g.setClip(0, 0, 240, 320);
        g.drawImage(loadingImages[3], barX + 25 - progress, barY, 20);
        g.drawImage(loadingImages[4], barX - 25, barY - 5, 20);
        String shown = text;
        // Dots cycle every 12 ticks: progress 0..2 shows none, 3..5 shows one, 6..8 shows two,
        // 9..11 shows three, and 12 starts again.
        switch(progress / 3 % 4)
        {
        default:
            break;

        case 0:
            shown = text;
            break;

        case 1:
            shown = new StringBuffer().append(text).append(".").toString();
            break;

        case 2:
            shown = new StringBuffer().append(text).append("..").toString();
            break;

        case 3:
            shown = new StringBuffer().append(text).append("...").toString();
            break;
        }
        // centred on the widest form so the text does not shift while the dots animate
        short widestWidth = BitmapText.measureWidth(new StringBuffer().append(text).append("...").toString());
        BitmapText.drawText(g, (GameCanvas.screenWidth - widestWidth) / 2, 100 + GameCanvas.scrollY, shown);
    }

    /**
     * x is the horizontal scroll. When x <= 0 the HUD is drawn at once and the base line is the
     * screen height. When x > 0 the base is fixed at 224 with a 10-pixel shift, mapOverlay is
     * loaded, and the HUD is drawn last.
     */
    private void drawBottomBar(Graphics g, int x, int y)
    {
        g.setClip(x, 176 + y, 176, 58);
        if(uiImages[0] != null)
        {
            g.drawImage(uiImages[0], x, 176 + y, 0);
        } else
        {
            g.setColor(0xffffff);
            g.fillRect(x, 176 + y, 176, 58);
        }
        if(x <= 0)
            drawHud(g);
        int bar = 0;
        int baseY;
        if(x > 0)
        {
            baseY = 224;
            bar = 10;
        } else
        {
            baseY = GameCanvas.screenHeight;
        }
        if(x <= 0 && state == 14 && !inMenu)
        {
            if(GameCanvas.keyMode == GameCanvas.keyModeText)
            {
                g.setColor(65280);
                g.drawString("\u83DC\u5355", 2, GameCanvas.screenHeight, 36);
                g.drawString("\u6025\u6551", GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 40);
            }
            if(GameCanvas.keyMode == GameCanvas.keyModeLeft)
                GameScreen.drawLeftSoftKey(g, 11);
            if(GameCanvas.keyMode == GameCanvas.keyModeRight)
                GameScreen.drawRightSoftKey(g, 11);
        }
        // The tower info panel rises panelOffset pixels from the base line and is hidden in the
        // pause menu.
        if(panelOffset > 0 && state != 13)
        {
            if(uiImages[1] != null)
                g.drawImage(uiImages[1], x, baseY - panelOffset + y + bar - 3, 0);
            else
            {
                g.setColor(0xffffff);
                g.fillRect(x, baseY - panelOffset + y + bar, 176, 28);
            }
            if(uiImages[2] != null)
                g.drawImage(uiImages[2], x + 67, baseY - panelOffset + y + bar, 0);
            g.setClip(x + 12, baseY - panelOffset + 11 + y + bar, 52, 13);
            // Picks the selected tower's icon from the 13-pixel strip by its type.
            g.drawImage(uiImages[3], x + 12, baseY - panelOffset + 11 - turrets[selectedTowerIndex].type * 13 + y + bar, 0);
            // Each stat reads as base, "c", then bonus. The base is the table value for the
            // tower's type and tier, and the bonus is its current value minus that base. Damage 24
            // on a table value of 20 shows "20c4".
            BitmapText.drawNumber(g, (x + 123) - 4, baseY - panelOffset + 7 + y + bar, "" + Tables.damages[turrets[selectedTowerIndex].type][turrets[selectedTowerIndex].level] + "c" + (turrets[selectedTowerIndex].damage - Tables.damages[turrets[selectedTowerIndex].type][turrets[selectedTowerIndex].level]), 1, 0);
            BitmapText.drawNumber(g, (x + 176) - 4, baseY - panelOffset + 7 + y + bar, "" + Tables.fireRates[turrets[selectedTowerIndex].type][turrets[selectedTowerIndex].level] + "c" + (turrets[selectedTowerIndex].fireRate - Tables.fireRates[turrets[selectedTowerIndex].type][turrets[selectedTowerIndex].level]), 1, 0);
            try
            {
                BitmapText.drawNumber(g, (x + 123) - 4, baseY - panelOffset + 21 + y + bar, "" + Tables.ranges[turrets[selectedTowerIndex].type][turrets[selectedTowerIndex].level] + "c" + (turrets[selectedTowerIndex].range - Tables.ranges[turrets[selectedTowerIndex].type][turrets[selectedTowerIndex].level]), 1, 0);
            }
            catch(RuntimeException e)
            {
                e.printStackTrace();
                System.out.println("cannon[interface_cannon].type =" + turrets[selectedTowerIndex].type);
                System.out.println("cannon[interface_cannon].grade =" + turrets[selectedTowerIndex].level);
                System.out.println("interface_cannon =" + selectedTowerIndex);
            }
            // At tier 4 "bb" replaces the upgrade cost.
            BitmapText.drawNumber(g, (x + 175) - 4, baseY - panelOffset + 21 + y + bar, "" + (turrets[selectedTowerIndex].level < 4 ? String.valueOf(turrets[selectedTowerIndex].upgradeCost) : "bb") + "a", 1, 0);
            // The tier is shown counted from 1.
            BitmapText.drawNumber(g, x + 2 + 1, baseY - panelOffset + 12 + y + bar, String.valueOf(turrets[selectedTowerIndex].level + 1), 0, 1);
        }
        if(x > 0)
        {
            if(mapOverlay == null)
                try
                {
                    mapOverlay = ImageLoader.loadImage("/img/mapd");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            if(state != 13)
            {
                if(GameCanvas.keyMode == GameCanvas.keyModeText)
                    GameScreen.drawLeftSoftKey(g, 11);
                if(GameCanvas.keyMode == GameCanvas.keyModeLeft)
                    GameScreen.drawLeftSoftKey(g, 11);
                if(GameCanvas.keyMode == GameCanvas.keyModeRight)
                    GameScreen.drawRightSoftKey(g, 11);
            }
            drawHud(g);
        }
        // Soft-key labels for the open tower list, chosen by key mode.
        if(inMenu && menuState == 3)
            if(GameCanvas.keyMode == GameCanvas.keyModeText)
            {
                g.setColor(65280);
                g.drawString("\u8FD4\u56DE", GameCanvas.screenWidth - 2, GameCanvas.screenHeight, 40);
            } else
            if(GameCanvas.keyMode == GameCanvas.keyModeLeft)
                GameScreen.drawLeftSoftKey(g, 9);
            else
            if(GameCanvas.keyMode == GameCanvas.keyModeRight)
                GameScreen.drawRightSoftKey(g, 9);
    }

    /**
     * Runs every play tick. On a tower cell it finds the matching slot and slides the panel up 7
     * pixels a tick to 28, which takes four ticks from closed. Elsewhere it slides back down.
     * needsRepaint is set only on ticks where the offset moved.
     */
    private void slideBar()
    {
        if(tileGrid[selectedCol][selectedRow] == 3)
        {
            for(byte slot = 0; slot < turrets.length; slot++)
                if(turrets[slot].col == selectedCol && turrets[slot].row == selectedRow)
                {
                    selectedTowerIndex = slot;
                    break;
                }

            if(panelOffset >= 28)
                return;
            panelOffset += 7;
        } else
        {
            if(panelOffset <= 0)
                return;
            panelOffset -= 7;
        }
        needsRepaint = true;
    }

    /**
     * Stops the state switch in update. handleSelect calls it when the tower list opens.
     */
    public final void pause()
    {
        updatesPaused = true;
    }

    /**
     * Called by placeTower and by goBack when the tower list closes.
     */
    public final void resume()
    {
        updatesPaused = false;
    }

    /**
     * One game tick.
     */
    public final void update()
    {
        // lastTickTime advances only while it is within 120000 ms of trialStartTime. Once past
        // that it freezes, which keeps the trial test in paint true.
        if(lastTickTime - trialStartTime <= 120000L)
            lastTickTime = System.currentTimeMillis();
        // A loss or win during play goes through state 24, which picks state 5 or 6 on the next
        // tick.
        if(gameOver)
        {
            if(state == 14)
                state = 24;
        } else
        if(gameWon && state == 14)
            state = 24;
        // Input is handled before the state step, and the direction flags are cleared afterwards,
        // so one keyPressed gives at most one cursor move.
        handleKeys();
        handleTouch();
        pendingMoveLeft = false;
        pendingMoveRight = false;
        pendingMoveUp = false;
        pendingMoveDown = false;
        if(!updatesPaused)
        {
            switch(state)
            {
            // States 2, 12, 22 and 4 form the start sequence: stop the music, load over 25 ticks,
            // start the level's music, then enter play in 14.
            case 2:
                canvas.musicPlayer.stopMusic();
                state = 12;
                break;

            case 4:
                state = 14;
                needsRepaint = true;
                break;

            case 5:
                needsRepaint = true;
                state = 15;
                break;

            case 6:
                state = 16;
                break;

            // Loading works by animCounter. Tick 2 drops the old level and runs the collector,
            // tick 10 builds the level, tick 20 loads the background frames, and tick 25 moves on.
            // waveCleared stays set, so play opens with the countdown toward wave 1.
            case 12:
                waveCleared = true;
                animCounter++;
                if(animCounter == 2)
                {
                    releaseResources();
                    System.gc();
                }
                if(animCounter == 10)
                    loadMap();
                if(animCounter == 20)
                    loadEffectImages();
                if(animCounter == 25)
                {
                    animCounter = 0;
                    state = 22;
                }
                break;

            case 14:
                Tower.lastSelected = Tower.occupancy[selectedCol][selectedRow];
                if(waveCleared)
                {
                    // After a wave, Ghost.cooldown counts to 5 before the next round or the win
                    // check. A level up to 10 is won when the wave just cleared equals its limit,
                    // and levels below 10 store level in levelSlot.
                    if(Ghost.cooldown == 5)
                    {
                        Ghost.cooldown = 0;
                        if(level <= 10)
                        {
                            if(waveIndex == Tables.waveLimits[level])
                            {
                                gameWon = true;
                                if(level < 10)
                                {
                                    SaveData.setRecord(SaveData.levelSlot, level);
                                    SaveData.save();
                                }
                            } else
                            {
                                nextRound();
                            }
                        } else
                        {
                            nextRound();
                        }
                    } else
                    {
                        Ghost.cooldown++;
                    }
                } else
                {
                    // Before a wave the timer falls by frameDelay per tick while ghosts are idle.
                    // With frameDelay 100, 5000 ms reaches -100 on the 51st tick and releases
                    // them.
                    if(!Ghost.active)
                        roundTimer -= GameCanvas.frameDelay;
                    if(roundTimer < 0)
                        Ghost.active = true;
                }
                for(int j = 0; j < Ghost.count; j++)
                    sprites[j].update();

                // Ghost.releaseTick cycles through 0..15.
                if(++Ghost.releaseTick == 16)
                    Ghost.releaseTick = 0;
                for(byte slot = 0; slot < Tower.towerCount; slot++)
                {
                    if(turrets[slot].active)
                        turrets[slot].attack();
                }

                effectPool.update();
                slideBar();
                // Once menuCloseTimer is set above 0, it counts up to 30 and then closes the menu.
                // Starting from 1, that takes 29 ticks.
                if(menuCloseTimer > 0)
                {
                    menuCloseTimer++;
                    if(menuCloseTimer == 30)
                    {
                        inMenu = false;
                        menuCloseTimer = 0;
                    }
                }
                break;

            // Loss pause: 40 ticks for levels above 10 and 3 otherwise, then state 25.
            case 15:
                stateTimer++;
                if(stateTimer == (level > 10 ? 40 : 3))
                    state = 25;
                break;

            case 16:
                stateTimer++;
                if(stateTimer == 3)
                    state = 26;
                break;

            case 22:
                // The track number is level % 4 + 1, so level 6 plays track 3.
                canvas.musicPlayer.playMusic(level % 4 + 1);
                state = 4;
                break;

            case 24:
                if(gameOver)
                    state = 5;
                if(gameWon)
                    state = 6;
                break;

            // Leaving after a loss: levels up to 10 go to story stage 11. Higher levels save score
            // as the best result under index level - 11.
            case 25:
                state = 2;
                if(level <= 10)
                {
                    StoryPanel.stage = 11;
                    GameCanvas.state = 12;
                } else
                {
                    SaveData.saveBest(level - 11, score);
                    GameCanvas.startState = 3;
                    GameCanvas.state = 5;
                }
                break;

            // Leaving after a win: level 10 goes to story stage 12, lower levels advance
            // GameCanvas.level, and levels above 10 return to GameCanvas state 0.
            case 26:
                state = 2;
                if(level <= 10)
                {
                    if(level == 10)
                    {
                        StoryPanel.stage = 12;
                        GameCanvas.state = 12;
                    } else
                    {
                        GameCanvas.state = 6;
                        GameCanvas.level++;
                    }
                } else
                {
                    GameCanvas.startState = 3;
                    GameCanvas.state = 0;
                }
                break;

            default:
                break;
            }
        }
        // This block runs even while updates are paused.
        if(state == 13)
        {
            // Saving setting: at tick 5 the option value in menuItems[0] is stored (12 stores 1 and
            // plays music, anything else stores 0 and stops it). At tick 15 the screen returns to
            // the main menu.
            if(menuMode == 4)
            {
                animCounter++;
                if(animCounter == 5)
                {
                    if(menuItems[0] == 12)
                    {
                        SaveData.setRecord(SaveData.musicSlot, 1);
                        canvas.musicPlayer.playMusic(level % 4 + 1);
                    } else
                    {
                        canvas.musicPlayer.stopMusic();
                        SaveData.setRecord(SaveData.musicSlot, 0);
                    }
                    SaveData.save();
                }
                if(animCounter == 15)
                {
                    animCounter = 0;
                    goBack();
                }
                needsRepaint = true;
                return;
            }
            // List selections wrap through GameScreen.wrapIndex against the list length.
            if(menuMode == 0)
            {
                menuSelection = GameScreen.wrapIndex(menuSelection, menuItems.length);
                return;
            }
            if(menuMode == 1)
                menuOptionIndex = GameScreen.wrapIndex(menuOptionIndex, menuItems.length);
        }
    }

    /**
     * Builds a tower of the given kind in the first inactive slot. It costs
     * Tables.towerCosts[kind][0]. If every slot is active, no gold is taken.
     */
    private void placeTower(int kind)
    {
        boolean placed = false;
        if(gold >= Tables.towerCosts[kind][0])
        {
            // The single pass gives every active tower refreshStats before applyAuras runs, and it
            // fills only the first inactive slot.
            for(byte slot = 0; slot < Tower.towerCount; slot++)
            {
                if(turrets[slot].active)
                    turrets[slot].refreshStats();
                else
                if(!placed)
                {
                    placed = true;
                    gold -= Tables.towerCosts[kind][0];
                    turrets[slot].place(selectedCol, selectedRow, kind, slot);
                    // The cell becomes a tower cell, and Tower.occupancy maps it to the slot.
                    // drawSelector, slideBar and applyAuras read these.
                    tileGrid[selectedCol][selectedRow] = 3;
                    Tower.occupancy[selectedCol][selectedRow] = slot;
                }
            }

            applyAuras(instance.turrets);
            inMenu = false;
            needsRepaint = true;
        } else
        {
            // With too little gold the no-funds popup opens instead, and inMenu stays set.
            menuState = 5;
            popupCursor = 0;
            popupTitle = 19;
            popupItems = GameScreen.noFundsItems;
        }
        // resume runs in both cases, undoing the pause set when the list opened.
        resume();
    }

    /**
     * Selling refunds half of what was paid, Tables.towerCosts[kind][0..tier] summed. For example, at
     * tier 1 with costs 20 and 30 the refund is 50 / 2 = 25. Gold is capped at 9999.
     */
    private void sellTower()
    {
        for(byte slot = 0; slot < Tower.towerCount; slot++)
            if(turrets[slot].active)
            {
                turrets[slot].refreshStats();
                if(turrets[slot].col == selectedCol && turrets[slot].row == selectedRow)
                {
                    turrets[slot].active = false;
                    // The cell returns to a build cell, and its Tower.occupancy entry becomes -1.
                    tileGrid[selectedCol][selectedRow] = 2;
                    Tower.occupancy[selectedCol][selectedRow] = -1;
                    int paid = 0;
                    for(byte tier = 0; tier <= turrets[slot].level; tier++)
                        paid += Tables.towerCosts[turrets[slot].type][tier];

                    gold += paid / 2;
                    if(gold > 9999)
                        gold = 9999;
                }
            }

        // Auras are reapplied once, after the pass over every slot.
        applyAuras(instance.turrets);
    }

    /**
     * Upgrades the tower on the cursor cell, refreshes the other active towers, then reapplies
     * auras. handleSelect checks the tier and gold before calling it.
     */
    private void upgradeTower()
    {
        for(byte slot = 0; slot < Tower.towerCount; slot++)
            if(turrets[slot].active)
                if(turrets[slot].col == selectedCol && turrets[slot].row == selectedRow)
                    turrets[slot].upgrade();
                else
                    turrets[slot].refreshStats();

        applyAuras(instance.turrets);
    }

    /**
     * Calls upgradeToMax and then refreshStats on every active tower, then reapplies auras once.
     */
    public final void upgradeAllTowers()
    {
        for(byte slot = 0; slot < Tower.towerCount; slot++)
        {
            if(turrets[slot].active)
            {
                turrets[slot].upgradeToMax();
                turrets[slot].refreshStats();
            }
        }

        applyAuras(instance.turrets);
    }

    /**
     * Pointer kinds 0 and 2 move the cursor during play when inside the 176 by 176 field. The cell
     * is the offset divided by 16, so a pointer at scrollX + 40 picks column 2. The edges at
     * exactly scrollX and scrollX + 176 count as outside.
     */
    private void handleTouch()
    {
        switch(GameCanvas.pointerKind)
        {
        case 0:
        case 2:
            if(state == 14 && GameCanvas.pointerX > GameCanvas.scrollX && GameCanvas.pointerX < GameCanvas.scrollX + 176 && GameCanvas.pointerY > GameCanvas.scrollY && GameCanvas.pointerY < GameCanvas.scrollY + 176)
            {
                selectedCol = (byte)((GameCanvas.pointerX - GameCanvas.scrollX) / 16);
                selectedRow = (byte)((GameCanvas.pointerY - GameCanvas.scrollY) / 16);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Polls the flags that keyPressed set. pendingMoveUp comes from UP or '2' and calls moveUp.
     * pendingMoveDown comes from DOWN or '8' and calls moveDown. pendingMoveLeft comes from LEFT or
     * '4' and calls moveLeft. pendingMoveRight comes from RIGHT or '6' and calls moveRight.
     */
    private void handleKeys()
    {
        if(GameScreen.inputReady)
        {
            // needsRepaint is cleared before the actions run, and actions that change something
            // set it again.
            needsRepaint = false;
            // At most one action runs per tick, in this priority: pendingActivate, then pendingOpenMenu,
            // then pendingBack, then pendingFire.
            if(pendingActivate)
                activateSelection();
            else
            if(pendingOpenMenu)
                openMenu();
            else
            if(pendingBack)
                goBack();
            else
            if(pendingFire)
                handleSelect();
            if(pendingMoveUp)
            {
                // A move happens on count 1 and on count 4. The counter rises each polled tick and
                // stays capped at 4.
                if(repeatCount == 1 || repeatCount == 4)
                    moveUp();
                repeatCount++;
                if(repeatCount > 4)
                    repeatCount = 4;
            }
            if(pendingMoveDown)
            {
                if(repeatCount == 1 || repeatCount == 4)
                    moveDown();
                repeatCount++;
                if(repeatCount > 4)
                    repeatCount = 4;
            }
            if(pendingMoveLeft)
            {
                if(repeatCount == 1 || repeatCount == 4)
                    moveLeft();
                repeatCount++;
                if(repeatCount > 4)
                    repeatCount = 4;
            }
            if(pendingMoveRight)
            {
                if(repeatCount == 1 || repeatCount == 4)
                    moveRight();
                repeatCount++;
                if(repeatCount > 4)
                    repeatCount = 4;
            }
            // When canvas.active is set, all four direction flags are dropped and the flag is
            // consumed, so no move carries over.
            if(canvas.active)
            {
                pendingMoveRight = false;
                pendingMoveLeft = false;
                pendingMoveDown = false;
                pendingMoveUp = false;
                canvas.active = false;
            }
            // Action flags are consumed only while inputReady is set. Otherwise they stay pending
            // for a later tick.
            pendingFire = false;
            pendingBack = false;
            pendingOpenMenu = false;
            pendingActivate = false;
        }
    }

    /**
     * Starts the next wave. It clears waveCleared, raises waveIndex, restores the 5000 ms
     * countdown, resets tower targets and loads that wave's ghosts.
     */
    private void nextRound()
    {
        waveCleared = false;
        waveIndex++;
        roundTimer = 5000;
        Tower.resetTargets(turrets);
        Ghost.loadStage(sprites, waveIndex);
    }

    /**
     * Drops the level objects before System.gc in the loading sequence. uiImages and the
     * background frames stay loaded.
     */
    private void releaseResources()
    {
        map = null;
        tileGrid = null;
        turrets = null;
        effectPool = null;
        sprites = null;
    }

    /**
     * Rebuilds the level from its map file. It resets gold, score, lives and wave. Starting gold
     * comes from GameCanvas.level, while the map files use this class's level.
     */
    private void loadMap()
    {
        gold = Tables.startGold[GameCanvas.level];
        score = 0;
        lives = 10;
        waveIndex = 0;
        Tables.resetTowerCosts();
        // Levels above 10 build the map with /img/mapn and a background chosen by level % 3, so
        // level 14 uses /img/back02. Other levels hide the map view.
        if(level > 10)
        {
            map = new TileMap("/img/mapn", new StringBuffer().append("/img/back0").append(level % 3).toString(), new StringBuffer().append("/map/map").append(level).toString(), 16, 16, 0, 0, true, 0);
            map.setView(0, 0);
        } else
        {
            map = new TileMap(null, new StringBuffer().append("/map/map").append(level).toString(), new StringBuffer().append("/map/map").append(level).toString(), 16, 16, 0, 0, true, 0);
            map.setView(0, 0);
            map.visible = false;
        }
        // loadMapTransposed returns the grid indexed [col][row], which the scan below rewrites
        // into a fresh array.
        tileGrid = map.loadMapTransposed(new StringBuffer().append("/map/map").append(level).toString());
        // The converted grid is fixed at 11 by 11, matching the 0..10 bounds that applyAuras
        // checks, so the map file must be no larger.
        byte[][] converted = new byte[11][11];
        Tower.towerCount = 0;
        selectedCol = 5;
        selectedRow = 5;
        for(byte x = 0; x < tileGrid.length; x++)
        {
            for(byte y = 0; y < tileGrid[x].length; y++)
                if(tileGrid[x][y] == 9)
                {
                    // Code 9 is a build cell. It becomes 2 and adds one tower slot, so the number
                    // of build cells sets Tower.towerCount.
                    converted[x][y] = 2;
                    Tower.towerCount++;
                } else
                {
                    // Codes below 4 become 40 + code and set Ghost.spawnX and Ghost.spawnY. When several
                    // cells qualify, the last one scanned wins. Codes 4..7 become 51..54 and set
                    // the exit cell. Code 10 becomes 1, and everything else becomes 0.
                    if(tileGrid[x][y] < 4)
                    {
                        Ghost.spawnX = x;
                        Ghost.spawnY = y;
                        converted[x][y] = (byte)(40 + tileGrid[x][y]);
                    } else
                    if(tileGrid[x][y] >= 4 && tileGrid[x][y] < 8)
                    {
                        Ghost.exitY = y;
                        Ghost.exitX = x;
                        converted[x][y] = (byte)(51 + tileGrid[x][y] - 4);
                    } else
                    if(tileGrid[x][y] == 10)
                        converted[x][y] = 1;
                    else
                        converted[x][y] = 0;
                }

        }

        tileGrid = converted;
        // Ghost.loadExitDirection runs after tileGrid holds the converted codes.
        Ghost.loadExitDirection(this);
        gridWidth = (byte)tileGrid.length;
        gridHeight = (byte)tileGrid[0].length;
        panelOffset = 0;
        inMenu = false;
        menuState = 0;
        turrets = new Tower[Tower.towerCount];
        for(byte slot = 0; slot < Tower.towerCount; slot++)
        {
            turrets[slot] = new Tower(this);
        }

        // Two effects per tower slot.
        effectPool = new EffectPool(Tower.towerCount * 2);
        sprites = new Ghost[Ghost.defaultCount];
        for(int j = 0; j < Ghost.defaultCount; j++)
            sprites[j] = new Ghost(this);

        // uiImages survive reloads, so they load once per instance.
        if(uiImages == null)
        {
            uiImages = new Image[6];
            for(byte part = 0; part < uiImages.length; part++)
                try
                {
                    uiImages[part] = ImageLoader.loadImage(new StringBuffer().append("/img/interface").append(part).toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

        }
    }

    /**
     * Clears the direction flag for the released key and resets repeatCount. getGameAction values
     * 2, 5, 1 and 6 are Canvas LEFT, RIGHT, UP and DOWN, and key codes 52, 54, 50 and 56 are the
     * digits '4', '6', '2' and '8'.
     */
    public final void keyReleased(int key)
    {
        if(inputLocked)
            return;
        if(canvas.getGameAction(key) == 2 || key == 52)
        {
            pendingMoveLeft = false;
            repeatCount = 0;
        }
        if(canvas.getGameAction(key) == 5 || key == 54)
        {
            pendingMoveRight = false;
            repeatCount = 0;
        }
        if(canvas.getGameAction(key) == 1 || key == 50)
        {
            pendingMoveUp = false;
            repeatCount = 0;
        }
        if(canvas.getGameAction(key) == 6 || key == 56)
        {
            pendingMoveDown = false;
            repeatCount = 0;
        }
    }

    /**
     * Turns keys into pending flags for handleKeys. The text-mode soft keys are the exceptions:
     * the right key in play without a popup, and the left key in state 100, change state at once.
     */
    public final void keyPressed(int key)
    {
        if(inputLocked)
            return;
        if(canvas.getGameAction(key) == 2 || key == 52)
        {
            pendingMoveLeft = true;
            repeatCount = 1;
        }
        if(canvas.getGameAction(key) == 5 || key == 54)
        {
            pendingMoveRight = true;
            repeatCount = 1;
        }
        if(canvas.getGameAction(key) == 1 || key == 50)
        {
            pendingMoveUp = true;
            repeatCount = 1;
        }
        if(canvas.getGameAction(key) == 6 || key == 56)
        {
            pendingMoveDown = true;
            repeatCount = 1;
        }
        // FIRE (action 8) or '5' becomes pendingFire in play, in states 15 and 16 and in state 99.
        // In the pause menu it becomes pendingActivate.
        if(canvas.getGameAction(key) == 8 || key == 53)
        {
            if(state == 14 || state == 16 || state == 15 || state == 99)
                pendingFire = true;
            if(state == 13)
                pendingActivate = true;
        }
        // Math.abs lets negative and positive key codes match the soft-key values. The role of
        // each soft key depends on GameCanvas.keyMode and the current state.
        if(Math.abs(key) == GameCanvas.rightSoftKey)
        {
            if(GameCanvas.keyMode == GameCanvas.keyModeText)
            {
                if(state == 14)
                    if(inMenu && menuState == 3)
                        pendingBack = true;
                    else
                    if(!inMenu)
                    {
                        state = 99;
                        return;
                    }
                if(state == 99)
                {
                    pendingBack = true;
                    return;
                }
                if(state == 100)
                {
                    pendingBack = true;
                    return;
                }
                if(state == 13)
                    pendingBack = true;
            }
            if(GameCanvas.keyMode == GameCanvas.keyModeRight)
            {
                if(state == 14)
                    if(inMenu && menuState == 3)
                        pendingBack = true;
                    else
                    if(!inMenu)
                        pendingOpenMenu = true;
                if(state == 13)
                    pendingBack = true;
            }
            if(GameCanvas.keyMode == GameCanvas.keyModeLeft)
            {
                if(state == 13)
                    pendingActivate = true;
                if(state == 14 && inMenu && menuState == 3)
                    pendingActivate = true;
            }
        }
        if(Math.abs(key) == GameCanvas.leftSoftKey)
        {
            if(GameCanvas.keyMode == GameCanvas.keyModeText)
            {
                if(state == 14)
                {
                    if(!inMenu)
                        pendingOpenMenu = true;
                } else
                if(state == 99)
                    pendingFire = true;
                else
                if(state == 100)
                {
                    // Moves to state 101 and starts a thread that calls smsSender.send with 14, so
                    // the key handler returns without waiting.
                    state = 101;
                    try
                    {
                        (new Thread() {

                            public final void run()
                            {
                                super.run();
                                smsSender.send((byte)14);
                            }
                        }).start();
                    }
                    catch(RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                } else
                if(state == 105)
                    pendingActivate = true;
                if(state == 13)
                    pendingActivate = true;
            }
            if(GameCanvas.keyMode == GameCanvas.keyModeRight && state == 13)
                pendingActivate = true;
            if(GameCanvas.keyMode == GameCanvas.keyModeLeft)
            {
                if(state == 14)
                    if(inMenu && menuState == 3)
                        pendingBack = true;
                    else
                    if(!inMenu)
                        pendingOpenMenu = true;
                if(state == 13)
                    pendingBack = true;
            }
        }
    }

    /**
     * Draws a popup list at x, y. An optional header sits 18 pixels above, then comes one 72 by 14
     * box every 18 pixels holding the label id from items. The selected row is overlaid with
     * uiImages[5] clipped to the box.
     */
    private void drawMenuList(Graphics g, byte title, byte items[], int x, int y, int selected)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(title > 0)
        {
            drawGradientBox(g, x - 1, y - 18, 72, 14, 13582, 25862);
            g.setColor(65280);
            g.drawRect(x - 1, y - 18, 72, 14);
            BitmapText.drawLabel(g, x, (y - 18) + 1, title);
        }
        for(byte row = 0; row < items.length; row++)
        {
            drawGradientBox(g, x - 1, y + row * 18, 72, 14, 13582, 25862);
            g.setColor(65280);
            g.drawRect(x - 1, y + row * 18, 72, 14);
            if(row == selected)
            {
                g.setClip(x, (y + row * 18) + 1, 71, 16);
                g.drawImage(uiImages[5], ((x - 1) - 82) + 36, (y + row * 18) + 1, 0);
            }
            BitmapText.drawLabel(g, x, (y + row * 18) + 1, items[row]);
        }

    }

    /**
     * Acts on the fire key. In play it confirms the open popup according to menuState, or opens a
     * popup for the tile under the cursor. In state 99 it shows the message for canvas.menuIndex.
     */
    private void handleSelect()
    {
        if(state == 14)
        {
            if(inMenu)
            {
                switch(menuState)
                {
                // Build popup: row 1 opens the tower list and pauses updates, and row 0 closes the
                // popup.
                case 0:
                    if(popupCursor == 1)
                    {
                        menuRow = 0;
                        scrollOffset = 0;
                        menuState = 3;
                        needsRepaint = true;
                        pause();
                    }
                    if(popupCursor == 0)
                        inMenu = false;
                    break;

                case 1:
                    if(popupCursor == 0)
                    {
                        inMenu = false;
                        break;
                    }
                    if(popupCursor == 1)
                    {
                        // State 4 is the upgrade result. A maximum tier of 4 or too little gold
                        // replaces it with a message before upgradeTower runs.
                        menuState = 4;
                        popupCursor = 0;
                        popupTitle = 20;
                        popupItems = GameScreen.upgradedItems;
                        if(turrets[Tower.occupancy[selectedCol][selectedRow]].level == 4)
                        {
                            menuState = 7;
                            popupCursor = 0;
                            popupTitle = 18;
                            popupItems = GameScreen.cannotUpgradeItems;
                            break;
                        }
                        if(gold < turrets[Tower.occupancy[selectedCol][selectedRow]].upgradeCost)
                        {
                            menuState = 5;
                            popupCursor = 0;
                            popupTitle = 19;
                            popupItems = GameScreen.noFundsItems;
                            break;
                        }
                        upgradeTower();
                        break;
                    }
                    // Row 2 asks for sale confirmation. In state 6, row 1 then sells.
                    if(popupCursor == 2)
                    {
                        popupCursor = 0;
                        menuState = 6;
                        popupTitle = 21;
                        popupItems = GameScreen.sellConfirmItems;
                    }
                    break;

                case 2:
                    inMenu = false;
                    break;

                case 3:
                    // Builds the kind of the highlighted row.
                    placeTower(menuRow + scrollOffset);
                    break;

                case 4:
                    inMenu = false;
                    break;

                case 5:
                    inMenu = false;
                    break;

                case 6:
                    if(popupCursor == 1)
                        sellTower();
                    inMenu = false;
                    break;

                case 7:
                    inMenu = false;
                    break;

                default:
                    break;
                }
            } else
            {
                // Tile 2 opens the build popup, tile 3 the tower popup, and any other tile the
                // cannot-build popup with title 31.
                switch(tileGrid[selectedCol][selectedRow])
                {
                case 2:
                    popupCursor = 0;
                    inMenu = true;
                    menuState = 0;
                    // popupTitle is passed as the title to drawMenuList, where values of 0 or below
                    // draw no header.
                    popupTitle = -1;
                    popupItems = GameScreen.buildMenuItems;
                    break;

                case 3:
                    popupCursor = 0;
                    inMenu = true;
                    menuState = 1;
                    popupTitle = -1;
                    popupItems = GameScreen.towerMenuItems;
                    break;

                default:
                    popupCursor = 0;
                    inMenu = true;
                    menuState = 2;
                    popupTitle = 31;
                    popupItems = GameScreen.cannotBuildItems;
                    break;
                }
            }
        }
        if(state == 99)
        {
            GameCanvas.messageView = canvas.menuIndex;
            state = 100;
        }
    }

    /**
     * Raises one stat by value percent with integer division: 0 damage capped at 199, 1
     * effectTime, 2 range capped at 99, 3 nothing, 4 fire rate. Damage 150 with 50 becomes 225 and
     * is capped to 199, and damage 15 with 10 gains only 1.
     */
    private static void applyBuff(Tower t, int stat, int value)
    {
        switch(stat)
        {
        case 0:
            t.damage += (t.damage * value) / 100;
            if((t.damage) > 199)
                t.damage = 199;
            break;

        case 1:
            t.effectTime += (t.effectTime * value) / 100;
            break;

        case 2:
            t.range += (t.range * value) / 100;
            if((t.range) > 99)
                t.range = 99;
            break;

        case 3:
            break;

        case 4:
            t.fireRate += (t.fireRate * value) / 100;
            // The shots-per-interval count is recomputed from the new fire rate. With frameDelay 100
            // and fireRate 20 it is (60000 / 100) / 20 = 30. fireRate must not be 0.
            t.maxState = (60000 / GameCanvas.frameDelay) / t.fireRate;
            break;
        }
    }

    /**
     * Acts on the confirm key. Pause list rows: 0 goes to state 2, rebuilding the level through
     * the loading sequence. 1 opens options showing the music setting, 2 opens help, 3 shows the
     * about text, and 4 hands control to GameCanvas state 5.
     */
    private void activateSelection()
    {
        if(state == 13)
        {
            if(menuMode == 0)
            {
                if(menuSelection == 0)
                    state = 2;
                if(menuSelection == 1)
                {
                    // menuItems refers to GameScreen.options itself, so setting menuItems[0] changes
                    // that shared array.
                    menuItems = GameScreen.options;
                    if(SaveData.getRecord(SaveData.musicSlot) == 1)
                        menuItems[0] = 12;
                    else
                        menuItems[0] = 13;
                    menuOptionIndex = 0;
                    menuMode = 1;
                }
                if(menuSelection == 2)
                {
                    GameScreen.helpPage = 0;
                    menuMode = 2;
                    menuLines = GameScreen.helpText(GameScreen.helpPage);
                }
                if(menuSelection == 3)
                {
                    menuMode = 3;
                    menuLines = GameScreen.aboutText();
                }
                if(menuSelection == 4)
                {
                    GameCanvas.state = 5;
                    GameCanvas.startState = 3;
                }
            } else
            if(menuMode == 2)
            {
                // Help pages advance and wrap to the first after the last.
                GameScreen.helpPage++;
                if(GameScreen.helpPage == GameScreen.helpPageCount)
                    GameScreen.helpPage = 0;
                menuLines = GameScreen.helpText(GameScreen.helpPage);
            } else
            if(menuMode == 1)
                menuMode = 4;
            needsRepaint = true;
        } else
        if(state == 99)
        {
            GameCanvas.messageView = canvas.menuIndex;
            state = 100;
        } else
        if(state == 105)
        {
            // From state 105, control passes to GameCanvas state 5 with startState 99.
            GameCanvas.state = 5;
            GameCanvas.startState = 99;
        }
    }

    /**
     * Each Tables.auraBuffs row holds kind, tier + 1, stat and percent. Every active tower matching
     * the kind and tier buffs the tower in each of its four orthogonal neighbour cells. A cell next
     * to two matching towers is buffed twice.
     */
    private void applyAuras(Tower[] towers)
    {
        for(byte rule = 0; rule < Tables.auraBuffs.length; rule++)
        {
            for(byte slot = 0; slot < towers.length; slot++)
                if(towers[slot].active && towers[slot].type == Tables.auraBuffs[rule][0] && towers[slot].level == Tables.auraBuffs[rule][1] - 1)
                {
                    try
                    {
                        // Neighbour checks stay inside 0..10, the 11 by 11 grid. An occupancy
                        // above -1 is the slot of the tower in that cell.
                        if(towers[slot].col - 1 >= 0 && Tower.occupancy[towers[slot].col - 1][towers[slot].row] > -1)
                            applyBuff(towers[Tower.occupancy[towers[slot].col - 1][towers[slot].row]], Tables.auraBuffs[rule][2], Tables.auraBuffs[rule][3]);
                        if(towers[slot].col + 1 <= 10 && Tower.occupancy[towers[slot].col + 1][towers[slot].row] > -1)
                            applyBuff(towers[Tower.occupancy[towers[slot].col + 1][towers[slot].row]], Tables.auraBuffs[rule][2], Tables.auraBuffs[rule][3]);
                        if(towers[slot].row - 1 >= 0 && Tower.occupancy[towers[slot].col][towers[slot].row - 1] > -1)
                            applyBuff(towers[Tower.occupancy[towers[slot].col][towers[slot].row - 1]], Tables.auraBuffs[rule][2], Tables.auraBuffs[rule][3]);
                        if(towers[slot].row + 1 <= 10 && Tower.occupancy[towers[slot].col][towers[slot].row + 1] > -1)
                            applyBuff(towers[Tower.occupancy[towers[slot].col][towers[slot].row + 1]], Tables.auraBuffs[rule][2], Tables.auraBuffs[rule][3]);
                    }
                    catch(RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                }

        }

    }

    /**
     * Cursor moves clamp at the grid edge, while menu choices wrap. menuRow cycles 0..4 and
     * popupCursor cycles over popupItems.
     */
    private void moveDown()
    {
        if(state == 14)
            if(!inMenu)
            {
                // Moving past the last row puts the cursor back on gridHeight - 1.
                selectedRow++;
                if(selectedRow == gridHeight)
                    selectedRow = (byte)(gridHeight - 1);
                needsRepaint = true;
            } else
            if(menuState == 3)
            {
                menuRow++;
                if(menuRow == 5)
                    menuRow = 0;
            } else
            {
                popupCursor++;
                if(popupCursor == popupItems.length)
                    popupCursor = 0;
                // Moves inside a popup reset wobble and drop the flag.
                wobble = 0;
                pendingMoveDown = false;
            }
        if(state == 13)
            GameScreen.selectNext();
        if(state == 99)
        {
            // State 99 has two choices, so moving up or down toggles canvas.menuIndex between 0
            // and 1.
            canvas.menuIndex = (byte)(canvas.menuIndex != 0 ? 0 : 1);
        }
    }

    /**
     * Mirror of moveDown: the cursor stops at row 0, and menuRow and popupCursor wrap to their
     * last entry.
     */
    private void moveUp()
    {
        if(state == 14)
            if(!inMenu)
            {
                selectedRow--;
                if(selectedRow == -1)
                    selectedRow = 0;
                needsRepaint = true;
            } else
            if(menuState == 3)
            {
                menuRow--;
                if(menuRow == -1)
                    menuRow = 4;
            } else
            {
                popupCursor--;
                if(popupCursor == -1)
                    popupCursor = (byte)(popupItems.length - 1);
                wobble = 0;
                pendingMoveUp = false;
            }
        if(state == 13)
            GameScreen.selectPrevious();
        if(state == 99)
        {
            canvas.menuIndex = (byte)(canvas.menuIndex != 0 ? 0 : 1);
        }
    }

    /**
     * In play it steps the cursor right unless a popup is open. In the options list, row 0 flips
     * menuItems[0] between 12 and 13, the values the saving step stores as 1 and 0.
     */
    private void moveRight()
    {
        if(state == 14)
        {
            if(inMenu)
                return;
            selectedCol++;
            if(selectedCol == gridWidth)
                selectedCol = (byte)(gridHeight - 1);
            needsRepaint = true;
        } else
        if(state == 13 && menuMode == 1)
        {
            if(menuOptionIndex == 0)
            {
                if(menuItems[0] == 12)
                    menuItems[0] = 13;
                else
                    menuItems[0] = 12;
            }
            needsRepaint = true;
        }
    }

    /**
     * Applies the same toggle as moveRight on the options list. On the field the cursor stops at
     * column 0.
     */
    private void moveLeft()
    {
        if(state == 14)
        {
            if(inMenu)
                return;
            selectedCol--;
            if(selectedCol == -1)
                selectedCol = 0;
            needsRepaint = true;
        } else
        if(state == 13)
        {
            if(menuMode == 1 && menuMode == 1 && menuOptionIndex == 0)
            {
                if(menuItems[0] == 12)
                    menuItems[0] = 13;
                else
                    menuItems[0] = 12;
            }
            needsRepaint = true;
        }
    }

    /**
     * Backs out one step. A state 13 sub-screen returns to the pause list, and the pause list
     * returns to play. With a popup open, only the tower list closes, resuming updates. State 99
     * returns to play and 100 returns to 99.
     */
    private void goBack()
    {
        if(state == 13)
        {
            if(menuMode != 0)
            {
                menuLines = null;
                menuMode = 0;
                menuItems = GameScreen.pauseMenuItems;
            } else
            {
                state = 14;
            }
        } else
        if(inMenu)
        {
            if(menuState == 3)
            {
                inMenu = false;
                resume();
                needsRepaint = true;
            }
        } else
        if(state == 99)
            state = 14;
        else
        if(state == 100)
            state = 99;
    }

    /**
     * Opens the pause list from play only. pendingOpenMenu reaches it through handleKeys.
     */
    public final void openMenu()
    {
        if(state == 14)
        {
            state = 13;
            menuMode = 0;
            menuSelection = 0;
            menuTitle = -1;
            menuItems = GameScreen.pauseMenuItems;
        }
    }

}
