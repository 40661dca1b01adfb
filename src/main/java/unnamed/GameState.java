/*
 * Drives the game's front-end menus as a state machine whose current screen is the byte in the
 * static field state. update runs once per tick: it first applies the key flags that onKey
 * recorded, then advances the current state. paintScene draws that state's screen and paintOverlay
 * adds the soft-key labels. Most screens use two codes: an entry code that loads data, sets redraw
 * and moves on, and a display code that waits for input. Exit codes lead back to 3, which rebuilds
 * the main menu. Options are saved through SaveData by the save screen, and map choices go out
 * through MainCanvas.selectedMap and sendMode.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * One instance is built per canvas, but most screen data is static (state, script, options, level,
 * animTick), so every instance reads and writes the same values.
 */
public final class GameState {
  /**
   * Key flags set by onKey and consumed, then cleared, by applyInput on the next update; up and
   * down move selections, left and right flip option values.
   */
  public boolean rightPressed = false;
  public boolean leftPressed = false;
  public boolean downPressed = false;
  public boolean upPressed = false;
  public boolean softKeyPressed = false;
  public boolean firePressed = false;
  /**
   * Cleared when onKey records a key and set again at the end of applyInput, so keys arriving
   * after the first one and before the next update are ignored.
   */
  public static boolean inputEnabled = true;
  /**
   * Cast to FullCanvas for game-action lookup and to Canvas for repaint requests.
   */
  public MainCanvas canvas;
  /**
   * Wrapped about-page lines shown by state 16, filled on entry through getAboutText.
   */
  public static String[] menuItems;
  public String[] helpPageText;
  /**
   * Number of help pages; getHelpText has text for pages 0 to 7 and page turning wraps back to 0
   * at this value.
   */
  public static byte maxLevel = 8;
  public MapLayer sceneLayer;
  /**
   * Cursor on the slot or map grid; the map file previewed is mapIndex+1 on the slot grid and
   * mapIndex+11 on the map grid.
   */
  public byte mapIndex;
  /**
   * First visible row of the slot or map grid; rows mapScroll to mapScroll+9 (slot grid) or
   * mapScroll+11 (map grid) are drawn.
   */
  public byte mapScroll;
  /**
   * Strip image shared by both grids: entry titles in 14-pixel bands for the slot grid, digit
   * glyphs 11 pixels wide for the map grid.
   */
  public Image storyImage;
  /**
   * Selected row in script, kept within 0..script.length-1 by wrapIndex.
   */
  public byte scriptPos;
  public byte menuIndex;
  public Image background;
  public Image defaultBackground;
  /**
   * Starts at -1 so the first loadBackground call always loads an image.
   */
  public byte backgroundId = -1;
  /**
   * Only index 1 is used; loadMenuImages fills it on first use.
   */
  public static Image[] menuImages;
  /**
   * Horizontal offset of the highlight sweep, raised by 6 each tick and reset at 150 or when the
   * cursor moves.
   */
  public static int animTick;
  /**
   * Pending cursor move: 1 down, -1 up, 0 none; set by scrollUp and scrollDown and consumed once
   * by wrapIndex or the options-screen update.
   */
  public static byte scrollDir;
  public Image[] logoImages;
  public byte logoIndex = 0;
  public byte logoCount = 2;
  public static byte state;
  /**
   * Item ids of the list on screen; set to scriptMain for state 4 and scriptAlt for state 23.
   */
  public static byte[] script;
  public static byte[] optionSetA = {30, 27};
  public static byte[] optionSetB = {30, 28, 29};
  public static byte[] optionSetC = {30};
  public static byte[] optionSetD = {30};
  public static byte[] optionSetE = {30};
  public static byte[] optionSetF = {30};
  public static byte[] optionSetG = {23, 22};
  /**
   * Tick count of the save screen: settings are written at 3 and the screen leaves at 10.
   */
  public byte counter = 0;
  /**
   * One label per saved score row, rebuilt each time state 6 runs.
   */
  public String[] menuLabels = {
      "", "", "", "", "", "", "", "", "", "", "", ""
  };
  /**
   * Shared settings. options[0] holds 12 for music on, 13 for off; options[1] holds 32 for
   * vibration on, 33 for off.
   */
  public static byte[] options = {
      12, 33};
  /**
   * Main-menu entries; each value is both an Assets.labels index and the case onFirePressed
   * switches on in state 4.
   */
  public byte[] scriptMain = {0, 1, 2, 3, 4};
  /**
   * Entries of the second list; onFirePressed sends 34 to the slot grid (25) and 35 to the map
   * grid (28).
   */
  public byte[] scriptAlt = {34, 35};
  /**
   * Current help page, 0 to maxLevel-1.
   */
  public static byte level = 0;
  public static byte[] menuCodes = {
      26, 2,3, 4, 25};
  /**
   * Set by entry states and back actions so the next paint reloads and draws the background once;
   * paintScene clears it.
   */
  public boolean redraw = true;
  /**
   * Used only by the register screen, which sends message 14 from a background thread.
   */
  public Messenger messenger;
  public boolean[] keyStates;

  /**
   * The screen code is stored in the static state, so building an instance also changes the screen
   * of any existing one.
   */
  public GameState(MainCanvas canvas, byte initialState) {
    this.messenger = new Messenger();
    this.keyStates = new boolean[3];

    this.canvas = canvas;
    state = initialState;
    this.scriptPos = 0;
  }

  /**
   * Draws one frame for the current state. Most list screens call loadBackground only when redraw
   * is set, so the background is drawn once per entry and later frames paint over it; the save
   * screen (19) calls it every frame. Each translate is undone before the case ends, so
   * paintOverlay and later frames work in screen coordinates.
   */
  public final void paintScene(Graphics g) {
    switch (state) {
      case 1:
        g.setColor(16777215);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // update sets logoIndex to 1 before entering state 1, so frames normally take the branch
        // below; on a 128-pixel-wide screen the image is anchored at the bottom-left instead of
        // centred.
        if (logoIndex == 0) {
          g.drawImage(logoImages[logoIndex], MainCanvas.screenWidth / 2,
                      MainCanvas.screenHeight / 2,
                      Graphics.HCENTER | Graphics.VCENTER);
          break;
        }
        if (MainCanvas.screenWidth == 128) {
          g.drawImage(logoImages[1], 0, MainCanvas.screenHeight,
                      Graphics.LEFT | Graphics.BOTTOM);
          break;
        }
        g.drawImage(logoImages[1], MainCanvas.screenWidth / 2,
                    MainCanvas.screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 4:
        if (redraw) {
          redraw = false;
          loadBackground(g, 0);
        }
        paintBackground(g);

        // Moves the main menu 15 pixels down from the position paintOptionList computes.
        g.translate(0, 15);
        paintOptionList(g, -1, script, this.scriptPos);

        g.translate(0, -15);
        break;
      case 7:
        if (redraw) {
          redraw = false;
          loadBackground(g, 1);
        }

        g.setColor(65280);
        g.drawRect(76, 15, 178, 190);
        // Score box: a green 178x190 frame with a gradient filling its inside, one pixel in from
        // each edge.
        TowerDefenseScreen.drawGradientRect(g, 77, 16, 176, 188, 13582, 25862);
        // Title icon 14 above the score labels built in state 6.
        paintMenuBox(g, 14, this.menuLabels);
        break;
      case 10:
        if (redraw) {
          redraw = false;
          loadBackground(g, 1);
        }

        paintOptionList(g, -1, options, this.menuIndex);
        break;
      case 13:
        if (redraw) {
          redraw = false;
          loadBackground(g, 1);
        }
        g.setColor(65280);
        g.translate(72, 0);
        // Each line is drawn twice, first black and then green one pixel up and to the left,
        // giving a shadow. Centring here assumes 20 pixels per line: 5 lines on a 240-pixel screen
        // start at y=(240-100)/2=70.
        drawTextLines(g, helpPageText, 0, helpPageText.length,
                      MainCanvas.scrollX + 88,
                      (MainCanvas.screenHeight - helpPageText.length * 20) /
                      2, 0);
        drawTextLines(g, helpPageText, 0, helpPageText.length,
                      MainCanvas.scrollX + 88 - 1,
                      (MainCanvas.screenHeight - helpPageText.length * 20) /
                      2 - 1, 65280);

        g.translate(-72, 0);
        break;
      case 16:
        if (redraw) {
          redraw = false;
          loadBackground(g, 1);
        }

        g.setColor(65280);
        g.drawRect(71, 35, 178, 190);
        TowerDefenseScreen.drawGradientRect(g, 72, 36, 176, 188, 13582, 25862);

        g.translate(72, 0);
        drawTextLines(g, menuItems, 0, menuItems.length,
                      MainCanvas.scrollX + 88,
                      (MainCanvas.screenHeight - menuItems.length * 20) / 2, 0);
        drawTextLines(g, menuItems, 0, menuItems.length,
                      MainCanvas.scrollX + 88 - 1,
                      (MainCanvas.screenHeight - menuItems.length * 20) / 2 - 1,
                      65280);

        g.translate(-72, 0);
        break;
      case 19:
        loadBackground(g, 1);
        g.translate(56, 32);
        // The bar is fed by counter, which update raises from 0 to 10 during the save.
        TowerDefenseScreen.drawLoadingBar(g, this.counter, "正在保存", 0);
        g.translate(-56, -32);
        break;
      case 23:
        if (redraw) {
          redraw = false;
          loadBackground(g, 1);
        }

        paintOptionList(g, -1, script, this.scriptPos);
        break;
      case 26:
        if (redraw) {
          redraw = false;
          loadBackground(g, 1);
        }

        g.translate(72, 32);
        paintSlotGrid(g);
        g.translate(-72, -32);
        break;
      case 29:
        if (redraw) {
          redraw = false;
          loadBackground(g, 1);
        }
        g.translate(72, 32);
        paintMapGrid(g);
        g.translate(-72, -32);
        break;
      case 94:
        // States from 94 on draw full-screen prompts without the background image.
        paintMusicPrompt(g);
        break;
      case 95:
        paintExitConfirm(g);
        break;
      case 96:
        MainCanvas.paintNoticeScreen(g);
        break;
      case 97:
        canvas.paintResultScreen(g);
        break;
      case 98:
        MainCanvas.paintSendingScreen(g);
        break;
      case 99:
        canvas.paintRegisterScreen(g);
        break;
      case 100:
        MainCanvas.paintRegisterPrompt(g);
        break;
      case 101:
        canvas.paintTrialScreen(g);
        break;
      default:
    }

    // Soft-key labels go on top of every screen; states with no case in paintOverlay get none.
    paintOverlay(g);
  }

  /**
   * Picks soft-key labels by state and by MainCanvas.initialState. The idle and done layouts put
   * each label on the same side, and the active layout swaps the two sides. This matches onKey,
   * which swaps the meaning of the two soft keys for the active layout. The numbers passed are
   * indices into Assets.labels.
   */
  private static void paintOverlay(Graphics g) {
    switch (state) {
      case 4:
        if (MainCanvas.initialState == MainCanvas.stateIdle) {
          paintSoftKeyRight(g, 7);
          paintSoftKeyLeft(g, 8);
        }
        if (MainCanvas.initialState == MainCanvas.stateActive) {
          paintSoftKeyRight(g, 8);
          paintSoftKeyLeft(g, 7);
        }
        if (MainCanvas.initialState == MainCanvas.stateDone) {
          paintSoftKeyRight(g, 7);
          paintSoftKeyLeft(g, 8);
        }
        break;
      case 7:
        if (MainCanvas.initialState == MainCanvas.stateIdle) {
          paintSoftKeyRight(g, 9);
        }
        if (MainCanvas.initialState == MainCanvas.stateActive) {
          paintSoftKeyLeft(g, 9);
        }
        if (MainCanvas.initialState == MainCanvas.stateDone) {
          paintSoftKeyRight(g, 9);
        }
        break;
      case 10:
        if (MainCanvas.initialState == MainCanvas.stateIdle) {
          paintSoftKeyRight(g, 9);
          paintSoftKeyLeft(g, 17);
        }
        if (MainCanvas.initialState == MainCanvas.stateActive) {
          paintSoftKeyRight(g, 17);
          paintSoftKeyLeft(g, 9);
        }
        if (MainCanvas.initialState == MainCanvas.stateDone) {
          paintSoftKeyRight(g, 9);
          paintSoftKeyLeft(g, 17);
        }
        break;
      case 13:
        if (MainCanvas.initialState == MainCanvas.stateIdle) {
          // Page counter in place of a label: level 2 shows "3/8>".
          paintSoftKeyLeftText(g, (level + 1) + "/" + maxLevel + ">");
          paintSoftKeyRight(g, 9);
        }
        if (MainCanvas.initialState == MainCanvas.stateActive) {
          paintSoftKeyLeft(g, 9);
          paintSoftKeyRightText(g, (level + 1) + "/" + maxLevel +
                                ">");
        }
        if (MainCanvas.initialState == MainCanvas.stateDone) {
          paintSoftKeyLeftText(g, (level + 1) + "/" + maxLevel + ">");
          paintSoftKeyRight(g, 9);
        }
        break;
      case 16:
        if (MainCanvas.initialState == MainCanvas.stateIdle) {
          paintSoftKeyRight(g, 9);
        }
        if (MainCanvas.initialState == MainCanvas.stateActive) {
          paintSoftKeyLeft(g, 9);
        }
        if (MainCanvas.initialState == MainCanvas.stateDone) {
          paintSoftKeyRight(g, 9);
        }
        break;
      case 23:
        if (MainCanvas.initialState == MainCanvas.stateIdle) {
          paintSoftKeyRight(g, 9);
          paintSoftKeyLeft(g, 8);
        }
        if (MainCanvas.initialState == MainCanvas.stateActive) {
          paintSoftKeyRight(g, 8);
          paintSoftKeyLeft(g, 9);
        }
        if (MainCanvas.initialState == MainCanvas.stateDone) {
          paintSoftKeyRight(g, 9);
          paintSoftKeyLeft(g, 8);
        }
        break;
      case 26:
      case 29:
        if (MainCanvas.initialState == MainCanvas.stateIdle) {
          paintSoftKeyRight(g, 9);
          paintSoftKeyLeft(g, 8);
        }
        if (MainCanvas.initialState == MainCanvas.stateActive) {
          paintSoftKeyRight(g, 8);
          paintSoftKeyLeft(g, 9);
        }
        if (MainCanvas.initialState == MainCanvas.stateDone) {
          paintSoftKeyRight(g, 9);
          paintSoftKeyLeft(g, 8);
        }
        break;
      default:
    }
  }

  /**
   * Draws lines[start] to lines[end-1] horizontally centred on x, 18 pixels apart from y down, in
   * the given colour; an empty range draws nothing.
   */
  public static void drawTextLines(Graphics g, String[] lines, int start,
                                   int end, int x, int y, int color) {
    g.setColor(color);
    for (int i = start; i < end; i++) {
      g.drawString(lines[i], x, y + (i - start) * 18,
                   Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Draws twelve rows 14 pixels apart, starting at mapScroll: the selected row is filled red and
   * the others get a gray frame with a white inner box. Each row narrows the clip to its own 37x16
   * cell, so fills and glyphs stay inside it. A 90-pixel framed preview of sceneLayer is drawn to
   * the right of the rows.
   */
  private void paintMapGrid(Graphics g) {
    for (byte i = this.mapScroll; i < this.mapScroll + 12; i++) {
      int rowY = MainCanvas.scrollY + 10 + (i - this.mapScroll) * 14;
      if (i == this.mapIndex) {
        g.setClip(MainCanvas.scrollX + 10, rowY, 37, 16);
        g.setColor(16711680);
        g.fillRect(MainCanvas.scrollX + 10, rowY, 37, 16);
      }
      else {
        g.setClip(MainCanvas.scrollX + 10, rowY, 37, 16);
        g.setColor(8947848);
        g.fillRect(MainCanvas.scrollX + 10, rowY, 37, 16);
        g.setColor(16777215);
        g.fillRect(MainCanvas.scrollX + 10 + 2, rowY + 2, 33, 12);
      }
      // map number drawn from a strip of 11px wide digits
      if (i + 1 < 10) {
        // Shifting the strip left by n*11 pixels under an 11-pixel clip shows glyph n. Row i shows
        // number i+1, so i=4 moves the strip 55 pixels left to show glyph 5.
        g.setClip(MainCanvas.scrollX + 23, rowY + 3, 11, 11);
        g.drawImage(storyImage, MainCanvas.scrollX + 23 - (i + 1) * 11,
                    rowY + 3, 0);
      }
      else {
        // Numbers of 10 and above use two cells. Row 10 shows 11: glyph 11/10=1 is drawn at x+18
        // and glyph 11%10=1 at x+29.
        g.setClip(MainCanvas.scrollX + 18, rowY + 3, 11, 11);
        g.drawImage(storyImage, MainCanvas.scrollX + 18 - (i + 1) / 10 * 11,
                    rowY + 3, 0);
        g.setClip(MainCanvas.scrollX + 29, rowY + 3, 11, 11);
        g.drawImage(storyImage, MainCanvas.scrollX + 29 - (i + 1) % 10 * 11,
                    rowY + 3, 0);
      }
    }
    g.setColor(16777215);
    // The frame sits one pixel outside the point where sceneLayer is painted, and the clip is
    // widened to it so the preview is not cut to the last row's cell.
    g.setClip(72 + MainCanvas.scrollX - 1, 49 + MainCanvas.scrollY - 1, 90, 90);
    g.drawRect(72 + MainCanvas.scrollX - 1, 49 + MainCanvas.scrollY - 1, 89, 89);
    this.sceneLayer.paint(g, 72 + MainCanvas.scrollX, 49 + MainCanvas.scrollY);
  }

  /**
   * Works like paintMapGrid, but with ten 16-pixel rows showing title bands from storyImage, 14
   * pixels per entry: entry i shows the band starting at i*14. The selected row is shifted 8
   * pixels left and filled red. Other rows are gray, with a darker inner box when their index is
   * at most the saved value under SaveData.levelKey.
   */
  private void paintSlotGrid(Graphics g) {
    for (byte i = this.mapScroll; i < this.mapScroll + 10; i++) {
      int rowY = MainCanvas.scrollY + 10 + (i - this.mapScroll) * 16;
      if (i == this.mapIndex) {
        g.setClip(MainCanvas.scrollX + 10 - 8, rowY, 60, 16);
        g.setColor(16711680);
        g.fillRect(MainCanvas.scrollX + 10 - 8, rowY, 60, 16);
        g.setClip(MainCanvas.scrollX + 12 - 8, rowY + 2, 55, 14);
        g.drawImage(storyImage, MainCanvas.scrollX + 12 - 8, rowY + 2 - i * 14, 0);
      }
      else {
        g.setClip(MainCanvas.scrollX + 10, rowY, 60, 16);
        g.setColor(8947848);
        g.fillRect(MainCanvas.scrollX + 10, rowY, 60, 16);
        // unlocked entries get a darker inner box
        if (i <= SaveData.read(SaveData.levelKey)) {
          g.setColor(3355443);
          g.fillRect(MainCanvas.scrollX + 10 + 1, rowY + 1, 58, 14);
        }
        g.setClip(MainCanvas.scrollX + 12, rowY + 2, 55, 14);
        g.drawImage(storyImage, MainCanvas.scrollX + 12, rowY + 2 - i * 14, 0);
      }
    }
    g.setColor(16777215);
    g.setClip(75 + MainCanvas.scrollX - 1, 49 + MainCanvas.scrollY - 1, 90, 90);
    g.drawRect(75 + MainCanvas.scrollX - 1, 49 + MainCanvas.scrollY - 1, 89, 89);
    this.sceneLayer.paint(g, 75 + MainCanvas.scrollX, 49 + MainCanvas.scrollY);
  }

  /**
   * Centres the labels 14 pixels apart below a title icon. The height counts one extra row for the
   * title plus 3 pixels: 12 labels give 13*14+3=185, so on a 240-pixel screen
   * boxY=(240-14-185)/2=20 and the first label sits at y=34.
   */
  private static void paintMenuBox(Graphics g, int titleIndex, String[] items)
  {
    int bgY = 14;
    int totalHeight = (items.length + 1) * (bgY) + 3;

    int boxY = (MainCanvas.screenHeight - 14 -
                                  totalHeight) / 2;
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    for (int i = 0; i < items.length; ++i) {
      Assets.drawText(g,
                      (MainCanvas.screenWidth -
                       Assets.textWidth(items[i])) / 2,
                      boxY + 14 + i * (bgY), items[i]);

    }

    Assets.drawIcon(g,
                    (MainCanvas.screenWidth -
                     Assets.textWidth(Assets.labels[titleIndex])) / 2,
                    boxY, (byte) titleIndex);
  }

  /**
   * Loads the highlight image on the first call. A failed load is only printed, and since
   * menuImages is already non-null afterwards, later calls do not retry.
   */
  private static void loadMenuImages() {
    if (menuImages == null) {
      menuImages = new Image[2];
      try {
        menuImages[1] = ImageLoader.load("/img/menu1");
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Full-screen gradient with the question "Confirm exit?", "Confirm" at the bottom-left and
   * "Back" at the bottom-right. Fire takes state 95 to 21 (leave the application) and back returns
   * to 4.
   */
  private static void paintExitConfirm(Graphics g) {
    TowerDefenseScreen.drawGradientRect(g, 0, 0, MainCanvas.screenWidth,
                                        MainCanvas.screenHeight, 13582, 25862);
    g.setColor(65280);
    g.drawString("确定退出?", MainCanvas.screenWidth / 2,
                 MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
    g.drawString("确认", 2, MainCanvas.screenHeight - 8,
                 Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("返回", MainCanvas.screenWidth - 2,
                 MainCanvas.screenHeight - 8, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Asks whether to turn music on, adding a note that turning music off runs more smoothly, with
   * "Yes" at the left and "No" at the right. Fire turns music on and back turns it off; both go on
   * to state 3.
   */
  private static void paintMusicPrompt(Graphics g) {
    TowerDefenseScreen.drawGradientRect(g, 0, 0, MainCanvas.screenWidth,
                                        MainCanvas.screenHeight, 13582, 25862);
    g.setColor(65280);
    g.drawString("是否开启音乐?", MainCanvas.screenWidth / 2,
                 MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
    g.drawString("- 关闭音乐更流畅 -", MainCanvas.screenWidth / 2,
                 MainCanvas.screenHeight / 2 + 25,
                 Graphics.TOP | Graphics.HCENTER);
    g.drawString("是", 2, MainCanvas.screenHeight - 8,
                 Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("否", MainCanvas.screenWidth - 2,
                 MainCanvas.screenHeight - 8, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Applies a pending scrollDir to idx, wrapping within 0..max-1, then advances the highlight
   * sweep. A move clears scrollDir and restarts animTick, so one key press moves exactly one row.
   * Example: idx 4 with max 5 and scrollDir 1 gives 0, and idx 0 with scrollDir -1 gives 4.
   * animTick climbs by 6 per call and returns to 0 at 150, a 25-tick cycle.
   */
  public static byte wrapIndex(int idx, int max) {
    if (scrollDir == 1) {
      if (++idx == max) {
        idx = 0;
      }
      scrollDir = 0;
      animTick = 0;
    }
    else if (scrollDir == -1) {
      if (--idx == -1) {
        idx = (byte) (max - 1);
      }
      scrollDir = 0;
      animTick = 0;
    }

    animTick += 6;
    if (animTick == 150) {
      animTick = 0;
    }

    return (byte) idx;
  }

  /**
   * The move happens on the next wrapIndex call, not here.
   */
  public static void scrollUp() {
    scrollDir = -1;
  }

  public static void scrollDown() {
    scrollDir = 1;
  }

  /**
   * Draws a vertical list of label icons, each on a 101x18 gradient box with a green frame, spaced
   * by the highlight image's height plus 2. Example: a 16-pixel image and 5 items give spacing 18
   * and total 92, and on a 240-pixel screen boxY=(240-16-92)/2+30=96. A titleIndex of 0 or more
   * adds a title box one row above; callers here pass -1.
   */
  public static void paintOptionList(Graphics g, int titleIndex,
                               byte[] itemIds, int selectedIndex) {
    loadMenuImages();

    int bgY = menuImages[1].getHeight() + 2;
    int totalHeight = itemIds.length * (bgY) + 2;
    int boxX = (MainCanvas.screenWidth - menuImages[1].getWidth()) / 2;
    int boxY = (MainCanvas.screenHeight - menuImages[1].getHeight() -
                                  totalHeight) / 2 + 30;

    if (titleIndex >= 0) {
      g.fillRect(boxX - 1, boxY + -1 * (bgY),
                 101, 18);
      TowerDefenseScreen.drawGradientRect(g, boxX - 1, boxY + -1 * (bgY),
                                          101, 18, 13582, 25862);
      g.setColor(0);
      g.drawRect(boxX - 1, boxY + -1 * (bgY),
                 101, 18);
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

      Assets.drawIcon(g, (MainCanvas.screenWidth - Assets.textWidth(Assets.labels[titleIndex])) / 2, boxY + -1 * (bgY) + 3, (byte) titleIndex);
    }
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    for (byte i = 0; i < itemIds.length; ++i) {
      g.setColor(13582);
      g.fillRect(boxX - 1, boxY + i * (bgY),
                 101, 18);
      TowerDefenseScreen.drawGradientRect(g, boxX - 1,
                                          boxY + i * (bgY),
                                          101, 18, 13582,
                                          25862);
      g.setColor(65280);
      g.drawRect(boxX - 1, boxY + i * (bgY),
                 101, 18);

      if (selectedIndex == i) {
        // highlight sweeps across the selected entry
        g.setClip(boxX + animTick - 50, boxY + selectedIndex * (bgY),
                  50, 18);

        // The 50-pixel clip starts at boxX-50 when animTick is 0 and reaches boxX+94 at 144, so
        // only a moving slice of the highlight image shows over the selected row.
        g.drawImage(menuImages[1], boxX, boxY + selectedIndex * (bgY), 0);
      }
      // The clip is widened again before the label so the text is not cut to the sweep window.
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      Assets.drawIcon(g,
                      (MainCanvas.screenWidth -
                       Assets.textWidth(Assets.labels[itemIds[i]])) / 2,
                      boxY + i * (bgY) + 3, itemIds[i]);
    }
  }

  /**
   * Runs once per tick. applyInput goes first, so state changes from keys take effect before the
   * state's own step. Entry states do their setup and return, and the new state runs on the next
   * tick; cases that end in break also just end the call.
   */
  public final void update() {
    applyInput();

    switch (state) {
      case 0:
        // The array has logoCount slots but loading starts at index 1, so only logoImages[1] is
        // filled; load failures are ignored.
        logoImages = new Image[logoCount];
        for (int i = 1; i < logoCount; ++i) {
          try {
            logoImages[i] = ImageLoader.load("/img/logo" + i);
          }
          catch (Exception ex) {}
        }

        logoIndex = 1;
        MainCanvas.frameDelay = 1000;
        state = 1;
        return;
      case 1:
        logoIndex++;
        MainCanvas.frameDelay = 500;

        // Save data loads on its own thread so the logo tick returns at once; the following states
        // do not wait for that thread.
        if (logoIndex == 2) {
          new Thread() {
            public final void run() {
              SaveData.load();
            }
          }.start();
        }
        if (logoIndex == 2) {
          state = 2;
          return;
        }
        break;
      case 2:
        logoImages = null;
        // Logos are dropped before the music prompt so their memory can be reclaimed.
        System.gc();
        state = 94;
        return;
      case 3:
        // Entering the main menu restarts the game timer at 0 and sets a 50 ms frame delay for the
        // list screens.
        this.canvas.gameTimer.start(0);

        script = this.scriptMain;
        this.scriptPos = 0;
        MainCanvas.frameDelay = 50;
        redraw = true;
        state = 4;
        return;
      case 4:
        scriptPos = GameState.wrapIndex(scriptPos, script.length);
        return;
      case 5:
        MainCanvas.sendMode = 2;
        return;
      case 6:
        this.keyStates[0] = true;
        this.keyStates[1] = false;
        this.keyStates[2] = false;
        redraw = true;
        state = 7;
        for (int i = 0; i < menuLabels.length; i++) {
          // one space per missing digit, plus one for single-digit row numbers
          String padding = "";
          // The cases fall through, so a score of d digits collects 7-d spaces, plus one more on
          // rows 1 to 9 to match the two-digit row numbers. A 3-digit score on row 1 gets 4+1=5
          // spaces; scores of 8 or more digits get none.
          switch (String.valueOf(SaveData.read(SaveData.scoreKey + i)).length()) {
            case 1:
              padding += " ";
            case 2:
              padding += " ";
            case 3:
              padding += " ";
            case 4:
              padding += " ";
            case 5:
              padding += " ";
            case 6:
              padding += " ";
            case 7:
              if (i < 9) {
                padding += " ";
              }
              break;
            default:
              break;
          }
          // The label is Assets.labels[24], the 1-based row number in parentheses, the padding,
          // then the score read from consecutive keys starting at SaveData.scoreKey.
          menuLabels[i] = Assets.labels[24] + "(" + (i + 1) + "):" + padding
                          + SaveData.read(SaveData.scoreKey + i);
        }
        return;
      case 7:
        return;
      case 8:
        state = 3;
        return;
      case 9:
        this.keyStates[0] = true;
        this.keyStates[1] = false;
        this.keyStates[2] = false;
        redraw = true;
        state = 10;
        this.menuIndex = 0;

        // The vibration option is set from save data only when the stored value is 1; otherwise
        // options[1] keeps its current value.
        if (SaveData.read(SaveData.soundKey) == 1) {
          options[1] = 32;
          return;
        }
        break;
      case 10:
        // Same wrapping as wrapIndex, but moving menuIndex over the two option rows.
        if (scrollDir == 1) {
          this.menuIndex = (byte) (this.menuIndex + 1);
          if (this.menuIndex == options.length) {
            this.menuIndex = 0;
          }

          scrollDir = 0;
        }
        else if (scrollDir == -1)
        {
          this.menuIndex = (byte) (this.menuIndex - 1);
          if (this.menuIndex == -1) {
            this.menuIndex = (byte) (options.length - 1);
          }

          scrollDir = 0;
        }

        animTick += 6;
        if (animTick == 150) {
          animTick = 0;
          return;
        }
        break;
      case 11:
        state = 3;
        return;
      case 12:
        this.keyStates[0] = true;
        this.keyStates[1] = false;
        this.keyStates[2] = false;
        redraw = true;
        // Help always opens on page 0.
        level = 0;
        state = 13;
        helpPageText = getHelpText(level);
        return;
      case 13:
        return;
      case 14:
        state = 3;
        return;
      case 15:
        this.keyStates[0] = true;
        this.keyStates[1] = false;
        this.keyStates[2] = false;
        redraw = true;
        menuItems = getAboutText();
        state = 16;
        return;
      case 16:
        return;
      case 17:
        state = 3;
        return;
      case 18:
        redraw = true;
        state = 19;
        return;
      case 19:
        // The save runs over ten ticks: settings are written when counter reaches 3, and the
        // screen moves on to 20, then the main menu, at 10.
        this.counter++;
        if (this.counter == 3) {
          // Music on restarts the game timer and music off stops it, so the choice takes effect at
          // once as well as being stored.
          if (options[0] == 12) {
            SaveData.write(SaveData.musicKey, 1);
            canvas.gameTimer.start(0);
          }
          else {
            SaveData.write(SaveData.musicKey, 0);
            canvas.gameTimer.stop();
          }
          if (options[1] == 32) {
            SaveData.write(SaveData.soundKey, 1);
          }
          else {
            SaveData.write(SaveData.soundKey, 0);
          }
          SaveData.save();
        }
        if (this.counter == 10) {
          this.counter = 0;
          state = 20;
          return;
        }
        break;
      case 20:
        state = 3;
        return;
      case 21:
        try {
          ((MIDlet) canvas.midlet).notifyDestroyed();
          canvas.midlet.destroyApp(true);
          return;
        }
        catch (MIDletStateChangeException e) {
          e.printStackTrace();
          break;
        }
      case 22:
        redraw = true;
        // Second list screen, reached from the first main-menu item.
        script = this.scriptAlt;
        this.scriptPos = 0;
        state = 23;
        return;
      case 23:
        this.keyStates[0] = true;
        this.keyStates[1] = false;
        this.keyStates[2] = false;
        scriptPos = GameState.wrapIndex(scriptPos, script.length);
        return;
      case 24:
        state = 3;
        return;
      case 25:
        try {
          storyImage = ImageLoader.load("/img/storylist");
        }
        catch (Exception ex1) {
          ex1.printStackTrace();
        }
        redraw = true;
        mapIndex = 0;
        mapScroll = 0;

        // Preview of map 1. Slot-grid maps are numbered mapIndex+1, while the map grid uses
        // mapIndex+11.
        this.sceneLayer = new MapLayer("/img/mapl", null, "/map/map" + (mapIndex + 1), 8, 8, 0, 0, true, 0);
        this.sceneLayer.scrollTo(0, 0);

        state = 26;
        return;
      case 26:
        return;
      case 27:
        MainCanvas.sendMode = 2;
        return;
      case 28:
        try {
          storyImage = ImageLoader.load("/img/font1");
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        redraw = true;
        mapIndex = 0;
        mapScroll = 0;

        // The map grid previews maps from 11 onward, so mapIndex 0 loads /map/map11.
        this.sceneLayer = new MapLayer("/img/mapl", null, "/map/map" + (mapIndex + 11), 8, 8, 0, 0, true, 0);
        this.sceneLayer.scrollTo(0, 0);

        state = 29;
        return;
      case 29:
        return;
      case 30:
        MainCanvas.sendMode = 2;
        return;
      case 94:
        return;
      default:
        break;
    }
  }

  /**
   * Turns the flags from onKey into actions, then clears every flag and re-enables input. Fire
   * wins over the soft key in the same tick. Up and down move selections through onLeft and
   * onRight. Left and right flip the option under the cursor, and only the left path repaints at
   * once.
   */
  private void applyInput() {
    if (firePressed) {
      onFirePressed();
    } else if (this.softKeyPressed) {
      onBack();
    }
    if (upPressed) {
      onLeft();
    }
    if (downPressed) {
      onRight();
    }
    if (leftPressed) {
      toggleOptionAndRepaint();
    }
    if (rightPressed) {
      toggleOption();
    }
    rightPressed = false;
    leftPressed = false;
    downPressed = false;
    upPressed = false;
    this.softKeyPressed = false;
    firePressed = false;
    inputEnabled = true;
  }

  /**
   * Records a key into the flags and disables input until the next applyInput. Directions and fire
   * match by game action or by keys 4, 6, 2, 8 and 5. The two soft keys match by absolute key code
   * against MainCanvas.cellHeight and cellWidth. Whether each acts as fire or back depends on
   * MainCanvas.initialState, and the active layout swaps them.
   */
  public final void onKey(int keyCode) {
    if (!inputEnabled) {
      return;
    }
    if (((FullCanvas) this.canvas).getGameAction(keyCode) == Canvas.LEFT
        || keyCode == Canvas.KEY_NUM4) {
      leftPressed = true;
      inputEnabled = false;
    }
    if (((FullCanvas) this.canvas).getGameAction(keyCode) == Canvas.RIGHT
        || keyCode == Canvas.KEY_NUM6) {
      rightPressed = true;
      inputEnabled = false;
    }
    if (((FullCanvas) this.canvas).getGameAction(keyCode) == Canvas.UP
        || keyCode == Canvas.KEY_NUM2) {
      upPressed = true;
      inputEnabled = false;
    }
    if (((FullCanvas) this.canvas).getGameAction(keyCode) == Canvas.DOWN
        || keyCode == Canvas.KEY_NUM8) {
      downPressed = true;
      inputEnabled = false;
    }
    if (((FullCanvas) this.canvas).getGameAction(keyCode) == Canvas.FIRE
        || keyCode == Canvas.KEY_NUM5) {
      firePressed = true;
      inputEnabled = false;
    }

    if (Math.abs(keyCode) == MainCanvas.cellHeight) {
      if (MainCanvas.initialState == MainCanvas.stateIdle) {
        this.softKeyPressed = true;
      }
      if (MainCanvas.initialState == MainCanvas.stateDone) {
        this.softKeyPressed = true;
      }
      if (MainCanvas.initialState == MainCanvas.stateActive) {
        firePressed = true;
      }
      inputEnabled = false;
    }
    if (Math.abs(keyCode) == MainCanvas.cellWidth) {
      if (MainCanvas.initialState == MainCanvas.stateIdle) {
        // In the idle layout on the register screen (99), this key sends message 14 from a
        // background thread instead, switching to the sending screen (98) first. It does this only
        // while the value under SaveData.unlockKey is below 2.
        if (state == 99) {
          if (SaveData.read(SaveData.unlockKey) < 2) {
            GameState.state = 98;
            try {
              new Thread() {
                public final void run() {
                  super.run();
                  messenger.send((byte) 14);
                }
              }.start();
            }
            catch (RuntimeException e) {
              e.printStackTrace();
            }
          }
        }
        else {
          firePressed = true;
        }
      }
      if (MainCanvas.initialState == MainCanvas.stateDone) {
        firePressed = true;
      }
      if (MainCanvas.initialState == MainCanvas.stateActive) {
        this.softKeyPressed = true;
      }
      inputEnabled = false;
    }
  }

  /**
   * Confirms the selection on the current screen. Cases that compute nextState fall through to the
   * single assignment at the end; cases that return either set state themselves or ignore fire.
   */
  private void onFirePressed() {
    byte nextState;
    switch (state) {
      case 1:
        return;
      case 4:
        switch (script[this.scriptPos]) {
          // First main-menu item. When save slot 17 holds 1, it goes to the second list (22) if
          // registerKey is 1, and otherwise to the register prompt (100) with message 2. In all
          // other cases it goes to the trial screen (101), whose fire also leads to 22.
          case 0:
            if (SaveData.read(SaveData.registerKey) != 1
                && SaveData.read(17) == 1) {
              MainCanvas.messageIndex = 2;
              nextState = 100;
            }
            else {
              nextState = SaveData.read(17) == 1 ? (byte) 22 : (byte) 101;
            }
            state = nextState;
            System.out.println(" regist = " + SaveData.read(SaveData.registerKey));
            return;
          case 1:
            nextState = 6;
            break;
          case 2:
            nextState = 9;
            break;
          case 3:
            nextState = 12;
            break;
          case 4:
            state = 15;
            return;
          case 5:
            nextState = 5;
            break;
          default:
            return;
        }
        break;
      case 7:
        return;
      case 10:
        nextState = 18;
        break;
      case 13:
        // Turns to the next help page, wrapping from 7 back to 0, and sets redraw so the
        // background is reloaded under the new text.
        level += 1;
        if (level == maxLevel) {
          level = 0;
        }
        helpPageText = getHelpText(level);
        redraw = true;
        return;
      case 16:
        return;
      case 23:
        switch (script[this.scriptPos]) {
          case 34:
            nextState = 25;
            break;
          case 35:
            state = 28;
            return;
          default:
            return;
        }
        break;
      case 26:
        // Hands the chosen map to MainCanvas as a 1-based number (mapIndex 0 gives map 1); state
        // 27 then sets sendMode 2.
        MainCanvas.selectedMap = (byte) (mapIndex + 1);
        nextState = 27;
        break;
      case 29:
        // On this grid mapIndex 0 selects map 11.
        MainCanvas.selectedMap = (byte) (mapIndex + 11);
        nextState = 30;
        break;
      case 94:
        // Music on is stored straight away, before the main menu starts.
        options[0] = 12;
        SaveData.write(SaveData.musicKey, 1);
        nextState = 3;
        break;
      case 95:
        nextState = 21;
        break;
      case 100:
        nextState = 99;
        break;
      case 101:
        nextState = 22;
        break;
      default:
        return;
    }
    state = nextState;
  }

  /**
   * Moves the cursor up. List screens set scrollDir for the next update to apply. The two grids
   * step mapIndex back, scroll the window when the cursor passes its top row, clamp at 0 and
   * rebuild the preview MapLayer.
   */
  private void onLeft() {
    switch (state) {
      case 4:
      case 23:
        scrollUp();
        return;
      case 10:
        scrollUp();
        return;
      case 26:
        this.mapIndex--;
        if (mapIndex >= 0) {
          // Example: with mapScroll 2, moving mapIndex from 2 to 1 makes mapScroll 1, so the
          // cursor stays in view.
          if (this.mapIndex == (this.mapScroll - 1)) {
            this.mapScroll--;
          }
        }
        else {
          this.mapIndex = 0;
        }
        redraw = true;

        this.sceneLayer = new MapLayer("/img/mapl", null, "/map/map" + (mapIndex + 1), 8, 8, 0, 0, true, 0);
        this.sceneLayer.scrollTo(0, 0);
        break;
      case 29:
        this.mapIndex--;
        if (mapIndex >= 0) {
          if (this.mapIndex == (this.mapScroll - 1))
            this.mapScroll--;
        }
        else {
          this.mapIndex = 0;
        }

        this.sceneLayer = new MapLayer("/img/mapl", null, "/map/map" + (mapIndex + 11), 8, 8, 0, 0, true, 0);
        this.sceneLayer.scrollTo(0, 0);
        return;
      default:
    }
  }

  /**
   * Moves the cursor down. On the slot grid the cursor advances only while mapIndex is below the
   * saved value under SaveData.levelKey, so entries past it cannot be picked; it is also clamped
   * to 9. The map grid advances without that check up to 11.
   */
  private void onRight() {
    switch (state) {
      case 4:
      case 23:
        scrollDown();
        return;
      case 10:
        scrollDown();
        return;
      case 26:
        if (mapIndex < SaveData.read(SaveData.levelKey)) {
          this.mapIndex++;
          if (mapIndex <= 9) {
            if (this.mapIndex == (this.mapScroll + 10)) {
              this.mapScroll++;
            }
          }
          else {
            this.mapIndex = 9;
          }
          redraw = true;

          this.sceneLayer = new MapLayer("/img/mapl", null, "/map/map" + (mapIndex + 1), 8, 8, 0, 0, true, 0);
          this.sceneLayer.scrollTo(0, 0);
        }
        break;
      case 29:
        this.mapIndex++;
        if (mapIndex <= 11) {
          if (this.mapIndex == (this.mapScroll + 12))
            this.mapScroll++;
        }
        else {
          this.mapIndex = 11;
        }

        this.sceneLayer = new MapLayer("/img/mapl", null, "/map/map" + (mapIndex + 11), 8, 8, 0, 0, true, 0);
        this.sceneLayer.scrollTo(0, 0);
        return;
      default:
    }
  }

  /**
   * Flips the option under the cursor between its two codes: row 0 is music 12/13 and row 1 is
   * vibration 32/33. Changes stay in options until the save screen writes them.
   */
  private void toggleOption() {
    switch (state) {
      case 4:
        return;
      case 10:
        if (menuIndex == 0) {
          if (options[0] == 12)
            options[0] = 13;
          else {
            options[0] = 12;
          }
        }
        if (menuIndex == 1) {
          if (options[1] == 32)
            options[1] = 33;
          else
            options[1] = 32;
        }
        break;
      default:
    }
  }

  /**
   * Same flip as toggleOption, followed by a repaint, which is requested on every screen.
   */
  private void toggleOptionAndRepaint() {
    switch (state) {
      case 10:
        if (menuIndex == 0) {
          if (options[0] == 12)
            options[0] = 13;
          else {
            options[0] = 12;
          }
        }
        if (menuIndex == 1) {
          if (options[1] == 32)
            options[1] = 33;
          else {
            options[1] = 32;
          }
        }
        break;
      default:
        break;
    }

    ((Canvas) this.canvas).repaint();
  }

  /**
   * Handles the back soft key. Each display screen goes to its exit code, which update turns into
   * 3, and the map and slot grids go back to the second list (22). The main menu opens exit
   * confirmation (95), and 95 returns to 4. On the music prompt, back means music off.
   */
  private void onBack() {
    switch (state) {
      case 4:
        state = 95;
        break;
      case 7:
        redraw = true;
        state = 8;
        break;
      case 10:
        redraw = true;
        state = 11;
        break;
      case 13:
        redraw = true;
        state = 14;
        break;
      case 16:
        redraw = true;
        state = 17;
        break;
      case 23:
        redraw = true;
        state = 24;
        break;
      case 26:
        redraw = true;
        state = 22;
      case 29:
        redraw = true;
        state = 22;
        break;
      case 94:
        options[0] = 13;
        SaveData.write(SaveData.musicKey, 0);
        state = 3;
        break;
      case 95:
        state = 4;
        break;
      case 99:
        state = 100;
        break;
      case 100:
        state = 3;
        break;
      default:
        break;
    }

    ((Canvas) this.canvas).repaint();
  }

  /**
   * Draws the loaded background centred, then a second image top-centred at x 160, loading it on
   * first use. loadBackground clears it, so it is fetched again after a background change.
   */
  private void paintBackground(Graphics g) {
    g.drawImage(background, MainCanvas.screenWidth / 2,
                MainCanvas.screenHeight / 2,
                Graphics.HCENTER | Graphics.VCENTER);
    if (defaultBackground == null) {
      defaultBackground = ImageLoader.load("/img/background0");
    }
    g.drawImage(defaultBackground, 160, 0, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Reloads only when backgroundId differs from the requested id, freeing both images first.
   * Either id loads /img/background1, and the id is recorded only after a load succeeds. The loop
   * ends only once a load succeeds. The screen is then cleared to black and the background drawn
   * centred.
   */
  private void loadBackground(Graphics g, int backgroundImg) {
    System.gc();
    if (backgroundId != backgroundImg) {
      background = null;
      defaultBackground = null;
      // retry until the image fits in memory
      while (background == null) {
        try {
          background = ImageLoader.load("/img/background1");
          backgroundId = (byte) backgroundImg;
        }
        catch (Exception e) {
          System.gc();
          e.printStackTrace();
        }
      }
    }
    g.setColor(0);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    g.drawImage(background, MainCanvas.screenWidth / 2,
                MainCanvas.screenHeight / 2,
                Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Draws a 36x18 gradient button 8 pixels above the bottom-left corner, holding label icon
   * keyIndex. The clip is left set to the button, so later drawing must reset it.
   */
  public static void paintSoftKeyLeft(Graphics g, int keyIndex)
  {
    g.setClip(0, MainCanvas.screenHeight - 18 - 8, 36, 18);
    TowerDefenseScreen.drawGradientRect(g, 0, MainCanvas.screenHeight - 18 - 8, 36, 18, 13582, 25862);
    g.setColor(65280);
    g.drawRect(-1, MainCanvas.screenHeight - 18 - 8, 36, 18);

    Assets.drawIcon(g, 4, MainCanvas.screenHeight - Assets.fontHeight - 1 - 8, (byte) keyIndex);
  }

  /**
   * Same button as paintSoftKeyLeft, showing a text string instead of a label icon.
   */
  private static void paintSoftKeyLeftText(Graphics g, String text) {
    g.setClip(0, MainCanvas.screenHeight - 18 - 8, 36, 18);
    TowerDefenseScreen.drawGradientRect(g, 0, MainCanvas.screenHeight - 18 - 8, 36, 18, 13582, 25862);
    g.setColor(65280);
    g.drawRect(-1, MainCanvas.screenHeight - 18 - 8, 36, 18);

    Assets.drawText(g, 4, MainCanvas.screenHeight - Assets.fontHeight - 1 - 8, text);
  }

  /**
   * Mirror of paintSoftKeyLeft at the bottom-right corner; the clip is likewise left on the
   * button.
   */
  public static void paintSoftKeyRight(Graphics g, int keyIndex)
  {
    g.setClip(MainCanvas.screenWidth - 36, MainCanvas.screenHeight - 18 - 8, 36, 18);
    TowerDefenseScreen.drawGradientRect(g, MainCanvas.screenWidth - 36, MainCanvas.screenHeight - 18 - 8, 36, 18, 13582, 25862);
    g.setColor(65280);
    g.drawRect(MainCanvas.screenWidth - 36, MainCanvas.screenHeight - 18 - 8, 36, 18);

    Assets.drawIcon(g, MainCanvas.screenWidth - 36 + 4, MainCanvas.screenHeight - Assets.fontHeight - 1 - 8, (byte) keyIndex);
  }

  /**
   * Text version of the right button; afterwards it resets the clip to a fixed 320x240 area.
   */
  private static void paintSoftKeyRightText(Graphics g, String text)
  {
    g.setClip(MainCanvas.screenWidth - 36, MainCanvas.screenHeight - 18 - 8, 36, 18);
    TowerDefenseScreen.drawGradientRect(g, MainCanvas.screenWidth - 36, MainCanvas.screenHeight - 18 - 8, 36, 18, 13582, 25862);
    g.setColor(65280);
    g.drawRect(MainCanvas.screenWidth - 36, MainCanvas.screenHeight - 18 - 8, 36, 18);

    Assets.drawText(g, MainCanvas.screenWidth - 36 + 4, MainCanvas.screenHeight - Assets.fontHeight - 1 - 8, text);
    g.setClip(0, 0, 320, 240);
  }

  /**
   * Builds the about page by wrapping one '^'-separated string to 176 pixels with
   * BattleScreen.wrapText. It returns the first row of the result, which matches the single input
   * string.
   */
  public static String[] getAboutText()
  {
	  String[] raw = new String[1];
	  raw[0] = "-关于-^菌临天下 v1.0^运营公司:^星河软件^客服电话：^000-00000000^";
	  String[][] rate = BattleScreen.wrapText(raw, BattleScreen.font, 176);
	  String[] words = rate[0];
	  return words;
  }

  /**
   * Returns the wrapped text of help pages 0 to 7 (introduction, rules, tower and germ
   * descriptions, then controls), wrapped the same way as getAboutText. For a page outside 0..7,
   * raw[0] stays null when it is passed to wrapText.
   */
  public static String[] getHelpText(int page)
  {
    String[] raw = new String[1];

    switch (page) {
      case 0:
        raw[0] = "游戏介绍:^本游戏是一款休闲类游戏.^讲述人体在和细菌战斗的故事.^玩家通过建造白血球等防御细胞,消灭细菌.^当一定的细菌通过防御区,进入人体内,人就生病了.^";
        break;
      case 1:
        raw[0] = "游戏规则:^玩家通过建造各类防御塔消灭细菌.^每逃脱一个细菌扣除生命值1点.^每杀一个细菌获得相应奖励.^生命值为0时游戏结束.^消灭掉BOSS后进入下一关.^炮塔攻击相同颜色的怪物攻击翻倍^";
        break;
      case 2:
        raw[0] = "防御塔说明:^巨噬体:基本防御塔,无特殊效果.攻击速度快,攻击力低.在高等级能增加周围炮台攻击力^维生素:基本防御塔,无特殊效果.攻击速度中,攻击力高.在高等级能增加周围炮台特殊效果^";
        break;
      case 3:
        raw[0] = "防御塔说明:^红血球:特殊防御塔,带持续伤害效果.攻击速度中,攻击力中.在高等级能增加周围炮台射程^白血球:特殊防御塔,有几率震晕敌人.攻击速度慢,攻击力低.^抗生素:特殊防御塔,带减速效果.攻击速度慢.攻击力低.^在高等级能增加周围炮台射速^";
        break;
      case 4:
        raw[0] = "细菌说明:^肺部病菌:主要引起肺部疾病.移动速度一般.生命力较弱.^胃部病菌:主要引起胃部疾病.移动速度一般.生命力一般.^肠道病菌:主要引起肠道疾病.移动速度一般.生命力一般.^";
        break;
      case 5:
        raw[0] = "细菌说明:^皮肤病病菌:主要引起皮肤疾病.移动速度快.生命力一般.^癌症病菌:主要引起癌症.移动速度慢.生命力较强.^禽流感病菌:主要引起禽流感.移动速度快.生命力一般.^非典病菌:主要引起非典.移动速度快.生命力顽强.^";
        break;
      case 6:
        // The direction-key text is the same for every layout.
        if (MainCanvas.initialState == MainCanvas.stateIdle)
          raw[0] = "操作说明:^方向键左:光标向左移动.^方向键右:光标向右移动.^方向键上:光标向上移动.^方向键下:光标向下移动.^";
        if (MainCanvas.initialState == MainCanvas.stateActive)
          raw[0] = "操作说明:^方向键左:光标向左移动.^方向键右:光标向右移动.^方向键上:光标向上移动.^方向键下:光标向下移动.^";
        if (MainCanvas.initialState == MainCanvas.stateDone) {
          raw[0] = "操作说明:^方向键左:光标向左移动.^方向键右:光标向右移动.^方向键上:光标向上移动.^方向键下:光标向下移动.^";
        }
        break;
      case 7:
        // The soft-key descriptions follow the layout that onKey uses for each value of
        // MainCanvas.initialState.
        if (MainCanvas.initialState == MainCanvas.stateIdle)
          raw[0] = "操作说明:^OK键:打开建造菜单.^建造菜单中确定.^右软键:返回.^左软键:打开游戏菜单^游戏菜单中确定.^";
        if (MainCanvas.initialState == MainCanvas.stateActive)
          raw[0] = "操作说明:^OK键:打开建造菜单.^建造菜单中确定.^右软键:游戏菜单中确定.^左软键:打开游戏菜单.返回.^";
        if (MainCanvas.initialState == MainCanvas.stateDone) {
          raw[0] = "操作说明:^OK键:打开建造菜单.^建造菜单中确定.^右软键:返回.打开游戏菜单.^左软键:游戏菜单中确定.^";
        }
        break;
      default:
    }

    String[][] rate = BattleScreen.wrapText(raw, BattleScreen.font, 176);
    String[] words = rate[0];
    return words;
  }

}
