/*
 * Runs one tower-defense level for a 320x240 canvas: update() advances a frame-by-frame state
 * machine held in the static gameState, and paint() draws whatever that state shows. Key and
 * pointer handlers only set flags; handleKeys(), called from update(), turns them into cursor
 * moves, popup choices and menu actions, then clears them. Loading runs as 2, 12, 22, 4 and then
 * the playing state 14. isGameOver or isStageClear leads 14 to 24, then 5 or 6, then 15 or 16,
 * then 25 or 26, which reset the state to 2 and set scene fields on MainCanvas. tileMap cell
 * codes, the cannons array, Cannon.cannonGrid and the static instance are the state that building,
 * selling and aura code share.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TowerDefenseScreen
{
    /**
     * Set by the constructor, so it refers to the most recently built screen; build, sell and
     * refresh pass instance.cannons to applyAuras rather than this.cannons.
     */
    public static TowerDefenseScreen instance;
    public boolean reservedFlag = false;
    public boolean spareFlag = false;
    public boolean extraFlag = false;
    public byte panelOffset;
    public byte selectedCannon;
    public Image[] interfaceImages;
    public Image mapDecorImage;
    /**
     * Milliseconds left on the wave countdown. nextWave() resets it to 5000, state 14 subtracts
     * MainCanvas.frameDelay each frame, and drawStatus shows it as whole seconds.
     */
    public int timeLeft = 5000;
    /**
     * While true, update() skips its first switch, which holds every state transition and the
     * playing logic. pressFire sets it on opening the build list; buildCannon and goBack clear it.
     */
    public boolean inputBlocked;
    /**
     * Y offset of the money and enemy-count text in the 176-wide layout. drawStatus sets it to 162
     * when the cursor row is below 5 and to 0 when it is above 5, and leaves it unchanged on row
     * 5.
     */
    public int panelY;
    /**
     * True while a popup is open over the playfield; its kind is actionState. While it is set,
     * arrow keys move the popup highlight instead of the map cursor.
     */
    public boolean actionPending;
    /**
     * Label codes of the popup options, drawn one per row by drawOptions; moves wrap the highlight
     * against this array's length.
     */
    public byte[] actionFrames;
    /**
     * Label code drawn as the popup header, only when it is positive; -1 means the popup has no
     * header.
     */
    public byte actionId;
    /**
     * When positive, state 14 increments it each frame and closes the popup once it reaches 30.
     */
    public byte actionTimer;
    /**
     * Index of the highlighted entry in actionFrames, and the choice that pressFire acts on.
     */
    public byte actionFrame;
    /**
     * Popup kind: 0 empty pad, 1 built tower, 2 any other cell, 3 build list, 4 upgrade done, 5
     * not enough money, 6 sell confirmation, 7 top grade reached.
     */
    public byte actionState;
    /**
     * Highlighted row in the build list, kept in 0..4 by wrapping in moveUp and moveDown.
     */
    public byte selectedRow;
    /**
     * Added to selectedRow to pick the tower kind in the build list; pressFire resets it to 0 when
     * the list opens.
     */
    public byte scrollOffset;
    /**
     * drawBuildMenu advances it each paint and wraps it from 10 back to 0.
     */
    public byte animFrame;
    /**
     * Advanced by 5 per paint while a non-build popup shows, wrapping at 105; option moves reset
     * it to 0.
     */
    public byte animPhase = 0;
    public short spareShort = 0;
    public short extraShort = 0;
    /**
     * mapRows is the length of tileMap's first index and mapCols that of its second; initLevel
     * sets both once the remapped grid exists.
     */
    public byte mapRows;
    public byte mapCols;
    /**
     * Shared across screens and loaded on the first drawLoading call; a failed image stays null.
     */
    public static Image[] loadingImages;
    /**
     * Set on every loading frame; nextWave clears it. While true, state 14 checks each sixth frame
     * whether to start the next wave.
     */
    public boolean betweenWaves = false;
    /**
     * Horizontal scroll of the tower description in the build list, in pixels.
     */
    public int marqueeOffset;
    /**
     * One description per build-list row, picked by selectedRow, so it must have at least five
     * entries.
     */
    public String[] towerDescriptions = {"\u57fa\u672c\u9632\u5fa1\u5854,\u65e0\u7279\u6b8a\u6548\u679c.\u653b\u51fb\u901f\u5ea6\u5feb,\u653b\u51fb\u529b\u4f4e.",
            "\u57fa\u672c\u9632\u5fa1\u5854,\u65e0\u7279\u6b8a\u6548\u679c.\u653b\u51fb\u901f\u5ea6\u4e2d,\u653b\u51fb\u529b\u9ad8.",
            "\u7279\u6b8a\u9632\u5fa1\u5854,\u5e26\u6301\u7eed\u4f24\u5bb3\u6548\u679c.\u653b\u51fb\u901f\u5ea6\u4e2d,\u653b\u51fb\u529b\u4e2d.",
            "\u7279\u6b8a\u9632\u5fa1\u5854,\u6709\u51e0\u7387\u9707\u6655\u654c\u4eba.\u653b\u51fb\u901f\u5ea6\u6162,\u653b\u51fb\u529b\u4f4e.",
            "\u7279\u6b8a\u9632\u5fa1\u5854,\u5e26\u51cf\u901f\u6548\u679c.\u653b\u51fb\u901f\u5ea6\u6162,\u653b\u51fb\u529b\u4f4e."};
    /**
     * Map cursor cell, the first and second index into tileMap and Cannon.cannonGrid; initLevel
     * starts it at 5,5.
     */
    public byte cursorCol;
    public byte cursorRow;
    /**
     * drawCursor picks one of these three by the code of the cell under the cursor.
     */
    public Image cursorEmptyImage;
    public Image cursorDefaultImage;
    public Image cursorTowerImage;
    /**
     * When true, both keyPressed and keyReleased return at once.
     */
    public boolean keysLocked = false;
    /**
     * One-shot action flags set by the key handlers. handleKeys acts on at most one of them per
     * frame and clears all of them.
     */
    public boolean selectPressed = false;
    public boolean softLeftPressed = false;
    public boolean upHeld = false;
    public boolean downHeld = false;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean fireHeld = false;
    public boolean softRightPressed = false;
    /**
     * Auto-repeat counter for arrow keys. A press sets it to 1, handleKeys moves when it is 1 or 4
     * and raises it to at most 4, so a move fires on the first frame and then on every frame from
     * the fourth.
     */
    public byte keyRepeat = 0;
    /**
     * Holds GameState.menuCodes or GameState.options itself, not a copy, so writing menuCells[0]
     * also changes GameState.options. In the sound submenu, 12 in cell 0 means sound on and 13
     * means off.
     */
    public byte[] menuCells;
    /**
     * Set to -1 whenever the in-game menu opens and passed to GameState.drawMenu.
     */
    public byte lastSelection;
    public byte subMenuIndex;
    public byte menuCursor = 0;
    /**
     * In-game menu page in state 13: 0 main list, 1 sound options, 2 help pages, 3 about text, 4
     * saving sound setting.
     */
    public byte menuState;
    /**
     * handleKeys clears it at the start of each handled frame; moves and actions set it again.
     * Paint states 15 and 16 draw once when it is set.
     */
    public boolean repaintNeeded = true;
    public MainCanvas midlet;
    public boolean isStageClear = false;
    public boolean isGameOver = false;
    /**
     * Static so that paint, update and every handler share a single state number.
     */
    public static byte gameState;
    /**
     * Frame counter for the loading sequence in state 12 and for the save delay in menu page 4;
     * drawLoading also uses it as its animation step.
     */
    public byte stateTimer;
    public byte endTimer = 0;
    /**
     * Levels 0..10 have a fixed wave count and save progress; higher values use the alternate tile
     * set, an unlimited wave count and a recorded score.
     */
    public static byte levelIndex = 0;
    public MapLayer mapLayer;
    /**
     * A pool of Enemy.poolSize objects; only the first Enemy.activeCount are updated and drawn.
     */
    public Enemy[] enemies;
    /**
     * After initLevel, an 11x11 grid of cell codes: 0 plain, 1 from tile 10, 2 empty tower pad, 3
     * built tower, 40..43 spawn, 51..54 exit.
     */
    public byte[][] tileMap;
    public Cannon[] cannons;
    public BulletPool bulletPool;
    /**
     * Live values changed by gameplay; the shown* fields below keep the last drawn values.
     */
    public int money;
    public int score;
    public int enemyCount;
    public int waveNumber;
    /**
     * drawStatus rebuilds a text only when its live value differs from these, so strings are not
     * concatenated on every frame.
     */
    public int shownMoney;
    public int shownScore;
    public int shownWave;
    public int shownEnemyCount;
    /**
     * Each text starts with a one-letter prefix that Assets.drawText renders ahead of the number.
     */
    public String moneyText = "a 0";
    public String scoreText = "b 0";
    public String waveText = "d 0";
    public String enemyCountText = "c 0";
    /**
     * Lines of the current help or about page; goBack sets it to null on returning to the main
     * list.
     */
    private String[] pageLines;
    /**
     * Used by the sending thread that keyPressed starts when leaving state 100.
     */
    public Messenger messenger = new Messenger();
    /**
     * Trial clock: startTime is set on the first playing paint, and update() refreshes currentTime
     * only while less than 120000 ms have passed.
     */
    public static long currentTime = 0L;
    public static long startTime = 0L;
    /**
     * Effect images loaded once by loadEffectImages at loading frame 20 and kept across levels.
     */
    public Image[] dropImages;
    public Image[] bubbleImages;
    public Image[] fireImages;

    /**
     * Starts in state 2, so the first update stops the music and enters the loading sequence that
     * builds the level.
     */
    public TowerDefenseScreen(MainCanvas paramD, int paramInt) {
        byte[][] warningLevels = new byte[2][];
        warningLevels[0] = new byte[]{0, 6, 16, 16, 28};
        warningLevels[1] = new byte[]{6, 10, 6, 12, 8};
        // Overwrites the static instance so that aura recomputation reaches this screen's cannons.
        instance = this;
        midlet = paramD;
        gameState = 2;
        levelIndex = (byte) paramInt;
        // Starting money comes from MainCanvas.level, not from paramInt; initLevel repeats this
        // with the same index.
        money = GameData.startMoney[MainCanvas.level];
        // initLevel later replaces this with 99.
        enemyCount = 10;
        score = 0;
        waveNumber = 0;
        inputBlocked = false;
        // A failed cursor image is printed and its field stays null.
        try {
            cursorEmptyImage = ImageLoader.load("/img/choose");
            cursorDefaultImage = ImageLoader.load("/img/choose1");
            cursorTowerImage = ImageLoader.load("/img/choose2");
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Draws according to gameState. Map-space drawing uses the origin shifted by (scrollX-72,
     * scrollY-16), and full-screen pages are drawn after translate(-72, -16); every translate is
     * undone before the case ends.
     */
    public final void paint(Graphics paramGraphics) {
        switch (gameState) {
            // Loading screen: black fill, then the bar and label from drawLoading, shifted 62
            // pixels left.
            case 12:
                paramGraphics.setColor(0);
                // The fill rectangle is far larger than the screen so that any translation leaves
                // no edge uncovered.
                paramGraphics.fillRect(-5000, -6000, 50000, 60000);
                paramGraphics.translate(-62, 0);
                drawLoading(paramGraphics, stateTimer, "载入中", 1);
                paramGraphics.translate(62, 0);
                break;
            // In-game menu: the map, enemies and built towers are drawn frozen underneath the menu
            // page.
            case 13:
                paramGraphics.setClip(-144, -32, 320, 240);
                drawBackground(paramGraphics, -144, -32);
                // Enemies and towers follow the map, using the same offset so their cells line up
                // with the tiles.
                mapLayer.draw(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                for (int i = 0; i < Enemy.activeCount; i++) {
                    enemies[i].draw(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                }
                for (byte b = 0; b < Cannon.cannonCount; b = (byte) (b + 1)) {
                    if (cannons[b].built) {
                        cannons[b].draw(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                    }
                }
                drawPanel(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                // drawMenu works in page coordinates, so the origin is moved for it and restored
                // afterwards.
                paramGraphics.translate(-72, -16);
                drawMenu(paramGraphics);
                paramGraphics.translate(72, 16);
                // Bottom labels on the sound page (1) and the about page (3); other pages draw
                // their own.
                switch (menuState) {
                    case 1:
                        paramGraphics.setColor(65280);
                        paramGraphics.drawString("确认", -70, MainCanvas.screenHeight - 16, 36);
                        paramGraphics.drawString("返回", MainCanvas.screenWidth - 2 - 72, MainCanvas.screenHeight - 16, 40);
                        break;
                    case 3:
                        paramGraphics.setColor(65280);
                        paramGraphics.drawString("返回", MainCanvas.screenWidth - 2 - 72, MainCanvas.screenHeight - 16, 40);
                        break;
                    default:
                        break;
                }
                break;
            // Playing state, drawn in layers: map, enemies, enemy overlays, range of the focused
            // tower, towers, tower overlays, bullets, cursor, panel, popup, frame.
            case 14:
                // The trial clock starts on the first playing frame that is painted.
                if (startTime == 0L) {
                    startTime = System.currentTimeMillis();
                }
                mapLayer.draw(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                // From here on, drawing is clipped to the 176x176 playfield of 11 cells of 16
                // pixels.
                paramGraphics.setClip(MainCanvas.scrollX - 72, MainCanvas.scrollY - 16, 176, 176);
                for (int i = 0; i < Enemy.activeCount; i++) {
                    enemies[i].draw(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                }
                // Overlays are drawn in a separate pass so that no enemy body covers another
                // enemy's overlay.
                for (int i = 0; i < Enemy.activeCount; i++) {
                    enemies[i].drawOverlay(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                }
                // Only the tower whose index is Cannon.focusedIndex, set from the cursor cell in
                // update(), shows its range, and it is drawn under all towers.
                for (byte b = 0; b < Cannon.cannonCount; b = (byte) (b + 1)) {
                    if (Cannon.focusedIndex == b) {
                        cannons[b].drawRange(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                    }
                }
                for (byte b = 0; b < Cannon.cannonCount; b = (byte) (b + 1)) {
                    if (cannons[b].built) {
                        cannons[b].draw(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                    }
                }
                for (byte b = 0; b < Cannon.cannonCount; b = (byte) (b + 1)) {
                    if (cannons[b].built) {
                        cannons[b].drawOverlay(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                    }
                }
                // Bullets come after towers so that shots are visible over the tower sprites.
                bulletPool.draw(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                drawCursor(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                drawPanel(paramGraphics, MainCanvas.scrollX - 72, MainCanvas.scrollY - 16);
                // The build list (popup kind 3) has its own layout; every other popup is an option
                // list drawn by drawOptions.
                if (actionPending) {
                    if (actionState == 3) {
                        drawBuildMenu(paramGraphics);
                    } else {
                        // Stepped by 5 per paint and wrapped at 105, so it takes 21 paints per
                        // cycle.
                        animPhase = (byte) (animPhase + 5);
                        if (animPhase == 105) {
                            animPhase = 0;
                        }
                        paramGraphics.translate(-72, 0);
                        drawOptions(paramGraphics, actionId, actionFrames, 53 + MainCanvas.scrollX, MainCanvas.scrollY + 50, actionFrame);
                        paramGraphics.translate(72, 0);
                    }
                }
                // The frame image is drawn last over the full 320x240 area, so its opaque parts
                // sit on top of the playfield.
                paramGraphics.setClip(-144, -32, 320, 240);
                drawBackground(paramGraphics, -144, -32);
                // 试玩两分钟后结束
                if (currentTime - startTime >= 120000L && SaveData.readValue(SaveData.unlockSlot) != 1) {
                    // Once currentTime is 120000 ms past startTime and the unlock slot does not
                    // hold 1, play switches to the trial-end page, state 105.
                    MainCanvas.confirmedIndex = 2;
                    gameState = 105;
                }
                // Slot 17 is written to 1 and flushed only on the first frame where it reads
                // something else; later frames only read it.
                if (SaveData.readValue(17) != 1) {
                    SaveData.writeValue(17, 1);
                    SaveData.flush();
                }
                break;
            case 15:
                // Drawn once per entry: update() sets repaintNeeded on entering 15, and this
                // clears it. The loss image shows only for MainCanvas.level above 10.
                if (repaintNeeded) {
                    repaintNeeded = false;
                    if (MainCanvas.level > 10) {
                        paramGraphics.translate(-72, -16);
                        drawLoss(paramGraphics);
                        paramGraphics.translate(72, 16);
                    }
                }
                break;
            case 16:
                if (repaintNeeded) {
                    repaintNeeded = false;
                    paramGraphics.translate(-72, -16);
                    paramGraphics.translate(72, 16);
                }
                break;
            case 99:
                paramGraphics.translate(-72, -16);
                midlet.drawPauseMenu(paramGraphics);
                paramGraphics.translate(72, 16);
                break;
            case 100:
                paramGraphics.translate(-72, -16);
                MainCanvas.drawConfirmPage(paramGraphics);
                paramGraphics.translate(72, 16);
                break;
            case 101:
                paramGraphics.translate(-72, -16);
                MainCanvas.drawSendingPage(paramGraphics);
                paramGraphics.translate(72, 16);
                break;
            case 102:
                paramGraphics.translate(-72, -16);
                MainCanvas.drawResultPage(paramGraphics);
                paramGraphics.translate(72, 16);
                break;
            case 103:
                paramGraphics.translate(-72, -16);
                midlet.drawNoticePage(paramGraphics);
                paramGraphics.translate(72, 16);
                break;
            case 105:
                paramGraphics.translate(-72, -16);
                drawTrialEnd(paramGraphics);
                paramGraphics.translate(72, 16);
                break;
            default:
                break;
        }
        // Every paint ends by restoring 320x240, undoing the 176x208 that drawMenu leaves after a
        // help page, so code reading these fields between paints sees 320x240.
        MainCanvas.screenHeight = 240;
        MainCanvas.screenWidth = 320;
    }

    /**
     * Loads the image on each call and centres it on the screen; paint calls it once per entry
     * into state 15, and a load failure is printed and nothing is drawn.
     */
    private static void drawLoss(Graphics paramGraphics){
        try {
            Image loading = ImageLoader.load("/img/loss");

            paramGraphics.drawImage(loading, MainCanvas.screenWidth/2, MainCanvas.screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Full-screen page: gradient background, two centred lines and a left soft-key label.
     * Confirming here sets the scene fields in confirmSelection.
     */
    private static void drawTrialEnd(Graphics paramGraphics){
        drawGradient(paramGraphics,0,0,MainCanvas.screenWidth,MainCanvas.screenHeight,13582,25862);
        paramGraphics.setColor(65280);
        paramGraphics.drawString("试玩结束", MainCanvas.screenWidth/2, MainCanvas.screenHeight/2-10, Graphics.TOP|Graphics.HCENTER);
        paramGraphics.drawString("请购买正版游戏！！", MainCanvas.screenWidth/2, MainCanvas.screenHeight/2+10, Graphics.TOP|Graphics.HCENTER);
        
        paramGraphics.drawString("确定", 2, MainCanvas.screenHeight-2, Graphics.BOTTOM|Graphics.LEFT);
    }

    /**
     * Uses fixed-point hundredths per channel: step = 100*(end-start)/height, and row i adds
     * step*i/100 to the start colour. For red going from 0 to 100 over 50 rows, step is 200 and
     * row 25 gets 50. A height of 0 throws ArithmeticException in the step division.
     */
    public static void drawGradient(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
        // 从paramInt6到paramInt5的竖直渐变，最后用paramInt6描边
	int[][] arrayOfInt = {{(paramInt5 & 0xFF0000) >> 16, (paramInt5 & 0xFF00) >> 8, paramInt5 & 0xFF}, {(paramInt6 & 0xFF0000) >> 16, (paramInt6 & 0xFF00) >> 8, paramInt6 & 0xFF}, {0, 0, 0}};
	// Each channel is masked and shifted out of the 0xRRGGBB int before subtracting, so a negative
	// step works too and makes the channel fall down the rows.
	arrayOfInt[2][0] = (100 * (((paramInt5 & 0xFF0000) >> 16) - ((paramInt6 & 0xFF0000) >> 16)) / paramInt4);
	arrayOfInt[2][1] = (100 * (((paramInt5 & 0xFF00) >> 8) - ((paramInt6 & 0xFF00) >> 8)) / paramInt4);
	arrayOfInt[2][2] = (100 * ((paramInt5 & 0xFF) - (paramInt6 & 0xFF)) / paramInt4);
	// The last row is i = height-1, so the bottom colour stops one step short of paramInt5.
	for (int i = 0; i < paramInt4; i++) {
		try {
			paramGraphics.setColor(arrayOfInt[1][0] + arrayOfInt[2][0] * i / 100, arrayOfInt[1][1] + arrayOfInt[2][1] * i / 100, arrayOfInt[1][2] + arrayOfInt[2][2] * i / 100);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		paramGraphics.drawLine(paramInt1, paramInt2 + i, paramInt1 + paramInt3, paramInt2 + i);
	}

	// The outline is drawn over the gradient and, with MIDP drawRect, spans width+1 by height+1
	// pixels.
	paramGraphics.setColor(paramInt6);
	paramGraphics.drawRect(paramInt1, paramInt2, paramInt3, paramInt4);
    }

    /**
     * Build list with one row per tower kind: the icon, grade-0 damage, rate, range and cost, a
     * highlight on selectedRow, and a scrolling description of the highlighted kind.
     */
    private void drawBuildMenu(Graphics paramGraphics) {
                this.animFrame = ((byte) (this.animFrame + 1));
                if (this.animFrame == 10) {
                    this.animFrame = 0;
                }
                // interfaceImages[4] is the list background; the clip is set to its exact size
                // before it is drawn.
                paramGraphics.setClip(MainCanvas.scrollX - 72, 17 + MainCanvas.scrollY - 11 - 16, this.interfaceImages[4].getWidth(), this.interfaceImages[4].getHeight());
                paramGraphics.drawImage(this.interfaceImages[4], MainCanvas.scrollX - 72, 17 + MainCanvas.scrollY - 11 - 16, 0); 
                // interfaceImages[5] marks the selected row; rows are 16 pixels apart starting at
                // y 53.
                paramGraphics.drawImage(this.interfaceImages[5], 6 + MainCanvas.scrollX - 72, 53 + this.selectedRow * 16 + MainCanvas.scrollY - 16, 0); 
		byte b = 0;
		while (b < 5) {
                    // interfaceImages[3] is a vertical strip of 13-pixel-tall icons. A 52x13 clip
                    // with the strip shifted up by kind*13 shows one icon, so kind 2 draws the
                    // strip 26 pixels higher.
                    paramGraphics.setClip(8 + MainCanvas.scrollX - 72, 53 + b * 16 + MainCanvas.scrollY - 16, 52, 13);
                    paramGraphics.drawImage(this.interfaceImages[3], 8 + MainCanvas.scrollX - 72, 53 + b * 16 + MainCanvas.scrollY - 16 - (b + this.scrollOffset) * 13, 0); 

                        // Stat columns sit at x 87, 114, 141 and 168, and all read grade 0 because
                        // a new tower always starts at that grade.
                        Assets.drawText(paramGraphics, 87 + MainCanvas.scrollX - 72, 53 + b * 16 + MainCanvas.scrollY - 16, String.valueOf(GameData.baseDamage[(b + this.scrollOffset)][0]), 1, 1);
			Assets.drawText(paramGraphics, 114 + MainCanvas.scrollX - 72, 53 + b * 16 + MainCanvas.scrollY - 16, String.valueOf(GameData.baseRate[(b + this.scrollOffset)][0]), 1, 1);
			Assets.drawText(paramGraphics, 141 + MainCanvas.scrollX - 72, 53 + b * 16 + MainCanvas.scrollY - 16, String.valueOf(GameData.baseRange[(b + this.scrollOffset)][0]), 1, 1);
			Assets.drawText(paramGraphics, 168 + MainCanvas.scrollX - 72, 53 + b * 16 + MainCanvas.scrollY - 16, String.valueOf(GameData.costs[(b + this.scrollOffset)][0]), 1, 1);
                    b = (byte) (b + 1);
                }
		// The text starts at x 175 and moves 2 pixels left per paint. It resets once the offset
		// reaches the text width plus 174, so a 300-pixel text resets at 474, after it has fully
		// left the 157-pixel clip.
		this.marqueeOffset += 2;
		if (this.marqueeOffset >= this.midlet.font.stringWidth(this.towerDescriptions[this.selectedRow]) + 174) {
                    this.marqueeOffset = 0;
                }
		paramGraphics.setColor(65280);
		// The clip bounds the scrolling text to the description strip of the list.
		paramGraphics.setClip(MainCanvas.scrollX + 1 + 9 - 72, MainCanvas.scrollY + 150 - 20 + 8 - 16, 157, 23);
		paramGraphics.drawString(this.towerDescriptions[this.selectedRow], MainCanvas.scrollX + 175 - this.marqueeOffset + 9 - 72, MainCanvas.scrollY + 150 + 8 - 16, 36);
    }

    /**
     * Draws the score, wave, money and enemy counts and the next-enemy box with its countdown,
     * after refreshing any text whose value changed since the last draw.
     */
    private void drawStatus(Graphics paramGraphics) {
        // Only changed values rebuild their strings, which keeps allocation off most frames.
        if (this.shownMoney != this.money) {
            this.shownMoney = this.money;
        this.moneyText = ("a " + String.valueOf(this.shownMoney));
        }
	if (this.shownScore != this.score) {
            this.shownScore = this.score;
            this.scoreText = ("b " + String.valueOf(this.shownScore));
        }
	if (this.shownWave != this.waveNumber) {
            this.shownWave = this.waveNumber;
            // Levels up to 10 show the wave as current/total from GameData.waveCounts; higher
            // levels show just the current wave.
            if (levelIndex <= 10){
                this.waveText = ("d " + String.valueOf(this.shownWave) + "/" + GameData.waveCounts[levelIndex]);
            }else {
                this.waveText = ("d " + String.valueOf(this.shownWave));
            }
        }
	if (this.shownEnemyCount != this.enemyCount) {
            this.shownEnemyCount = this.enemyCount;
            this.enemyCountText = ("c " + String.valueOf(this.shownEnemyCount));
        }

        // The 176-wide layout moves the money and enemy counts to the half of the screen away from
        // the cursor; on row 5 they keep their last place.
        if (MainCanvas.screenWidth == 176){
            if (this.cursorRow < 5) {
                this.panelY = 162;
            } else if (this.cursorRow > 5) {
                this.panelY = 0;
            }
        }
	paramGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // In the 176-wide layout, score and wave sit at x 2 when MainCanvas.initialState equals
        // stateDone and at x 40 otherwise; the enemy box flips between top and bottom with panelY.
        if (MainCanvas.screenWidth == 176){
            Assets.drawText(paramGraphics, MainCanvas.initialState == MainCanvas.stateDone ? 2 : 40, MainCanvas.screenHeight - 14, this.scoreText, 0, 1);
            Assets.drawText(paramGraphics, MainCanvas.initialState == MainCanvas.stateDone ? 2 : 40, MainCanvas.screenHeight - 28, this.waveText, 0, 1);
            Assets.drawText(paramGraphics, 53, 1 + this.panelY, this.moneyText, 0, 1);
            Assets.drawText(paramGraphics, 1, 1 + this.panelY, this.enemyCountText, 0, 1);
            // The enemy box is 59x37: a gradient, an outline in 65280, then the kind label, the
            // enemy name, its icon and the countdown.
            drawGradient(paramGraphics, 116, 1 + (this.panelY == 0 ? 0 : 137), 59, 37, 13582, 25862);
            paramGraphics.setColor(65280);
            paramGraphics.drawRect(116, 1 + (this.panelY == 0 ? 0 : 137), 59, 37);
            Assets.drawText(paramGraphics, 117, 4 + (this.panelY == 0 ? 22 : 136), GameData.kindLabels[Enemy.selectedKind], 0, 2);
            Assets.drawText(paramGraphics, 117, 4 + (this.panelY == 0 ? 9 : 143), Enemy.getEnemyName(), 0, 2);
            Enemy.drawEnemyIcon(paramGraphics, 125, 10 + (this.panelY == 0 ? 0 : 157));
            // Seconds are timeLeft/1000 with a space for one digit: 4300 gives "a 4" and 12000
            // gives "a12", so the width stays the same.
            Assets.drawText(paramGraphics, 135 , 4 + (this.panelY == 0 ? 0 : 157), "a" + (this.timeLeft / 1000 >= 10 ? "" : " ") + String.valueOf(this.timeLeft / 1000), 0, 2);
            } else {
            // The 320-wide layout keeps every item at fixed positions along the top.
            Assets.drawText(paramGraphics, 58, 14, this.scoreText, 0, 1);//SCORE
            Assets.drawText(paramGraphics, 1, 14, this.waveText, 0, 1);//WAVE
            Assets.drawText(paramGraphics, 58, 1, this.moneyText, 0, 1);//MONEY
            Assets.drawText(paramGraphics, 1, 1, this.enemyCountText, 0, 1);//ENEMY
            drawGradient(paramGraphics, 121, 1, 59, 37, 13582, 25862);
            paramGraphics.setColor(65280);
            paramGraphics.drawRect(121, 1 , 59, 37);
            Assets.drawText(paramGraphics, 122, 26 , GameData.kindLabels[Enemy.selectedKind], 0, 2);
            Assets.drawText(paramGraphics, 122, 13 , Enemy.getEnemyName(), 0, 2);
            Enemy.drawEnemyIcon(paramGraphics, 130, 10);
            Assets.drawText(paramGraphics, 140 , 4  , "a" + (this.timeLeft / 1000 >= 10 ? "" : " ") + String.valueOf(this.timeLeft / 1000), 0, 2);

        }
    }

    /**
     * Draws one of three cursor images at the 16-pixel cell under the cursor, chosen by that
     * cell's code.
     */
    private void drawCursor(Graphics paramGraphics, int paramInt1, int paramInt2) {
        Image image;
        // Code 2 (empty pad) and code 3 (built tower) have their own images; any other code uses
        // the default one.
        switch (this.tileMap[this.cursorCol][this.cursorRow]) {
            case 2:
                image = this.cursorEmptyImage;
                break;
            case 3:
                image = this.cursorTowerImage;
                break;
            default:
                image = this.cursorDefaultImage;
                break;
        }
        paramGraphics.drawImage(image, this.cursorCol * 16 + paramInt1, this.cursorRow * 16 + paramInt2, 0);
    }

    /**
     * Draws the page for menuState; paint calls it with the origin already shifted by (-72, -16).
     */
    private void drawMenu(Graphics paramGraphics) {
        paramGraphics.setClip(0, 0, 176, 220);
        // The main list is drawn 20 pixels higher, then the clip is widened to 320x240 for the two
        // soft-key labels at y 208.
        if (this.menuState == 0) {
            paramGraphics.translate(0, -20);
            GameState.drawMenu(paramGraphics, this.lastSelection, this.menuCells, this.menuCursor);
            paramGraphics.translate(0, 20);
            paramGraphics.setClip(0, 0, 320, 240);
            paramGraphics.setColor(65280);
            paramGraphics.drawString("确认", 2, 208, 36);
            paramGraphics.drawString("返回", 174, 208, 40);
        }
        // The sound page highlights subMenuIndex; the 2 passed in place of lastSelection is a
        // constant.
        if (this.menuState == 1) {
            GameState.drawMenu(paramGraphics, 2, this.menuCells, this.subMenuIndex);
        }
        // The help page resizes the shared screen fields to 320x240 while it draws, then sets them
        // to 176x208; paint restores 320x240 at its end.
        if (this.menuState == 2) {
            paramGraphics.setClip(-72, -16, 320, 240);
            paramGraphics.translate(0, 0);
            MainCanvas.screenWidth = 320;
            MainCanvas.screenHeight = 240;
            paramGraphics.translate(-72, -16);
            paramGraphics.setColor(25862);
            paramGraphics.fillRect(0, 0, 5000, 5000);
            paramGraphics.translate(72, 0);
            // Each line is drawn twice, first in black and then one pixel up and left in 65280,
            // which gives the text a shadow. Lines are 20 pixels apart and centred vertically.
            GameState.drawLines(paramGraphics, this.pageLines, 0, this.pageLines.length, MainCanvas.scrollX + 88, (MainCanvas.screenHeight - this.pageLines.length * 20) / 2, 0);
            GameState.drawLines(paramGraphics, this.pageLines, 0, this.pageLines.length, MainCanvas.scrollX + 88 - 1, (MainCanvas.screenHeight - this.pageLines.length * 20) / 2 - 1, 65280);
            paramGraphics.translate(-72, 0);
            paramGraphics.setColor(65280);
            // The page indicator reads page/total followed by ">", where the page is shown
            // starting from 1.
            paramGraphics.drawString(String.valueOf(GameState.helpPage + 1) + "/" + GameState.helpPageCount + ">", 2, MainCanvas.screenHeight - 8, 36);
            paramGraphics.drawString("返回", MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 8, 40);
            MainCanvas.screenWidth = 176;
            MainCanvas.screenHeight = 208;
            paramGraphics.translate(72, 16);
        }
        // The about page uses a full-screen gradient with the same shadowed, centred lines as
        // help.
        if (this.menuState == 3) {
            drawGradient(paramGraphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 13582, 25862);
            GameState.drawLines(paramGraphics, this.pageLines, 0, this.pageLines.length, MainCanvas.scrollX + 88, (MainCanvas.screenHeight - this.pageLines.length * 20) / 2, 0);
            GameState.drawLines(paramGraphics, this.pageLines, 0, this.pageLines.length, MainCanvas.scrollX + 88 - 1, (MainCanvas.screenHeight - this.pageLines.length * 20) / 2 - 1, 65280);
        }
        // Shown for 15 frames after confirming the sound setting; update() saves the setting at
        // the fifth frame.
        if (this.menuState == 4) {
            drawLoading(paramGraphics, this.stateTimer, "正在保存", 1);
        }
    }

    /**
     * Loads the effect images only when an array is still null, so later levels reuse them.
     */
    private void loadEffectImages() {
        // A failed drop or bubble image is printed and left null, and the remaining images still
        // load.
        if (this.dropImages == null) {
            this.dropImages = new Image[9];
            for (byte b = 0; b < this.dropImages.length; b = (byte) (b + 1)) {
                try {
                    this.dropImages[b] = ImageLoader.load("/imgc/drop" + b);
                } catch (RuntimeException localRuntimeException) {
                    localRuntimeException.printStackTrace();
                    System.out.println("drop null");
                }
            }
        }
        if (this.bubbleImages == null) {
            this.bubbleImages = new Image[3];
            for (byte b = 0; b < this.bubbleImages.length; b = (byte) (b + 1)) {
                try {
                    this.bubbleImages[b] = ImageLoader.load("/imgc/bubble" + b);
                } catch (RuntimeException localRuntimeException) {
                    localRuntimeException.printStackTrace();
                    System.out.println("bubble null");
                }
            }
        }
        // Fire images are not guarded, so a RuntimeException here leaves update() during loading
        // frame 20.
        if (this.fireImages == null) {
            this.fireImages = new Image[2];
            for (byte b = 0; b < this.fireImages.length; b = (byte) (b + 1)) {
                this.fireImages[b] = ImageLoader.load("/imgc/fire" + b);
            }
        }
    }

    /**
     * Anchor 20 is TOP|LEFT, so the image's top-left corner is placed at the given point.
     */
    private void drawBackground(Graphics paramGraphics, int paramInt1, int paramInt2) {
        paramGraphics.drawImage(this.midlet.backgroundImage, paramInt1, paramInt2, 20);
    }

    /**
     * Drops the old level's objects at loading frame 2, before System.gc() and before initLevel
     * allocates new ones at frame 10.
     */
    private void releaseLevel() {
        this.mapLayer = null;
	this.tileMap = null;
	this.cannons = null;
	this.bulletPool = null;
	this.enemies = null;
    }

    /**
     * Rebuilds the level for levelIndex: resets counters, loads the map, turns raw tile numbers
     * into cell codes, counts tower pads, and sizes the cannon, bullet and enemy pools from that
     * count.
     */
    private void initLevel() {//初始化
        this.money = GameData.startMoney[MainCanvas.level];
        this.score = 0;
        this.enemyCount = 99;
        this.waveNumber = 0;
        GameData.init();
        // Levels above 10 use the shared tile set and one of three backgrounds chosen by
        // levelIndex % 3, so level 14 uses back02. Other levels use their own map file for both
        // the tiles and the layout.
        if (levelIndex > 10){
            this.mapLayer = new MapLayer("/img/mapn", "/img/back0" + levelIndex % 3, "/map/map" + levelIndex, 16, 16, 0, 0, true, 0);
            this.mapLayer.setOrigin(0, 0);
        } else {
            this.mapLayer = new MapLayer(null, "/map/map" + levelIndex, "/map/map" + levelIndex, 16, 16, 0, 0, true, 0);
            this.mapLayer.setOrigin(0, 0);
            this.mapLayer.scrollWrap = false;
        }
        // The tile numbers loaded here are read once to build the code grid and are then replaced
        // by it.
        this.tileMap = this.mapLayer.loadTiles("/map/map" + levelIndex);
        // Fixed at 11x11, so a map larger than 11 in either dimension throws
        // ArrayIndexOutOfBoundsException in the loop below.
        byte[][] arrayOfByte = new byte[11][11];//临时二维数组
        Cannon.cannonCount = 0;
        this.cursorCol = 5;
        this.cursorRow = 5;
        byte b3 = 0;
        // Remapping: 9 becomes pad 2 and counts a cannon, 0..3 become 40..43 and set the spawn,
        // 4..7 become 51..54 and set the exit, 10 becomes 1, and anything else, 8 included,
        // becomes 0. Tile 2 gives 42 and tile 5 gives 52.
        while (b3 < this.tileMap.length) {
            byte b4 = 0;
            while (b4 < this.tileMap[b3].length) {
                if (this.tileMap[b3][b4] == 9) {//是炮塔位置
                    arrayOfByte[b3][b4] = 2;//标记
                    Cannon.cannonCount++;
                } else if (this.tileMap[b3][b4] < 4) {//是敌人出发点
                    // Each spawn tile overwrites this, so with several spawns the last one in scan
                    // order wins; the same holds for the exit below.
                    Enemy.spawnRow = b3;
                    Enemy.spawnCol = b4;  
                    arrayOfByte[b3][b4] = (byte) (40 + this.tileMap[b3][b4]);
                } else if ((this.tileMap[b3][b4] >= 4) && (this.tileMap[b3][b4] < 8)) {//是敌人终点
                    Enemy.exitCol = b4;
                    Enemy.exitRow = b3;
                    arrayOfByte[b3][b4] = (byte) (51 + this.tileMap[b3][b4] - 4);
                } else if (this.tileMap[b3][b4] == 10) {
                    arrayOfByte[b3][b4] = 1;
                } else {
                    arrayOfByte[b3][b4] = 0;
                }
                b4 = (byte) (b4 + 1);
            }
            b3 = (byte) (b3 + 1);
        }
        // From here on tileMap holds codes, and pad 2 and tower 3 are the values that the cursor,
        // popups, build and sell code test.
        this.tileMap = arrayOfByte;
        // Enemy.loadLayout is given the screen after the remap, so it sees codes and not raw
        // tiles.
        Enemy.loadLayout(this);
        // Map sizes are recorded for cursor clamping in the move methods.
        this.mapRows = (byte)this.tileMap.length;
        this.mapCols = (byte)this.tileMap[0].length;

        // Closes any popup and hides the tower panel left from a previous level.
        this.panelOffset = 0; 
        this.actionPending = false;
        this.actionState = 0;
        // One Cannon per tower pad, all unbuilt until buildCannon places one; buildCannon uses the
        // first unbuilt slot.
        this.cannons = new Cannon[Cannon.cannonCount];
        b3 = 0;
        while (b3 < Cannon.cannonCount) {
            this.cannons[b3] = new Cannon(this);
            b3 = (byte) (b3 + 1);
        }
        // The bullet pool holds two bullets per tower pad.
        this.bulletPool = new BulletPool(Cannon.cannonCount * 2);
        // Enemy.poolSize is read after loadLayout has run.
        this.enemies = new Enemy[Enemy.poolSize];
        for (int i = 0; i < Enemy.poolSize;i++){
            this.enemies[i] = new Enemy(this);
        }
        // Interface images load only once; releaseLevel does not clear them, so they are kept
        // across levels.
        if (this.interfaceImages == null) {
            this.interfaceImages = new Image[6];
            for(int i = 0; i< this.interfaceImages.length;i++){
                try {
                    this.interfaceImages[i] = ImageLoader.load("/img/interface" + i);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }

    }

    /**
     * Clears the held flag and the repeat counter for an arrow released as either a game action
     * (UP 1, LEFT 2, RIGHT 5, DOWN 6) or a keypad digit key code (2, 4, 6, 8 are 50, 52, 54, 56).
     */
    public final void keyReleased(int paramInt) 
    {
        if (this.keysLocked) {
            return;
        }
        // The cast means midlet must be a FullCanvas; the game-action and digit tests are or-ed,
        // so either key form works.
        if ((((FullCanvas) this.midlet).getGameAction(paramInt) == 2)||(paramInt==52)) {
            this.leftHeld = false;
            this.keyRepeat = 0;
        }
	if ((((FullCanvas) this.midlet).getGameAction(paramInt) == 5)||(paramInt==54)) {
            this.rightHeld = false;
            this.keyRepeat = 0;
	}
	if ((((FullCanvas) this.midlet).getGameAction(paramInt) == 1)||(paramInt==50)) {
            this.upHeld = false;
            this.keyRepeat = 0;
	}
	if ((((FullCanvas) this.midlet).getGameAction(paramInt) == 6)||(paramInt==56)) {
            this.downHeld = false;
            this.keyRepeat = 0;
	}
    }

    /**
     * Maps raw key codes to flags only; handleKeys acts on them in the next update(). Soft keys
     * are recognised by comparing Math.abs(keyCode) with MainCanvas.cellHeight and cellWidth, and
     * their meaning depends on MainCanvas.initialState.
     */
    public final void keyPressed(int paramInt)//按键按下
    {
        if (this.keysLocked) {
            return;
        }
        // Each arrow press also sets keyRepeat to 1, so the first handled frame moves at once.
        if ((((FullCanvas) this.midlet).getGameAction(paramInt) == 2) || (paramInt == 52)) {
            this.leftHeld = true;
            this.keyRepeat = 1;
        }

        if ((((FullCanvas) this.midlet).getGameAction(paramInt) == 5) || (paramInt == 54)) {
            this.rightHeld = true;
            this.keyRepeat = 1;
        }
        if ((((FullCanvas) this.midlet).getGameAction(paramInt) == 1) || (paramInt == 50)) {
            this.upHeld = true;
            this.keyRepeat = 1;
        }
        if ((((FullCanvas) this.midlet).getGameAction(paramInt) == 6) || (paramInt == 56)) {
            this.downHeld = true;
            this.keyRepeat = 1;
        }
        // FIRE or keypad 5 (code 53) becomes fireHeld in the play, end and pause states, and
        // selectPressed in the in-game menu.
        if ((((FullCanvas) this.midlet).getGameAction(paramInt) == 8) || (paramInt == 53)) {
            if (gameState == 14 || gameState == 16 || gameState == 15 || gameState == 99)
                this.fireHeld = true;
            if (gameState == 13)
                this.selectPressed = true;
        }

        // In the stateIdle layout this key acts as back, or opens the pause page 99 straight from
        // play when no popup is open; in stateDone it opens the menu; in stateActive it confirms.
        if (Math.abs(paramInt) == MainCanvas.cellHeight){
                if (MainCanvas.initialState==MainCanvas.stateIdle){
                    if (gameState==14) {
                        // With the build list open the key means back; with another popup open it
                        // does nothing.
                        if (actionPending && actionState==3){
                            this.softLeftPressed = true;
                        }else if(!actionPending){
                            // State 99 is entered here with no flag, and the return stops the
                            // checks below from also setting softLeftPressed in the same call.
                            gameState = 99;//99：“菜单/退出”
                            return;
                        }
                    }
                    if (gameState==99){
                        this.softLeftPressed = true;
                        return;
                    }
                    if (gameState == 100){
                            this.softLeftPressed = true;
                            return;
                    }
                    if (gameState == 13)
                        this.softLeftPressed = true;
                }                

                // stateDone mirrors the soft keys: this key opens the in-game menu when no popup
                // is open.
                if (MainCanvas.initialState==MainCanvas.stateDone){
                    if (gameState==14) {
                        if (actionPending && actionState==3){
                            this.softLeftPressed = true;
                        }else if(!actionPending){//菜单未开
                            this.softRightPressed = true;
                        }
                    }
                    if (gameState == 13)
                        this.softLeftPressed = true;
                }
                // stateActive uses this key as confirm, including a build from the open build
                // list.
                if (MainCanvas.initialState == MainCanvas.stateActive){
                    if (gameState == 13)
                        this.selectPressed = true;
                    if (gameState==14 && actionPending && actionState==3)
                        this.selectPressed = true;
                }
        }
        // The other soft key: in stateIdle it opens the menu from play, confirms on the pause and
        // trial-end pages, and starts sending from the confirm page.
        if (Math.abs(paramInt) == MainCanvas.cellWidth){
                if (MainCanvas.initialState==MainCanvas.stateIdle){
                    if (gameState==14){
                        if (!actionPending){
                            this.softRightPressed = true;
                        }
                    } else if(gameState == 99){
                        this.fireHeld = true;
                    } else if(gameState == 100){
                        // Moves to the sending page, then runs messenger.send(14) on a new thread,
                        // so the game loop keeps painting state 101 while the send is in progress.
                        gameState = 101;
                        try {
                            new Thread() {
                                @Override
                                public final void run() {
                                    super.run();
                                    messenger.send((byte)14);
                                }
                            }.start();
                        } catch (RuntimeException localRuntimeException) {
                            localRuntimeException.printStackTrace();
                        }
                    } else if(gameState == 105){
                        this.selectPressed = true;
                    }
                    if (gameState == 13)
                        this.selectPressed = true;
                }

                if (MainCanvas.initialState==MainCanvas.stateDone){
                    if (gameState == 13)
                        this.selectPressed = true;
                }
                if(MainCanvas.initialState==MainCanvas.stateActive){
                    if (gameState==14){
                        if (actionPending && actionState==3){
                            this.softLeftPressed = true;
                        }else if(!actionPending){
                            this.softRightPressed = true;
                        }
                    }
                    if (gameState == 13)
                        this.softLeftPressed = true;
                }
        }
    }

    /**
     * Draws a loading bar and a label with dots driven by paramByte. paramInt 1 centres the label
     * on screen, and any other value shifts it 72 pixels left. The origin is moved up 20 pixels
     * and restored at the end.
     */
    public static void drawLoading(Graphics paramGraphics, byte paramByte, String paramString, int paramInt) {
	// Everything here is drawn 20 pixels higher than its coordinates say.
	paramGraphics.translate(0, -20);
	// Shared images load once; a failed one stays null.
	if (loadingImages == null) {
            loadingImages = new Image[5];
            for(int i = 0; i< loadingImages.length;i++){
                try {
                    loadingImages[i] = ImageLoader.load("/img/load" + i);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }

        // The bar is placed at (70+scrollX, 120+scrollY); 0x14 is TOP|LEFT.
        int b = 120 + MainCanvas.scrollY;
        int i = 70 + MainCanvas.scrollX;
        paramGraphics.drawImage(loadingImages[0], i, b, 0x14);
        // The clip width 25-paramByte shrinks by one pixel per step, so at step 10 the overlay
        // shows 15 pixels, and at step 25 or above none of it shows.
        paramGraphics.setClip(i, b, 25 - paramByte, 8);
        paramGraphics.drawImage(loadingImages[1], i, b, 0x14);
        // The third image slides left by paramByte inside a fixed 31x10 window.
        paramGraphics.setClip(i + 38, b - 1, 31, 10);
        paramGraphics.drawImage(loadingImages[2], i + 38 - paramByte, b - 1, 0x14);

        paramGraphics.setClip(0, 0, 320, 240);
        // The clip is reset so that the last two images are drawn unclipped; the fourth moves left
        // with the step.
        paramGraphics.drawImage(loadingImages[3], i + 25 - paramByte, b, 0x14);
        paramGraphics.drawImage(loadingImages[4], i + -25, b - 5, 0x14);
        
	String str;
        // The dot count changes every three steps and cycles 0..3: step 7 gives 7/3 = 2, 2 % 4 =
        // 2, so two dots.
        switch (paramByte / 3 % 4){
            case 0:
                str = paramString;
                break;
            case 1:
                str = paramString + ".";
                break;
            case 2:
                str = paramString + "..";
                break;
            case 3:
                str = paramString + "...";
                break;
            default:
                str = paramString;
                break;
        }

        // Centring uses the width of the label with three dots, so the text does not shift as dots
        // appear.
        int j = Assets.textWidth(paramString + "...");
        if (paramInt == 1) {
            Assets.drawPlainText(paramGraphics, (MainCanvas.screenWidth - j) / 2, 100 + MainCanvas.scrollY, str);
        } else {
            Assets.drawPlainText(paramGraphics, (MainCanvas.screenWidth - j) / 2 - 72, 100 + MainCanvas.scrollY, str);
        }
	paramGraphics.translate(0, 20);
    }

    /**
     * Draws the bottom panel, the status text and soft-key labels, and the slide-up panel for the
     * selected tower; paramInt1 and paramInt2 are the map origin from paint.
     */
    private void drawPanel(Graphics paramGraphics, int paramInt1, int paramInt2) { 
        // The bottom panel is 176x58 at map y 176, drawn as interfaceImages[0] or, if that failed
        // to load, as a white fill.
        paramGraphics.setClip(paramInt1, 176 + paramInt2, 176, 58);
        if (this.interfaceImages[0] != null) {
            paramGraphics.drawImage(this.interfaceImages[0], paramInt1, 176 + paramInt2, 0);
        }else {
            paramGraphics.setColor(16777215);
            paramGraphics.fillRect(paramInt1, 176 + paramInt2, 176, 58); }

        // When the map origin is at or left of x 0, status text is drawn here in screen
        // coordinates; otherwise it is drawn further down.
        if (paramInt1 <= 0)
        {
            paramGraphics.translate(-72, -16);
            drawStatus(paramGraphics); //这里是画下方图片里面的文字
            paramGraphics.translate(72, 16);
        }
        //如果是底下弹出的菜单，开始偏移
        int Cs = 0;
        // CG is the bottom edge that the tower panel slides up from: 224 plus a 10-pixel shift Cs
        // when the map origin is right of 0, else the screen height.
        int CG;
            // With Cs 0 and a screen height of 240, a panelOffset of 28 puts the panel top at
            // 240-28+paramInt2.
            if (paramInt1 > 0){
                CG = 224;
                Cs = 10;
            }else
                CG = MainCanvas.screenHeight;
            // Soft-key labels for playing with no popup open; each initialState value draws its
            // own labels.
            if ((paramInt1 <= 0) && (gameState == 14) && (!actionPending)){
                    if (MainCanvas.initialState==MainCanvas.stateIdle){
                        paramGraphics.setColor(65280);
                        paramGraphics.drawString("菜单", -70, MainCanvas.screenHeight - 16, 36);
                        paramGraphics.drawString("急救", MainCanvas.screenWidth - 2 - 72, MainCanvas.screenHeight - 16, 40);
                    }
                        if (MainCanvas.initialState==MainCanvas.stateActive){
                        GameState.paintSoftKeyLeft(paramGraphics,11);
                    }
                        if (MainCanvas.initialState==MainCanvas.stateDone){
                        GameState.paintSoftKeyRight(paramGraphics,11);
                    }
                }
        // The tower panel shows while panelOffset is above 0 and the in-game menu is not open;
        // updatePanel slides it 7 pixels per frame.
        if ((this.panelOffset > 0) && (gameState != 13)) {
            if (this.interfaceImages[1] != null) {
                paramGraphics.drawImage(this.interfaceImages[1], paramInt1, CG - this.panelOffset + paramInt2 + Cs  -3, 0);
            }else{
                paramGraphics.setColor(16777215);
                paramGraphics.fillRect(paramInt1, CG - this.panelOffset + paramInt2 + Cs , 176, 28);
            }
            if (this.interfaceImages[2] != null) {
                paramGraphics.drawImage(this.interfaceImages[2], 67 + paramInt1, CG - this.panelOffset + paramInt2 + Cs , 0);
            }
            // The icon strip interfaceImages[3] is clipped to 52x13 and shifted by kind*13, as in
            // the build list, to show the selected tower's kind.
            paramGraphics.setClip(12 + paramInt1, CG - this.panelOffset + 11 + paramInt2 + Cs, 52, 13);

        paramGraphics.drawImage(this.interfaceImages[3], 12 + paramInt1, CG - this.panelOffset + 11 - this.cannons[this.selectedCannon].kind * 13 + paramInt2 + Cs, 0);
            //-4因为左右字间距太挤了
        Assets.drawText(paramGraphics, 123 + paramInt1 - 4, CG - this.panelOffset + 7 + paramInt2 + Cs, String.valueOf(GameData.baseDamage[this.cannons[this.selectedCannon].kind][this.cannons[this.selectedCannon].grade])+"c"+String.valueOf(this.cannons[this.selectedCannon].damage-GameData.baseDamage[this.cannons[this.selectedCannon].kind][this.cannons[this.selectedCannon].grade]), 1, 0); 
        // Each stat is the grade's base value, then "c", then the bonus from auras and upgrades: a
        // damage of 24 on base 20 reads "20c4".
        Assets.drawText(paramGraphics, 176 + paramInt1 - 4, CG - this.panelOffset + 7 + paramInt2 + Cs, String.valueOf(GameData.baseRate[this.cannons[this.selectedCannon].kind][this.cannons[this.selectedCannon].grade])+"c"+String.valueOf(this.cannons[this.selectedCannon].rateOfFire-GameData.baseRate[this.cannons[this.selectedCannon].kind][this.cannons[this.selectedCannon].grade]), 1, 0);
        try{
            Assets.drawText(paramGraphics, 123 + paramInt1 -4, CG - this.panelOffset + 21 + paramInt2 + Cs, String.valueOf(GameData.baseRange[this.cannons[this.selectedCannon].kind][this.cannons[this.selectedCannon].grade])+"c"+String.valueOf(this.cannons[this.selectedCannon].range-GameData.baseRange[this.cannons[this.selectedCannon].kind][this.cannons[this.selectedCannon].grade]), 1, 0);
        } catch(RuntimeException e){
            e.printStackTrace();
            System.out.println("cannon[interface_cannon].kind ="+this.cannons[this.selectedCannon].kind);
            System.out.println("cannon[interface_cannon].grade ="+this.cannons[this.selectedCannon].grade);
            System.out.println("interface_cannon ="+this.selectedCannon);
        }
        // Below grade 4 the upgrade cost is shown; at grade 4 "bb" is shown instead.
        Assets.drawText(paramGraphics, 175 + paramInt1 -4, CG - this.panelOffset + 21 + paramInt2 + Cs, (this.cannons[this.selectedCannon].grade < 4 ? String.valueOf(this.cannons[this.selectedCannon].upgradeCost) : "bb") + "a", 1, 0);
            // Grades are stored from 0 and shown from 1.
            Assets.drawText(paramGraphics, 2 + paramInt1 + 1, CG - this.panelOffset + 12 + paramInt2 + Cs, String.valueOf(this.cannons[this.selectedCannon].grade + 1), 0, 1);
        }
        // When the map origin is right of 0 the frame image loads on first use, and soft keys and
        // status are drawn here.
        if (paramInt1 > 0) {
            if (this.mapDecorImage == null)
                try {
                    this.mapDecorImage = ImageLoader.load("/img/mapd");
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            // stateIdle and stateActive both draw the left soft key here; stateDone draws the
            // right one.
            if (gameState != 13){
                    if (MainCanvas.initialState==MainCanvas.stateIdle){
                        GameState.paintSoftKeyLeft(paramGraphics,11);
                    }
                    if (MainCanvas.initialState==MainCanvas.stateActive){
                        GameState.paintSoftKeyLeft(paramGraphics,11);
                    }
                    if (MainCanvas.initialState==MainCanvas.stateDone){
                        GameState.paintSoftKeyRight(paramGraphics,11);
            }
            }
            paramGraphics.translate(-72, -16);
            drawStatus(paramGraphics);
            paramGraphics.translate(72, 16);
        }
        // With the build list open, the back label is drawn in the corner that matches the
        // initialState layout.
        if(actionPending){
            if(actionState==3){
                if (MainCanvas.initialState==MainCanvas.stateIdle){
                    paramGraphics.setColor(65280);
                    paramGraphics.drawString("返回", MainCanvas.screenWidth - 2 , MainCanvas.screenHeight, 40);
                }else if(MainCanvas.initialState==MainCanvas.stateActive){
                    GameState.paintSoftKeyLeft(paramGraphics,9);
                }else if(MainCanvas.initialState==MainCanvas.stateDone)
                    GameState.paintSoftKeyRight(paramGraphics,9);
            }
        }
        }

    /**
     * Slides the tower panel 7 pixels per frame toward 28 while the cursor is on a built tower,
     * and toward 0 otherwise, so it opens in 4 frames.
     */
    private void updatePanel() {
        // The offset moves in steps of 7 and stops at 0 or 28, so it never goes past either bound.
        if (this.tileMap[this.cursorCol][this.cursorRow] != 3) {
            if (this.panelOffset <= 0)
                return;
            this.panelOffset = ((byte) (this.panelOffset - 7));
            this.repaintNeeded = true;
        } else {
            // Finds the tower built on the cursor cell so that drawPanel shows its stats; with no
            // match, selectedCannon keeps its last value.
            for (byte b = 0; b < this.cannons.length; b = (byte) (b + 1)) {
                if ((this.cannons[b].col == this.cursorCol) && (this.cannons[b].row == this.cursorRow))
                {
                    this.selectedCannon = b;
                    break;
                }
            }
            if (this.panelOffset >= 28)
                return;
            this.panelOffset = ((byte) (this.panelOffset + 7));
            this.repaintNeeded = true; }
    }

    /**
     * pressFire blocks input when it opens the build list, and buildCannon and goBack unblock it.
     */
    public final void blockInput() {
        this.inputBlocked = true;
    }

    public final void unblockInput() {
        this.inputBlocked = false;
    }

    /**
     * One frame: refresh the trial clock, move finished games toward their end state, handle keys
     * and pointer, run the transition and gameplay switch unless input is blocked, then run the
     * menu switch.
     */
    public final void update() {
        // currentTime stops advancing once the 120000 ms trial span has passed, so it keeps the
        // value that triggered the trial page.
        if (currentTime-startTime <= 120000L)
            currentTime = System.currentTimeMillis();
        // Only state 14 moves to 24 here, so losing or winning while a menu is open waits until
        // play resumes.
        if(isGameOver){  
            if ((gameState==14)){
                gameState = 24;
            }
        } else if(isStageClear){
            if ((gameState==14)){
                gameState = 24;
            }
        }

        // Key handling comes before the state switch, so an action chosen this frame applies
        // before this frame's game logic.
        handleKeys();//键盘控键
        updatePointerState();
        // Held flags last one frame; a direction acts again only after another key event sets its
        // flag.
        this.leftHeld = false;
        this.rightHeld = false;
        this.upHeld = false;
        this.downHeld = false;

        // With input blocked, the loading sequence, end transitions and gameplay below all stop,
        // while the menu switch still runs.
        if (!this.inputBlocked) {
	switch (gameState)
        {
            // Stops the timer, then starts loading on the next frame.
            case 2:
                midlet.timer.stop();
                gameState = 12;
                break;
            case 4:
                gameState = 14;//14:游戏内实时
                this.repaintNeeded = true;
                break;
            case 5:
                this.repaintNeeded = true;
                gameState = 15;
                break;
            case 6:
                gameState = 16;
                break;
            // The loading sequence runs over 25 frames: frame 2 frees the old level and asks for
            // garbage collection, frame 10 builds the new one, frame 20 loads effects, and frame
            // 25 resets the counter and moves on to 22.
            case 12:
                	// Each loading frame puts the level between waves, so play starts by checking
                	// the wave count.
                	this.betweenWaves = true;
                	this.stateTimer = (byte) (this.stateTimer + 1);
                	if (this.stateTimer == 2) {
                            releaseLevel();
                            System.gc();
                        }
                	if (this.stateTimer == 10) {
                            initLevel();
                        }

                	if (this.stateTimer == 20)
                        {
                            loadEffectImages();
                        }
                	if (this.stateTimer == 25)
                        {
                            this.stateTimer = 0;
                            gameState = 22;
                        }
                	break;
            // Playing frame: pick the focused tower, run the wave timer or the wave check, update
            // enemies, towers, bullets and the panel, and age any timed popup.
            case 14:
                // cannonGrid holds -1 for a cell without a tower, so focusedIndex matches no tower
                // there and no range is drawn.
                Cannon.focusedIndex = Cannon.cannonGrid[this.cursorCol][this.cursorRow];
                int n;
		// Between waves the tick counts 0..5, so the check runs on every sixth frame.
		if (this.betweenWaves) {
                    // 每5帧检查一次是否进入下一波
                    if (Enemy.waveCheckTick == 5) {
                        Enemy.waveCheckTick = 0;
                        // On levels up to 10, reaching the wave count clears the stage, and every
                        // level below 10 saves its index as progress; higher levels always start
                        // another wave.
                        if (levelIndex <= 10) {
                            if (this.waveNumber == GameData.waveCounts[levelIndex]) {
                                isStageClear = true;
                                if (levelIndex < 10) {
                                    SaveData.writeValue(SaveData.progressSlot, levelIndex);
                                    SaveData.flush();
                                }
                            } else {
                                nextWave();
                            }
                        } else {
                            nextWave();
                        }
                    } else {
                        Enemy.waveCheckTick++;
                    }
                } else {
                    // During a wave the countdown runs until Enemy.timeUp is set, and the first
                    // negative value sets it.
                    if (!Enemy.timeUp)
                               this.timeLeft -= MainCanvas.frameDelay;
                    if(this.timeLeft < 0){
                        Enemy.timeUp = true;
                    }
                }

			// Only the active part of the enemy pool is updated.
			for (n = 0; n < Enemy.activeCount; n++) {
                            this.enemies[n].update();
			}

                        // A shared animation tick counting 0..15.
                        Enemy.animTick++;
			if (Enemy.animTick == 16) {
                            Enemy.animTick = 0;
                        }

                        // Only built towers fire.
                        for (n = 0; n < Cannon.cannonCount; n = (byte) (n + 1)) {
                            if (this.cannons[n].built) {
                                this.cannons[n].fire();
                            }
                        }
				this.bulletPool.update();
				updatePanel();
		// While positive it counts to 30 and then closes the popup, so a popup closes 29 frames
		// after the timer is set to 1.
		if (this.actionTimer > 0) {
                            this.actionTimer = ((byte) (this.actionTimer + 1));
                            if (this.actionTimer == 30) {
                                this.actionPending = false;
                                this.actionTimer = 0;
                            }
                        }
                    break;
            // The loss screen waits 3 frames on levels up to 10 and 40 frames on higher levels,
            // then goes to state 25.
            case 15:
                this.endTimer = ((byte) (this.endTimer + 1));
                
                if (this.endTimer == (levelIndex <= 10 ? 3 : 40)) {
                    gameState = 25;
                }

                break;
            // The win screen waits 3 frames, then goes to state 26.
            case 16:
                this.endTimer = ((byte) (this.endTimer + 1));
                if (this.endTimer == 3) {
                    gameState = 26;
                }
		break;
            // Music track 1..4 is chosen by levelIndex % 4 + 1, so level 6 plays track 3.
            case 22:
                midlet.timer.play(levelIndex % 4 + 1);
                gameState = 4;
		break;
            // If both flags are set, the stage-clear check comes second and its state 6 wins.
            case 24:
                if (isGameOver) {
                    gameState = 5;
                }
                if (isStageClear) {
                    gameState = 6;
                }
                break;
            // After a loss on levels up to 10, BattleScreen.nextScene becomes 11; higher levels
            // record the score under slot levelIndex-11 and set sceneId 3.
            case 25:
                gameState = 2;
                if (levelIndex <= 10) {
                    BattleScreen.nextScene = 11;
                    MainCanvas.sendMode = 12;
                } else {
                    SaveData.recordResult(levelIndex - 11, score);
                    MainCanvas.sceneId = 3;
                    MainCanvas.sendMode = 5;
                }
                break;
            // After a win, level 10 sets nextScene 12, lower levels raise MainCanvas.level with
            // sendMode 6, and higher levels set sceneId 3.
            case 26:
                gameState = 2;
                if(levelIndex <= 10){
                    if (levelIndex == 10) {
                        BattleScreen.nextScene = 12;
                        MainCanvas.sendMode = 12;
                    }else{
                        MainCanvas.sendMode=6;
                        MainCanvas.level++;
                    }
                }else{
                    MainCanvas.sceneId = 3;
                    MainCanvas.sendMode = 0;
                }
                break;
            default:
                break;
        }
        }

        // Runs even while input is blocked, so the menu keeps animating and saving.
        switch (gameState) {
            case 13:
                // Saving takes 15 frames: frame 5 writes the sound slot, starts or stops the music
                // and flushes, and frame 15 returns to the main list through goBack.
                if (this.menuState == 4) {//保存声音设置
                    this.stateTimer = ((byte) (this.stateTimer + 1));
                    if (this.stateTimer == 5) {
                        if (this.menuCells[0] == 12){
                            SaveData.writeValue(SaveData.soundSlot, 1);
                            midlet.timer.play(levelIndex % 4 + 1);
                        }else {
                            midlet.timer.stop();
                            SaveData.writeValue(SaveData.soundSlot, 0);
                        }
                        SaveData.flush();
                    }
                    if (this.stateTimer == 15) {
                        this.stateTimer = 0;
                        goBack();
                    }
                    this.repaintNeeded = true;
                }else if (this.menuState == 0) {
                    // GameState.scrollIndex keeps the menu cursor in range for the current list
                    // length.
                    this.menuCursor = GameState.scrollIndex(this.menuCursor, this.menuCells.length);
                } else if (this.menuState == 1) {
                    this.subMenuIndex = GameState.scrollIndex(this.subMenuIndex, this.menuCells.length);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Charges the grade-0 cost of paramInt and puts a tower of that kind in the first unbuilt
     * cannon slot on the cursor cell. Every other built tower is refreshed, then auras are applied
     * to all.
     */
    private void buildCannon(int paramInt) {//建造炮塔
        boolean bool = false;
	// Money must cover the grade-0 cost; an exact match is enough.
	if (this.money >= GameData.costs[paramInt][0]) {
            // The loop goes on past the placed slot so that each remaining built tower is also
            // refreshed.
            for (byte b = 0; b < Cannon.cannonCount; b = (byte) (b + 1)) {
                if (this.cannons[b].built) {
                    this.cannons[b].refresh();
                } else if (!bool) {//第一个空位
                    // bool makes sure only one slot is filled, even when several are unbuilt.
                    bool = true;
                    this.money = (this.money - GameData.costs[paramInt][0]);
                    this.cannons[b].place(this.cursorCol, this.cursorRow, paramInt, b);
                    this.tileMap[this.cursorCol][this.cursorRow] = 3;
                    Cannon.cannonGrid[this.cursorCol][this.cursorRow] = b;
                }
            }
            // Auras are applied after all towers are refreshed, so each one adds to refreshed
            // values.
            applyAuras(instance.cannons);
            this.actionPending = false;
            this.repaintNeeded = true;
        }else {
            // With too little money the build list becomes the popup with header 19 and
            // optionSetE.
            this.actionState = 5;
            this.actionFrame = 0;
            this.actionId = 19;
            this.actionFrames = GameState.optionSetE;
        }
        // Runs on both paths, so input blocked when the list opened is always released.
        unblockInput();
    }

    /**
     * Refreshes every built tower and unbuilds the one on the cursor cell, turning the cell back
     * into an empty pad, refunding money, and then reapplying auras.
     */
    private void sellCannon() {//收炮塔
	// Every built tower, the sold one included, is refreshed before the auras are reapplied.
	for (byte b = 0; b < Cannon.cannonCount; b = (byte) (b + 1)) {
            if (this.cannons[b].built) {
                this.cannons[b].refresh();
                    if ((this.cannons[b].col == this.cursorCol) && (this.cannons[b].row == this.cursorRow))
                    {
                        this.cannons[b].built = false;
                        this.tileMap[this.cursorCol][this.cursorRow] = 2;
                        Cannon.cannonGrid[this.cursorCol][this.cursorRow] = -1;
 					int b1 = 0;
					// The refund is half the summed costs of grades up to the current one.
					// Example: grade 1 with costs 10 and 20 refunds (10+20)/2 = 15. Money is
					// capped at 9999.
					for (byte b2 = 0; b2 <= this.cannons[b].grade; b2 = (byte) (b2 + 1)) {
                                            b1 += GameData.costs[this.cannons[b].kind][b2];
                                        }
                                        this.money += b1 / 2;//收塔可以赚与建塔一半的金币
                                        if (this.money > 9999)
                                            this.money = 9999;
                    }
            }
        }

        // Reapplied after the sale so that towers next to the sold one lose its bonus.
        applyAuras(instance.cannons);
    }

    /**
     * Calls select() on the built tower under the cursor and refresh() on all others, then
     * reapplies auras; pressFire calls this for an upgrade it has allowed.
     */
    private void refreshCannons() {
	for (byte b = 0; b < Cannon.cannonCount; b = (byte) (b + 1)) {
            if (this.cannons[b].built) {
                if ((this.cannons[b].col == this.cursorCol) && (this.cannons[b].row == this.cursorRow)) {
                    this.cannons[b].select();
                }else {
                    this.cannons[b].refresh();
                }
            }
        }
	applyAuras(instance.cannons);
    }

    /**
     * Deselects and refreshes every built tower, then reapplies auras.
     */
    public final void resetCannons() {
	for (byte b = 0; b < Cannon.cannonCount; b = (byte) (b + 1)) {
            if (this.cannons[b].built) {
                this.cannons[b].deselect();
                this.cannons[b].refresh();
            }
        }
	applyAuras(instance.cannons);
    }

    /**
     * For pointer states 0 and 2 during play, puts the cursor on the 16-pixel cell under the
     * pointer: x = scrollX+40 gives column 2.
     */
    private void updatePointerState() {
        switch (MainCanvas.pressedOption){
        case 0:
            if ((gameState == 14)) {
                // Bounds are strict, so a pointer exactly on the playfield edge is ignored;
                // hoveredOption is used as the y coordinate.
                if ((MainCanvas.pointerX > MainCanvas.scrollX) && (MainCanvas.pointerX < MainCanvas.scrollX + 176) &&
                    (MainCanvas.hoveredOption > MainCanvas.scrollY) && (MainCanvas.hoveredOption < MainCanvas.scrollY + 176)) {
                    this.cursorCol = ((byte) ((MainCanvas.pointerX - MainCanvas.scrollX) / 16));
                    this.cursorRow = ((byte) ((MainCanvas.hoveredOption - MainCanvas.scrollY) / 16));
                }
            }
            break;
        case 2:
            if ((gameState == 14)) {
                if ((MainCanvas.pointerX > MainCanvas.scrollX) && (MainCanvas.pointerX < MainCanvas.scrollX + 176) &&
                    (MainCanvas.hoveredOption > MainCanvas.scrollY) && (MainCanvas.hoveredOption < MainCanvas.scrollY + 176)) {
                    this.cursorCol = ((byte) ((MainCanvas.pointerX - MainCanvas.scrollX) / 16));
                    this.cursorRow = ((byte) ((MainCanvas.hoveredOption - MainCanvas.scrollY) / 16));
                }
            }
            break;
        }

    }

    /**
     * Runs only while GameState.inputEnabled is set; otherwise flags remain set for a later frame.
     */
    private void handleKeys() {
        if (GameState.inputEnabled){
            this.repaintNeeded = false;
            // At most one action per frame, in the order confirm, menu, back, fire.
            if (this.selectPressed)
                confirmSelection();
            else if (this.softRightPressed)
                openMenu();
            else if (this.softLeftPressed)
                goBack();
            else if (this.fireHeld)
                pressFire();
            // Every direction shares one keyRepeat counter, so holding two arrows makes them
            // advance the count together.
            if (this.upHeld) {
                if (this.keyRepeat == 1 || this.keyRepeat == 4){
                    moveUp();
                }
                this.keyRepeat += 1;
                if (this.keyRepeat>4)
                    this.keyRepeat = 4;
            }
            if (this.downHeld) {
                if (this.keyRepeat == 1 || this.keyRepeat == 4){
                    moveDown();
                }
                this.keyRepeat += 1;
                if (this.keyRepeat>4)
                    this.keyRepeat = 4;
            }
            if (this.leftHeld) {
                if (this.keyRepeat == 1 || this.keyRepeat == 4){
                    moveLeft();
                }
                this.keyRepeat += 1;
                if (this.keyRepeat>4)
                    this.keyRepeat = 4;
            }
            if (this.rightHeld) {
                if (this.keyRepeat == 1 || this.keyRepeat == 4){
                    moveRight();
                }
                this.keyRepeat += 1;
                if (this.keyRepeat>4)
                    this.keyRepeat = 4;
            }
            // When midlet.active is set, all held arrows are cleared and the flag is reset.
            if (this.midlet.active) {
                this.rightHeld = false;
                this.leftHeld = false;
                this.downHeld = false;
                this.upHeld = false;
                this.midlet.active = false;
            }
        // One-shot flags are cleared whether or not they were used.
        this.fireHeld = false;
        this.softLeftPressed = false;
        this.softRightPressed = false;
        this.selectPressed = false;
        }
    }

    /**
     * The order matters: the between-wave flag is cleared, the wave number is raised, the
     * countdown restarts at 5000, towers get their per-wave call, and then enemies spawn for the
     * new number.
     */
    private void nextWave() {
        this.betweenWaves = false;
        this.waveNumber ++;
        this.timeLeft = 5000;
        Cannon.applyOnWave(this.cannons);
        Enemy.spawnWave(this.enemies,this.waveNumber);
    }

    /**
     * Option popup at (paramInt1, paramInt2): an optional header 18 pixels above, then one 72x14
     * box per option 18 pixels apart, with the highlight image on option paramInt3.
     */
    private void drawOptions(Graphics paramGraphics, byte paramByte, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
        paramGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Header code -1 (no header) draws nothing above the options.
        if (paramByte > 0) {
            drawGradient(paramGraphics, paramInt1 - 1, paramInt2 - 18, 72, 14, 13582, 25862);
            paramGraphics.setColor(65280);
            paramGraphics.drawRect(paramInt1 - 1, paramInt2 - 18, 72, 14);
            Assets.drawLabel(paramGraphics, paramInt1, paramInt2 - 18 + 1, paramByte);
        }
        for (byte b = 0; b < paramArrayOfByte.length; b = (byte) (b + 1)) {
            drawGradient(paramGraphics, paramInt1 - 1, paramInt2 + b * 18, 72, 14, 13582, 25862);
            paramGraphics.setColor(65280);
            paramGraphics.drawRect(paramInt1 - 1, paramInt2 + b * 18, 72, 14);
            // The highlight image is clipped to its row and drawn offset to the left inside it.
            if (b == paramInt3) {
                paramGraphics.setClip(paramInt1, paramInt2 + b * 18 + 1, 71, 16);
                paramGraphics.drawImage(this.interfaceImages[5], paramInt1 - 1 - 82 + 36, paramInt2 + b * 18 + 1, 0);
            }
            Assets.drawLabel(paramGraphics, paramInt1, paramInt2 + b * 18 + 1, paramArrayOfByte[b]);
        }
    }

    /**
     * Confirms in play: with a popup open it acts on actionState and actionFrame; otherwise it
     * opens the popup that matches the cursor cell. On the pause page it confirms the selection.
     */
    private void pressFire() {
        if(gameState == 14){
            if (this.actionPending)
            {
                switch (actionState){
                // Empty-pad popup: option 1 opens the build list and blocks input until a build or
                // back; option 0 closes it.
                case 0:
                    if (actionFrame==1){
                        selectedRow = 0;
                        scrollOffset = 0;
                        actionState = 3;
                        repaintNeeded = true;
                        blockInput();
                    }
                    else if (actionFrame==0)
                        actionPending = false;
                    break;
                case 1:
                    // Tower popup, option 1 (upgrade): the popup becomes "done" 4, then "top
                    // grade" 7 at grade 4 or "too little money" 5 below the upgrade cost; only
                    // otherwise does refreshCannons run.
                    if (actionFrame==1){
                        actionState=4;
                        actionFrame=0;
                        actionId=20;
                        actionFrames=GameState.optionSetF;
                        if(cannons[Cannon.cannonGrid[cursorCol][cursorRow]].grade==4) {
                            actionState=7;
                            actionFrame=0;
                            actionId=18;
                            actionFrames=GameState.optionSetD;
                        }else if(money<cannons[Cannon.cannonGrid[cursorCol][cursorRow]].upgradeCost){
                            actionState=5;
                            actionFrame=0;
                            actionId=19;
                            actionFrames=GameState.optionSetE;
                        }else
                            refreshCannons();
                    }else if (actionFrame==0)
                        actionPending = false;
                    else if(actionFrame==2){
                        // Option 2 asks for confirmation to sell.
                        actionFrame=0;
                        actionState=6;
                        actionId=21;
                        actionFrames=GameState.optionSetG;
                    }
                    break;
                // Popups 2, 4, 5 and 7 only inform, and a confirm closes them.
                case 2:
                    actionPending = false;
                    break;
                case 3:
                        // The build list builds the highlighted kind; buildCannon closes the list
                        // or switches it to the money popup.
                        buildCannon(this.selectedRow+this.scrollOffset);
                    break;
                case 4:
                    actionPending = false;
                    break;
                case 5:
                    actionPending = false;
                    break;
                case 6:
                    // Only option 1 sells; any choice closes the popup.
                    if (actionFrame==1)
                        sellCannon();
                    actionPending = false;//收塔
                    break;
                case 7:
                    actionPending = false;
                    break;
                }
            }
            else
            {
                switch (tileMap[cursorCol][cursorRow]) {
                // Each popup starts on option 0 with no header, except the plain-cell popup, which
                // has header 31.
                case 2://空炮位
                    actionFrame =0;
                    actionPending = true;
                    actionState = 0;
                    actionId = -1;
                    actionFrames=GameState.optionSetA;
                    break;
                case 3://已有炮塔
                    actionFrame =0;
                    actionPending = true;
                    actionState = 1;
                    actionId = -1;
                    actionFrames=GameState.optionSetB;
                    break;
                default:
                    actionFrame =0;
                    actionPending = true;
                    actionState = 2;
                    actionId = 31;
                    actionFrames=GameState.optionSetC;
                    break;
                }
            }
        }
        // Checked after the play branch, so it runs only when the state was 99 at the start.
        if (gameState == 99){
            MainCanvas.confirmedIndex = midlet.selectedIndex;
            gameState = 100;
        }
    }

    /**
     * Moves the cursor, the build-list row or the popup option down; in the menu it moves to the
     * next item, and on the pause page it toggles between two choices.
     */
    private void moveDown() {
        if(gameState == 14){
            if(!actionPending){
                // The row is clamped at mapCols-1.
                this.cursorRow ++;
                if (this.cursorRow==this.mapCols)
                    this.cursorRow = (byte) (this.mapCols-1);
                this.repaintNeeded = true;
            } else{
                // The build-list row wraps from 4 to 0; popup options wrap from the last back to
                // 0.
                if (actionState==3){
                    this.selectedRow ++;//selectedRow：0-4
                    if (selectedRow==5) {
                        selectedRow = 0;
                    }
                }else{
                    // The held flag is cleared, so a popup option moves only once per key event.
                    this.actionFrame ++;
                    if (actionFrame==actionFrames.length)
                    this.actionFrame = 0;
                    this.animPhase = 0;
                    this.downHeld = false;
                }
            }
        }else{
            if(gameState == 13)
                GameState.nextItem();
            if(gameState == 99){
                if(midlet.selectedIndex == 0)
                    midlet.selectedIndex = 1;
                else
                    midlet.selectedIndex = 0;
            }
        }
    }

    /**
     * Mirror of moveDown: the cursor stops at row 0, the build list wraps 0 to 4, and options wrap
     * to the last entry.
     */
    private void moveUp() {
        if(gameState == 14){
            if(!actionPending){
                this.cursorRow --;
                if (this.cursorRow==-1)
                    this.cursorRow = 0;
                this.repaintNeeded = true;
            } else {
                if (actionState==3){
                    this.selectedRow --;//selectedRow：0-4
                    if (selectedRow==-1)
                        selectedRow = 4;
                }else {

                    // Wrapping to actionFrames.length-1 needs a non-empty option set.
                    this.actionFrame --;
                    if (actionFrame==-1)
                        this.actionFrame = (byte) (actionFrames.length-1);
                    this.animPhase = 0;
                this.upHeld = false;
                }
            }
        }else{
            if(gameState == 13)
                GameState.previousItem();
            if(gameState == 99){
                if(midlet.selectedIndex == 0)
                    midlet.selectedIndex = 1;
                else
                    midlet.selectedIndex = 0;
            }
        }
    }

    /**
     * Moves the cursor right when no popup is open; on sound page item 0 it toggles sound between
     * 12 and 13. Any other case returns before setting repaintNeeded.
     */
    private void moveRight() {
        if(gameState == 14){
            if (!this.actionPending){
                this.cursorCol ++;
                // The column is compared with mapRows and clamped to mapCols-1, which is the same
                // bound when the grid is square.
                if (this.cursorCol==this.mapRows)
                this.cursorCol = (byte) (this.mapCols-1);
            } else
		return;
        }else{
            // Toggling writes GameState.options through menuCells, since both names point to one
            // array.
            if(gameState == 13 && this.menuState == 1) {//声音设置
                if (this.subMenuIndex == 0){
                    if (this.menuCells[0] == 12){
                        this.menuCells[0] = 13;
                    }else{
                        this.menuCells[0] = 12;
                    }
		}
            } else
                return;
        }

        // Reached only when something moved or toggled.
        this.repaintNeeded = true;
    }

    /**
     * The cursor stops at column 0; in the menu, left toggles sound like right does.
     */
    private void moveLeft() {
        if(gameState == 14){
            if (!this.actionPending){
                this.cursorCol --;
                if (this.cursorCol==-1)
                this.cursorCol = 0;
		
            } else
		return;
        }else {
            // In state 13, pages other than the sound page still set repaintNeeded without
            // changing anything.
            if(gameState == 13 ) {
                if (this.menuState == 1)
                    if (this.subMenuIndex == 0){
                        if (this.menuCells[0] == 12){
                            this.menuCells[0] = 13;
                        }else{
                            this.menuCells[0] = 12;
                        }
                    }
            } else
                return;
        }

        this.repaintNeeded = true;
    }

    /**
     * Back: leaves a menu subpage for the main list, or leaves the main list for play; closes only
     * the build list among popups; steps back from pause to play and from confirm to pause.
     */
    private void goBack() {
        if(gameState == 13)
        {
            byte state = 14;
            // Any subpage, the saving page included, returns to the main list, and the game stays
            // in state 13.
            if (this.menuState != 0){
                this.pageLines = null;
                this.menuState = 0;
                this.menuCells = GameState.menuCodes;
                return;
            }

            gameState = state;
        } else if (this.actionPending ) {
            // Other popups ignore back and close only through pressFire.
            if(this.actionState == 3){
                this.actionPending = false;
                unblockInput();
                this.repaintNeeded = true;
            }
        }else if(gameState == 99){
            gameState = 14;
        }else if(gameState == 100){
            gameState = 99;
        }
    }

    /**
     * Only from play: resets the menu to the main list with the cursor on the first entry.
     */
    public final void openMenu() {
        if (gameState == 14) {
            gameState = 13;//13：游戏内菜单
            this.menuState = 0;
            this.menuCursor = 0;
            this.lastSelection = -1;
            this.menuCells = GameState.menuCodes;
        }
    }

    /**
     * Confirm: in the menu it picks an entry or pages; on pause it goes to the confirm page; on
     * the trial-end page it sets the scene fields.
     */
    private void confirmSelection() {
        if(gameState == 13) {
            if(this.menuState == 0){
                // Entry 0 sets state 2, which stops the music and reloads the current level
                // through the loading sequence.
                if (this.menuCursor == 0) {
                    gameState = 2;
                }
                // Entry 1 opens the sound page, with cell 0 set from the saved sound slot: 12 when
                // the slot holds 1, else 13.
                if (this.menuCursor == 1) {
                    this.menuCells = GameState.options;
                    if (SaveData.readValue(SaveData.soundSlot) == 1){
                        this.menuCells[0] = 12;
                    } else{
                        this.menuCells[0] = 13;
                    }
                    this.subMenuIndex = 0;
                    this.menuState = 1;
                }
                // Entry 2 opens help at its first page.
                if (this.menuCursor == 2) {
                    GameState.helpPage = 0;
                    this.menuState = 2;
                    this.pageLines = GameState.getHelpText(GameState.helpPage);
                }
                if (this.menuCursor == 3) {
                    this.menuState = 3;
                    this.pageLines = GameState.getAboutText();
                }
                // Entry 4 sets sceneId 3 and sendMode 5, leaving the state as it is.
                if (this.menuCursor == 4) {
                    MainCanvas.sceneId = 3;
                    MainCanvas.sendMode = 5;
                }
            } else if(this.menuState == 2) {//帮助信息翻页
                // Help pages wrap, so confirming on the last page goes back to the first.
                GameState.helpPage++;
                if (GameState.helpPage == GameState.helpPageCount) {
                    GameState.helpPage = 0;
                }
                this.pageLines = GameState.getHelpText(GameState.helpPage);
            } else if(this.menuState == 1) {
                // Confirming on the sound page starts the 15-frame save in update().
                this.menuState = 4;
            }
            this.repaintNeeded = true;
        } else if(gameState == 99) {
            // On the pause page, the chosen index is recorded for the confirm page.
            MainCanvas.confirmedIndex = midlet.selectedIndex;
            gameState = 100;
        } else if(gameState == 105) {
            // Confirming on the trial-end page sets sceneId 99 with sendMode 5.
            MainCanvas.sceneId = 99;
            MainCanvas.sendMode = 5;
        }
    }

    /**
     * Each auraTable row is kind, grade+1, bonus type and percent. A matching built tower boosts
     * its four orthogonal neighbours found through cannonGrid, where -1 means empty. Bounds 0..10
     * match the 11x11 grid. An exception skips that tower's remaining neighbours.
     */
    private void applyAuras(Cannon[] cannon) {
	// Auras stack: a tower next to two matching towers is boosted twice, and each boost is a
	// percent of its value at that time, so boosts compound.
	for (byte b1 = 0; b1 < GameData.auraTable.length; b1 = (byte) (b1 + 1)) {
            for (byte b2 = 0; b2 < cannon.length; b2 = (byte) (b2 + 1)) {
                // A tower matches when its kind equals column 0 and its grade equals column 1
                // minus 1.
                if (cannon[b2].built && (cannon[b2].kind == GameData.auraTable[b1][0]) && (cannon[b2].grade == GameData.auraTable[b1][1] + -1)) {
                    try {
                        if ((cannon[b2].col + -1 >= 0) && (Cannon.cannonGrid[(cannon[b2].col + -1)][cannon[b2].row] > -1)) {
                            applyUpgrade(cannon[Cannon.cannonGrid[(cannon[b2].col + -1)][cannon[b2].row]], GameData.auraTable[b1][2], GameData.auraTable[b1][3]);
                        }
                        if ((cannon[b2].col + 1 <= 10) && (Cannon.cannonGrid[(cannon[b2].col + 1)][cannon[b2].row] > -1)) {
                            applyUpgrade(cannon[Cannon.cannonGrid[(cannon[b2].col + 1)][cannon[b2].row]], GameData.auraTable[b1][2], GameData.auraTable[b1][3]);
                        }
                        if ((cannon[b2].row + -1 >= 0) && (Cannon.cannonGrid[cannon[b2].col][(cannon[b2].row + -1)] > -1)) {
                            applyUpgrade(cannon[Cannon.cannonGrid[cannon[b2].col][(cannon[b2].row + -1)]], GameData.auraTable[b1][2], GameData.auraTable[b1][3]);
                        }
                        if ((cannon[b2].row + 1 <= 10) && (Cannon.cannonGrid[cannon[b2].col][(cannon[b2].row + 1)] > -1)) {
                            applyUpgrade(cannon[Cannon.cannonGrid[cannon[b2].col][(cannon[b2].row + 1)]], GameData.auraTable[b1][2], GameData.auraTable[b1][3]);
                        }
		    } catch (RuntimeException localRuntimeException) {
                        localRuntimeException.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Adds power percent of the current value for the type: 0 damage capped at 199, 1 effect
     * value, 2 range capped at 99, 4 rate of fire with a new reload time. Integer division drops
     * fractions, so 30 damage with power 20 gains 6, and 4 damage with power 20 gains 0.
     */
    private static void applyUpgrade(Cannon cannon, int type, int power)
    {
	switch (type) {
            case 0:
                    // Capping after the add keeps stacked auras from pushing damage past 199.
                    cannon.damage += cannon.damage * power / 100;//攻击力加成
                    if (cannon.damage > 199)
                        cannon.damage = 199;
            break;
            case 1:
                    cannon.effectValue += cannon.effectValue * power / 100;//特效加成
            break;
            case 2:
                    cannon.range += cannon.range * power / 100;//射程加成
                    if (cannon.range > 99)
                        cannon.range = 99;
            break;
            case 3:
            
            break;
            case 4://射速加成
                    // Rate of fire grows first, then the reload is recomputed from it.
                    cannon.rateOfFire += cannon.rateOfFire * power / 100;
                    // Reload frames are 60000 / frameDelay / rate: with a frameDelay of 50 and a
                    // rate of 40, that is 1200 / 40 = 30 frames.
                    cannon.reloadTicks = (60000 / MainCanvas.frameDelay / cannon.rateOfFire);//攻击速度翻译成炮塔重新装填间隔
            break;
        }
    }
}
