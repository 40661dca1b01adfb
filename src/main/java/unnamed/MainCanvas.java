/*
 * Runs the game's frame loop and routes it through a scene state machine held in the static
 * sendMode. updateScene advances or rebuilds the current screen (a GameState menu, a
 * TowerDefenseScreen world or a BattleScreen), and renderFrame draws it into a 320x240 back buffer
 * that paint copies out. The run thread calls updateScene then repaint each tick and sleeps out
 * the rest of frameDelay; showNotify and hideNotify resume and pause it. Key events go to
 * whichever screen the current sendMode owns. Static helpers draw the SMS purchase prompts and
 * their sending, success and failure screens, whose timers apply rewards or change GameState and
 * TowerDefenseScreen states.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import brideren.com.GameMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Shared dimensions read by the clip in paint and by the prompt layouts; renderFrame switches
   * them to 176x208 while the world draws and back to 320x240 afterward.
   */
  public static int screenWidth = 320;
  public static int screenHeight = 240;
  public boolean active;
  /**
   * Global tick count, kept non-negative by resetting it to 0 when the short wraps.
   */
  public static short frameCounter = (short) 0;
  public static byte cellWidth;
  public static byte cellHeight;
  public static byte initialState = 0;
  public static int selectedOption = -1;
  public static int hoveredOption = -1;
  public static int pressedOption = -1;
  public static int scrollX = 0;

  public static int scrollY = 0;

  public static byte sceneId = 0;
  public static byte level = 0;

  /**
   * Row of messageTable shown by drawMessage; 0 and 1 select the money and upgrade offers handled
   * in drawSendSuccess, and any other value selects the activation path that counts purchases.
   */
  public static int messageIndex = 0;

  /**
   * Target frame length in milliseconds; run sleeps only for what is left of it after each update.
   */
  public static short frameDelay = 30;

  public short sleepTime = 30;
  public GameMidlet midlet;
  public Thread thread;
  public boolean running = false;

  public Font font = Font.getFont(0, 0, 8);
  public Image mapImage;

  public TowerDefenseScreen gameWorld;
  public BattleScreen battleScreen;

  /**
   * Off-screen 320x240 image that every frame is drawn into before paint copies it out; it is
   * sized in the constructor after initDefaults sets the dimensions.
   */
  private static Image backBuffer;
  public GameState screen1;
  /**
   * Prompt lines indexed by messageIndex and drawn one per row by drawMessage; the rows hold
   * seven, seven and six lines.
   */
  public static String[][] messageTable = { { "快速获得4999点资金,", "建立更强更多的抗菌", "素?只需发送1条短信,", "秘籍(2元/条,不含通", "信费),即可获得,是否", "发送?", "客服:010-00000000" }, { "细菌太强无法消灭?", "获得快速升级,将各", "类抗菌素升至5级,只", "需发送1条短信秘籍,", "(2元/条,不含通信费),", "即可获得,是否发送?", "客服:010-00000000" }, { "本号码终身永久享受", "游戏乐趣需开启本游", "戏正版,只需发送2条", "短信秘籍,共计4元。", "(2元/条,不含通信费)", "客服:010-00000000" } } ;

  public static int messageTimer = 0;
  /**
   * Scene state for updateScene, renderFrame and key routing: 1 is the GameState menu, 4 and 10
   * the world alone, 7 battle with the world, 13 battle alone, and the others short transitions
   * that build or drop screens.
   */
  public static byte sendMode = 0;

  public static byte stateIdle = 0;

  public static byte stateActive = 1;

  public static byte stateDone = 2;

  /**
   * Frame count for the teardown states 5, 8 and 11; it is zeroed when states 3, 6, 9 and 12 build
   * a screen.
   */
  public byte stepCounter = 0;

  public GameTimer gameTimer;

  private static void initDefaults() {
    screenHeight = 240;
    screenWidth = 320;
    cellWidth = 6;
    cellHeight = 7;
    initialState = stateIdle;
  }

  public MainCanvas(GameMidlet midlet) {
    // initDefaults must run first, because the back buffer below is created from the dimensions it
    // sets.
    initDefaults();
    Assets.load();
    this.mapImage = ImageLoader.load("/img/mapd");
    backBuffer = Image.createImage(screenWidth, screenHeight);
    this.midlet = midlet;
    sceneId = 0;
    sendMode = 0;
  }

  /**
   * Draws a 7-pixel-tall green triangle whose columns grow from 1 to 7 pixels moving left, so its
   * tip sits at (x, y) and points right.
   */
  private static void drawArrow(Graphics graphics, int x, int y) {
    graphics.setColor(65280);
    graphics.drawLine(x, y, x, y);
    graphics.drawLine(x - 1, y - 1, x - 1, y + 1);
    graphics.drawLine(x - 2, y - 2, x - 2, y + 2);
    graphics.drawLine(x - 3, y - 3, x - 3, y + 3);
  }

  public final void drawActivationScreen(Graphics graphics)
  { TowerDefenseScreen.drawGradientRect(graphics, 0, 0, 320, 240, 13582, 25862);

    graphics.setColor(65280);
    graphics.setColor(0);
    // The count purchased so far comes from SaveData and the remaining count is 2 minus it, so 1
    // sent shows 1 left; the text is drawn in black one pixel down and right, then in green,
    // giving a shadow.
    drawWrappedText(new StringBuffer().append("激活本号码共需发2条短信，共计4元。请根据提示始终选择“是”，否则激活可能无法正确完成。现在已经发送").append(SaveData.get(SaveData.buyTimeIndex)).append("条。还需发送 ").append(2 - SaveData.get(SaveData.buyTimeIndex)).append("条短信即可终身永久享受本游戏。").toString(), 11, 51, 300, 120, this.font, graphics);

    graphics.setColor(65280);
    drawWrappedText(new StringBuffer().append("激活本号码共需发2条短信，共计4元。请根据提示始终选择“是”，否则激活可能无法正确完成。现在已经发送").append(SaveData.get(SaveData.buyTimeIndex)).append("条。还需发送 ").append(2 - SaveData.get(SaveData.buyTimeIndex)).append("条短信即可终身永久享受本游戏。").toString(), 10, 50, 300, 120, this.font, graphics);

    graphics.setColor(65280);
    graphics.drawString("确认", 2, screenHeight - 8, 36);
    graphics.drawString("返回", screenWidth - 2, screenHeight - 8, 40);
  }

  public final void drawUnregisteredScreen(Graphics graphics)
  { TowerDefenseScreen.drawGradientRect(graphics, 0, 0, 240, 320, 13582, 25862);

    graphics.setColor(65280);
    graphics.setColor(0);
    drawWrappedText("您是未注册用户，拥有2分钟的试玩时间。如果想终身永久享受，需注册激活本游戏。", 11, 51, 220, 160, this.font, graphics);

    graphics.setColor(65280);
    drawWrappedText("您是未注册用户，拥有2分钟的试玩时间。如果想终身永久享受，需注册激活本游戏。", 10, 50, 220, 160, this.font, graphics);

    graphics.setColor(65280);
    graphics.drawString("确认", 2, screenHeight - 8, 36);
  }

  public static void drawSendingScreen(Graphics graphics)
  { if (sendMode == 1)
    { TowerDefenseScreen.drawGradientRect(graphics, 0, 0, screenWidth, screenHeight, 13582, 25862);

      graphics.setColor(65280);
      graphics.drawString("正在发送...", 160, 70, 17); } else {
      TowerDefenseScreen.drawGradientRect(graphics, 0, 0, 176, 208, 13582, 25862);

      graphics.setColor(65280);
      graphics.drawRect(0, 0, 176, 208);
      graphics.drawString("正在发送...", 88, 104, 17);
    }
  }

  public final void drawSendSuccess(Graphics graphics)
  { if (sendMode == 1)
    { TowerDefenseScreen.drawGradientRect(graphics, 0, 0, screenWidth, screenHeight, 13582, 25862);

      graphics.setColor(65280);
      graphics.drawString("发送成功", screenWidth / 2, screenHeight / 2 - 50, 17); } else {
      TowerDefenseScreen.drawGradientRect(graphics, 0, 0, 176, 208, 13582, 25862);

      graphics.setColor(65280);
      graphics.drawRect(0, 0, 176, 208);
      graphics.drawString("发送成功", 88, 104, 17);
    }

    messageTimer += 1;
    if (messageTimer > 15)
    { if (messageIndex == 0) {
        gameWorld.money += 4999;
        if (gameWorld.money > 9999) {
          gameWorld.money = 9999;
        }
        TowerDefenseScreen.gameState = 14;
      }
      else if (messageIndex == 1) {
        gameWorld.tickCannons();
        TowerDefenseScreen.gameState = 14;

      }
      else if (SaveData.get(SaveData.buyTimeIndex) < 2) {
        SaveData.set(SaveData.buyTimeIndex, SaveData.get(SaveData.buyTimeIndex) + 1);
        SaveData.save();
        if (SaveData.get(SaveData.buyTimeIndex) < 2)
          GameState.state = 99;
        else {
          SaveData.set(SaveData.registeredIndex, 1);
          SaveData.save();
          System.out.println(new StringBuffer().append("buy time =").append(SaveData.get(SaveData.buyTimeIndex)).toString());

          System.out.println(new StringBuffer().append("regist =").append(SaveData.get(SaveData.registeredIndex)).toString());

          GameState.state = 22;
        }
      }

      messageTimer = 0;
    }
  }

  public static void drawSendFailed(Graphics graphics)
  { if (sendMode == 1)
    { TowerDefenseScreen.drawGradientRect(graphics, 0, 0, 320, 240, 13582, 25862);

      graphics.setColor(65280);
      graphics.drawString("发送失败", screenWidth / 2, screenWidth / 2 - 50, 17); } else {
      TowerDefenseScreen.drawGradientRect(graphics, 0, 0, 176, 208, 13582, 25862);

      graphics.setColor(65280);
      graphics.drawRect(0, 0, 176, 208);
      graphics.drawString("发送失败", 88, 104, 17);
    }

    messageTimer += 1;
    // Same 16-frame delay as the success screen, after which both offers return the world to state
    // 99 and activation sends the menu to state 100.
    if (messageTimer > 15)
    { if (messageIndex == 0) {
        TowerDefenseScreen.gameState = 99;
      }
      else if (messageIndex == 1) {
        TowerDefenseScreen.gameState = 99;
      }
      else {
        GameState.state = 100;
      }

      messageTimer = 0;
    }
  }

  public static void drawMessage(Graphics graphics) {
    if (sendMode == 1)
    { TowerDefenseScreen.drawGradientRect(graphics, 0, 0, 320, 240, 13582, 25862);

      graphics.setColor(65280);
      graphics.translate(72, 18);

      // Lines start at scrollX + 88 and are centred vertically at 20 pixels per line, so seven
      // lines on 240 start at (240 - 140) / 2 = 50; a black pass, then a green pass one pixel up
      // and left, makes the shadow.
      GameState.drawTextLines(graphics, messageTable[messageIndex], 0, messageTable[messageIndex].length, scrollX + 88, (screenHeight - messageTable[messageIndex].length * 20) / 2, 0);

      GameState.drawTextLines(graphics, messageTable[messageIndex], 0, messageTable[messageIndex].length, scrollX + 88 - 1, (screenHeight - messageTable[messageIndex].length * 20) / 2 - 1, 65280);

      graphics.translate(-72, -18);
    } else {
      TowerDefenseScreen.drawGradientRect(graphics, 0, 0, 176, 208, 13582, 25862);

      graphics.setColor(65280);
      graphics.drawRect(0, 0, 176, 208);

      GameState.drawTextLines(graphics, messageTable[messageIndex], 0, messageTable[messageIndex].length, scrollX + 88, (screenHeight - messageTable[messageIndex].length * 20) / 2, 0);

      GameState.drawTextLines(graphics, messageTable[messageIndex], 0, messageTable[messageIndex].length, scrollX + 88 - 1, (screenHeight - messageTable[messageIndex].length * 20) / 2 - 1, 65280);
    }

    graphics.setColor(65280);
    graphics.drawString("确认", 2, screenHeight - 8, 36);
    graphics.drawString("返回", screenWidth - 2, screenHeight - 8, 40);
  }

  public final void drawEmergencyRoom(Graphics graphics)
  { TowerDefenseScreen.drawGradientRect(graphics, 0, 0, 176, 208, 13582, 25862);

    graphics.setColor(65280);
    graphics.drawRect(0, 0, 176, 208);
    graphics.drawString("急救室", 88, 10, 17);

    graphics.drawString("获得资金", 88, 84, 17);

    graphics.drawString("升级抗体", 88, 114, 17);

    // Options sit 30 pixels apart at 84 and 114, so each step of selectedIndex moves the arrow
    // down by 30.
    drawArrow(graphics, 38, 104 + this.font.getHeight() / 2 - 20 + this.selectedIndex * 30);

    graphics.setColor(65280);
    graphics.drawString("确认", 2, screenHeight, 36);
    graphics.drawString("返回", screenWidth - 2, screenHeight, 40);
  }

  public byte selectedIndex = 0;

  // Draws text character by character, wrapping at the box width and stopping below the box height.
  private static void drawWrappedText(String text, int x, int y, int width, int height, Font font, Graphics graphics) {
    int cursorX = x;
    int line = 0;
    int charWidth = 0;
    int lineHeight = font.getHeight();
    int right = x + width;
    int bottom = y + height;
    char[] chars = text.toCharArray();
    // Returns without drawing when the box is narrower than the first character or shorter than
    // one line.
    if ((text == "") || (width < font.charWidth(chars[0])) || (height < lineHeight))
    {
      return;
    }for (int i = 0; i < text.length(); i++)
      if (right - cursorX < charWidth) { line++; cursorX = x; i--; } else
      {
        if ((line - 1) * lineHeight + y >= bottom)
        {
          return;
        }
        graphics.drawChar(chars[i], cursorX, y + line * lineHeight, 0);
        charWidth = font.charWidth(chars[i]);
        cursorX += charWidth;
      }
  }

  private void resumeLoop()
  { this.running = true;
    // The thread and GameTimer are created only on the first show; later shows just resume the
    // timer, and pauseLoop relies on that timer existing.
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.gameTimer = new GameTimer();
      this.thread.start();
    }
    this.gameTimer.resume();
    // Returning to a state that shows the world reopens its build menu.
    if ((sendMode == 4) || (sendMode == 10) || (sendMode == 7))
      gameWorld.openBuildMenu();
  }

  private void pauseLoop()
  { this.running = false;
    this.gameTimer.pause();
  }

  private void renderFrame(Graphics graphics) {
    graphics.setFont(this.font);
    switch (sendMode) {
    case 1:
      screenHeight = 240;
      screenWidth = 320;
      this.screen1.paint(graphics);
      break;
    case 4:
      // The offset 144, 32 equals 320 - 176 and 240 - 208, so the world's view ends at the
      // buffer's right and bottom edges; the shared dimensions report 176x208 only while it
      // renders.
      screenHeight = 208;
      screenWidth = 176;
      // the 176x208 game view is centred on the 320x240 buffer
      graphics.translate(144, 32);
      gameWorld.render(graphics);
      graphics.translate(-144, -32);
      screenHeight = 240;
      screenWidth = 320;
      break;
    case 7:
      battleScreen.render(graphics);
      // During battle the world is drawn over the battle screen only when its needsRedraw flag is
      // set.
      if (gameWorld.needsRedraw) {
        screenHeight = 208;
        screenWidth = 176;
        graphics.translate(144, 32);
        gameWorld.render(graphics);
        graphics.translate(-144, -32);
      }
      screenHeight = 240;
      screenWidth = 320;
      break;
    case 10:
      screenHeight = 208;
      screenWidth = 176;
      graphics.translate(144, 32);
      gameWorld.render(graphics);
      graphics.translate(-144, -32);
      screenHeight = 240;
      screenWidth = 320;
      break;
    case 13:
      battleScreen.render(graphics);
      break;
    }
  }

  public final void paint(Graphics graphics)
  { Graphics bufferGraphics = backBuffer.getGraphics();
    renderFrame(bufferGraphics);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(backBuffer, 0, 0, 20);
  }

  private void updateScene()
  { switch (sendMode) {
    case 0:
      // State 0 builds a GameState for sceneId and moves straight to 1, where that screen is
      // updated each tick.
      this.screen1 = new GameState(this, sceneId);
      sendMode = 1;
      break;
    case 1:
      this.screen1.update();
      break;
    case 2:
      this.screen1 = null;
      // Levels up to 10 go through the battle setup in state 6, higher ones through the world-only
      // setup in state 9.
      sendMode = level <= 10 ? (byte)6 : 9;
      System.gc();
      break;
    case 3:
      this.stepCounter = 0;
      gameWorld = null;
      gameWorld = new TowerDefenseScreen(this, level);
      sendMode = 4;
      break;
    case 4:
      gameWorld.update();
      break;
    case 5:
      this.stepCounter = ((byte)(this.stepCounter + 1));
      if (this.stepCounter == 1) {
        gameWorld = null;
        sendMode = 0;
      }
      break;
    case 6:
      this.stepCounter = 0;

      BattleScreen.level = level;

      gameWorld = null;
      gameWorld = new TowerDefenseScreen(this, level);

      battleScreen = null;
      battleScreen = new BattleScreen(gameWorld, level);
      sendMode = 7;
      break;
    case 7:
      battleScreen.update();
      if (gameWorld.flagB)
      {
        gameWorld.update();
      }
      break;
    case 8:
      this.stepCounter = ((byte)(this.stepCounter + 1));
      if (this.stepCounter == 1) {
        battleScreen = null;
        gameWorld = null;
        // Scene 3 is queued so that state 0 rebuilds the menu with it after the battle.
        sceneId = 3;
        sendMode = 0;
      }
      break;
    case 9:
      this.stepCounter = 0;
      gameWorld = null;
      gameWorld = new TowerDefenseScreen(this, level);
      sendMode = 10;
      break;
    case 10:
      gameWorld.update();

      break;
    case 11:
      this.stepCounter += 1;
      if ( this.stepCounter == 1)
      {
        gameWorld = null;
        sendMode = 0;
      }
      break;
    case 12:
      this.stepCounter = 0;
      battleScreen = null;

      // This battle is built on the existing gameWorld, so state 12 needs a world made earlier.
      battleScreen = new BattleScreen(gameWorld);
      sendMode = 13;
      break;
    case 13:
      battleScreen.update();
      break;
    case 14:
    default:
      break; }
  }

  public final void run() { long startTime = 0L;
    long endTime = 0L;
    while (true) {
      if (this.running) {
        frameCounter = (short)(frameCounter + 1);

        // The short turns negative after 32767; the reset keeps the count running upward from 0.
        if ( frameCounter < 0) {
          frameCounter = 0;
        }
        startTime = System.currentTimeMillis();
        // An exception from one frame is printed and the loop carries on to the next frame.
        try {
          updateScene();
          repaint();
        }
        catch (RuntimeException e) {
          e.printStackTrace();
        }
        endTime = System.currentTimeMillis();
        // With frameDelay 30, a frame taking 12 ms sleeps 18 ms and one taking 40 ms sleeps 0.
        this.sleepTime = frameDelay;

        // sleep only for what is left of the frame time
        if (this.sleepTime > endTime - startTime)
          this.sleepTime = (short)(this.sleepTime - (endTime - startTime));
        else {
          this.sleepTime = 0;
        }
      }

      try
      {
        // While paused the loop does no updates and keeps sleeping for the last computed time.
        Thread.sleep(this.sleepTime);
      }
      catch (Exception ignored)
      {
      }
    }
  }

  public final void keyReleased(int keyCode)
  { if ((sendMode == 4) || ((sendMode == 7) && (gameWorld.gameOver)) || (sendMode == 10))
      gameWorld.onKeyReleased(keyCode);
  }

  public final void keyPressed(int keyCode)
  { if (sendMode == 1) {
     this.screen1.onKey(keyCode);
    }
    if ((sendMode == 4) || ((sendMode == 7) && (gameWorld.gameOver)) || (sendMode == 10)) {
      gameWorld.onKeyPressed(keyCode);
    }
    // In state 7 presses go to the battle screen until the world's gameOver is set, and to the
    // world after that.
    if (((sendMode == 7) && (!gameWorld.gameOver)) || (sendMode == 13))
      battleScreen.onKey(keyCode);
  }

  public final void hideNotify()
  { super.hideNotify();
    pauseLoop();
  }

  public final void showNotify()
  { super.showNotify();
    resumeLoop();
  }
}
