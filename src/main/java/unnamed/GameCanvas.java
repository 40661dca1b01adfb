/*
 * Runs a fixed-rate game loop on its own thread and sends painting, keys and touch to whichever
 * screen the static state selects. Each tick, updateState either builds a GameScreen, GameScreen2
 * or StoryPanel in a setup state and moves on to the state that updates it, or updates the current
 * screen. paint then draws the chosen screen into an off-screen image and copies it to the
 * display. While the 176x208 field is painted at offset (32,56), the static screenWidth and
 * screenHeight are switched to those sizes and then set back to 240x320. The purchase result views
 * also count frames in a shared resultTimer and, when it runs out, set the GameScreen or
 * GameScreen2 state.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import brideren.com.GameMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable
{

    /**
     * Current drawing size; paintByState sets it to 176x208 only while the field is painted and
     * then restores these values.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public boolean active;
    /**
     * Counts running ticks; when the short overflows into the negatives, run resets it to 0, so it
     * stays within 0..32767.
     */
    public static short frameCounter = 0;
    /**
     * Target length of one tick in milliseconds; run sleeps for this time minus the time the tick
     * took.
     */
    public static short frameDelay = 30;
    public short sleepTime;
    public SoundPlayer musicPlayer;
    public GameScreen introScreen;
    public GameScreen2 mainScreen;
    public GameMidlet midlet;
    public StoryPanel subScreen;
    public Thread gameThread;
    public boolean running;
    /**
     * Set to 0 by setup states 3, 6, 9 and 12; teardown states 5, 8 and 11 act only on the tick
     * that raises it to 1.
     */
    public byte stepIndex;
    public static byte leftSoftKey;
    public static byte rightSoftKey;
    public static byte keyMode = 0;
    public static byte keyModeText = 0;
    public static byte keyModeLeft = 1;
    public static byte keyModeRight = 2;
    /**
     * The pointer fields are set only by touch and stay -1 until the first pointer event.
     */
    public static int pointerX = -1;
    public static int pointerY = -1;
    public Font font; 
    public static int pointerKind = -1;
    public Image mapImage;
    public byte menuIndex;
    private static Image backBuffer;
    public static int scrollX;
    public static int scrollY;
    public static byte level;
    /**
     * Drives updateState and paintByState: 0 builds the intro, 1 runs it, 2 leaves it, the pairs
     * 3/4, 6/7, 9/10 and 12/13 are setup and run, 5, 8 and 11 tear down to 0, and 14 idles.
     */
    public static byte state;
    /**
     * Passed to the GameScreen built in state 0; state 8 sets it to 3 before returning to 0.
     */
    public static byte startState;
    private static void initDefaults() {
        screenHeight = 320;
        screenWidth = 240;
        leftSoftKey = 6;
        rightSoftKey = 7;
        keyMode = keyModeText;
   }

 public GameCanvas(GameMidlet midlet)
  {
      new GameInit();
      sleepTime = 30;
      font = Font.getFont(0, 0, 8);
     GameCanvas.initDefaults();
      BitmapText.loadFont();
	  mapImage = ImageLoader.loadImage("/img/mapd");
	  // Created after initDefaults, so the buffer is always 240x320 regardless of later size
	  // swaps.
	  backBuffer = Image.createImage(screenWidth, screenHeight);
	  this.midlet = midlet;
	  GameCanvas.startState = 0;
	  GameCanvas.state = 0;
  }

    /**
     * Draws four vertical lines at x, x-1, x-2 and x-3 with half-heights 0 to 3, giving a green
     * triangle 4 pixels wide and 7 tall whose tip at (x, y) points right.
     */
    private static void drawCursor(Graphics ds, int x, int y)
    {
        ds.setColor(65280);
        ds.drawLine(x, y, x, y);
        ds.drawLine(x - 1, y - 1, x - 1, y + 1);
        ds.drawLine(x - 2, y - 2, x - 2, y + 2);
        ds.drawLine(x - 3, y - 3, x - 3, y + 3);
    }

    /**
     * One page of lines for each messageView: 0 and 1 are the offers that paintSent turns into
     * gold and tower upgrades, and 2 is the activation page.
     */
    public static String offerTexts[][] = {
        {
            "快速获得4999点资金,", "建立更强更多的抗菌", "素?只需发送1条短信,", "秘籍(2元/条,不含通", "信费),即可获得,是否", "发送?", "客服:000-00000000"
        }, {
            "细菌太强无法消灭?", "获得快速升级,将各", "类抗菌素升至5级,只", "需发送1条短信秘籍,", "(2元/条,不含通信费),", "即可获得,是否发送?", "客服:000-00000000"
        }, {
            "本号码终身永久享受", "游戏乐趣需开启本游", "戏正版,只需连续发送", "2条短信秘籍,共计4元。", "(2元/条,不含通信费)", "客服:000-00000000"
        }
    };
    public static int messageView = 0;
    /**
     * Frames shown on a result screen; on the 16th paint it passes 15, the outcome is applied and
     * it resets to 0.
     */
    public static int resultTimer = 0;

 public final void paintActivate(Graphics ds)
 {
        // The text is drawn in black at (11,51) and then in green at (10,50), giving a one-pixel
        // shadow.
        GameScreen2.drawGradientBox(ds, 0, 0, 240, 320, 13582, 25862);
        ds.setColor(65280);
        ds.setColor(0);
	  // Shows how many of the two messages sendCountSlot records and how many remain, e.g. 1 sent
	  // and 2 - 1 = 1 left.
	  drawWrappedText("激活本号码共需发2条短信，共计4元。在发送过程中，请根据提示始终选择“是”，否则激活可能无法正确完成。现在已经发送" + SaveData.getRecord(SaveData.sendCountSlot) + "条。还需发送 " + (2 - SaveData.getRecord(SaveData.sendCountSlot)) + "条短信即可终身永久享受本游戏。", 11, 51, 220, 160, font, ds);
        ds.setColor(65280);
	  drawWrappedText("激活本号码共需发2条短信，共计4元。在发送过程中，请根据提示始终选择“是”，否则激活可能无法正确完成。现在已经发送" + SaveData.getRecord(SaveData.sendCountSlot) + "条。还需发送 " + (2 - SaveData.getRecord(SaveData.sendCountSlot)) + "条短信即可终身永久享受本游戏。", 10, 50, 220, 160, font, ds);
        ds.setColor(65280);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the soft key labels in the
        // bottom corners.
        ds.drawString("确认", 2, screenHeight, 36);
        ds.drawString("返回", screenWidth - 2, screenHeight, 40);
    }
public final void paintTrial(Graphics ds)
 {
        GameScreen2.drawGradientBox(ds, 0, 0, 240, 320, 13582, 25862);
        ds.setColor(65280);
        ds.setColor(0);
	  drawWrappedText("您是未注册用户，拥有2分钟的试玩时间。如果想终身永久享受，需注册激活本游戏。"
		, 11, 51, 220, 160, font, ds);
        ds.setColor(65280);
	  drawWrappedText("您是未注册用户，拥有2分钟的试玩时间。如果想终身永久享受，需注册激活本游戏。"
		, 10, 50, 220, 160, font, ds);
        ds.setColor(65280);
        ds.drawString("确认", 2, screenHeight, 36);
    }


    /**
     * In state 1 the whole 240x320 screen is used; otherwise it draws inside the 176x208 field,
     * which paintByState has already translated to (32,56).
     */
    public static void paintSending(Graphics ds)
    {
        if (state == 1) {
            GameScreen2.drawGradientBox(ds, 0, 0, screenWidth, screenHeight, 13582, 25862);
            ds.setColor(65280);
            ds.drawString("正在发送...", 120, 160, 17);
        } else {
            System.out.println("ggggggggggggggggggggggggggggg");
            GameScreen2.drawGradientBox(ds, 0, 0, 176, 208, 13582, 25862);
            ds.setColor(65280);
            ds.drawRect(0, 0, 176, 208);
            ds.drawString("正在发送...", 88, 104, 17);
        }
    }

    public final void paintSent(Graphics ds)
    {
        if (state == 1) {
            GameScreen2.drawGradientBox(ds, 0, 0, screenWidth, screenHeight, 13582, 25862);
            ds.setColor(65280);
            ds.drawString("发送成功", screenWidth / 2, screenHeight / 2, 17);
        } else {
            GameScreen2.drawGradientBox(ds, 0, 0, 176, 208, 13582, 25862);
            ds.setColor(65280);
            ds.drawRect(0, 0, 176, 208);
            ds.drawString("发送成功", 88, 104, 17);
        }
        resultTimer++;
        if (resultTimer > 15) {
            if (messageView == 0) {
                // Gold is capped after adding: 6000 becomes 10999 and is then clamped to 9999.
                mainScreen.gold += 4999;
                if (mainScreen.gold > 9999) {
                    mainScreen.gold = 9999;
                }
                GameScreen2.state = 14;
            }
            else if (messageView == 1) {
			  mainScreen.upgradeAllTowers();
                GameScreen2.state = 14;
            }
            else if (SaveData.getRecord(SaveData.sendCountSlot) < 2) {
				byte nextState;
				// The count is saved first. Going from 0 to 1 leads to state 99 for the second
				// message, and going from 1 to 2 also saves registeredSlot as 1 and leads to state
				// 22.
				SaveData.setRecord(SaveData.sendCountSlot,SaveData.getRecord(SaveData.sendCountSlot)+1);
				SaveData.save();
				if(SaveData.getRecord(SaveData.sendCountSlot) < 2){
					nextState = 99;
				}
				else{
				SaveData.setRecord(SaveData.registeredSlot,1);
 				SaveData.save();
				System.out.println("buy time ="+SaveData.getRecord(SaveData.sendCountSlot));
				System.out.println("regist ="+SaveData.getRecord(SaveData.registeredSlot));
 				nextState = 22;
				}
				GameScreen.state = nextState;
            }
            resultTimer = 0;
        }
    }

    public static void paintSendFail(Graphics ds)
    {
        if (state == 1) {
            GameScreen2.drawGradientBox(ds, 0, 0, 240, 320, 13582, 25862);
            ds.setColor(65280);
            ds.drawString("发送失败", screenWidth / 2, screenHeight / 2, 17);
        } else {
            GameScreen2.drawGradientBox(ds, 0, 0, 176, 208, 13582, 25862);
            ds.setColor(65280);
            ds.drawRect(0, 0, 176, 208);
            ds.drawString("发送失败", 88, 104, 17);
        }
        resultTimer++;
        if (resultTimer > 15) {
            // A failed offer returns GameScreen2 to state 99, and a failed activation sets
            // GameScreen.state to 100.
            if (messageView == 0) {
                GameScreen2.state = 99;
            }
            else if (messageView == 1) {
                GameScreen2.state = 99;
            }
            else {
                GameScreen.state = 100;
            }
            resultTimer = 0;
        }
    }

    public static void paintMessage(Graphics ds)
    {
        if (state == 1) {
            GameScreen2.drawGradientBox(ds, 0, 0, 240, 320, 13582, 25862);
            ds.setColor(65280);
            ds.translate(32, 0);
            // Lines are 20 pixels apart and centred vertically: 7 lines on a 320 screen start at
            // (320 - 140) / 2 = 90. They are drawn in black first, then in green one pixel up and
            // left.
            GameScreen.drawLines(ds, offerTexts[messageView], 0, offerTexts[messageView].length, scrollX + 88, (screenHeight - offerTexts[messageView].length * 20) / 2, 0);
            GameScreen.drawLines(ds, offerTexts[messageView], 0, offerTexts[messageView].length, scrollX + 88 - 1, (screenHeight - offerTexts[messageView].length * 20) / 2 - 1, 65280);
            ds.translate(-31, 0);
        } else {
            GameScreen2.drawGradientBox(ds, 0, 0, 176, 208, 13582, 25862);
            ds.setColor(65280);
            ds.drawRect(0, 0, 176, 208);
            // Here screenHeight may be 208 when called during the field paint, e.g. 6 lines give
            // (208 - 120) / 2 = 44.
            GameScreen.drawLines(ds, offerTexts[messageView], 0, offerTexts[messageView].length, scrollX + 88, (screenHeight - offerTexts[messageView].length * 20) / 2, 0);
            GameScreen.drawLines(ds, offerTexts[messageView], 0, offerTexts[messageView].length, scrollX + 88 - 1, (screenHeight - offerTexts[messageView].length * 20) / 2 - 1, 65280);
        }
        ds.setColor(65280);
        ds.drawString("确认", 2, screenHeight, 36);
        ds.drawString("返回", screenWidth - 2, screenHeight, 40);
    }

    public final void paintEmergency(Graphics ds)
    {
        GameScreen2.drawGradientBox(ds, 0, 0, 176, 208, 13582, 25862);
        ds.setColor(65280);
        ds.drawRect(0, 0, 176, 208);
        ds.drawString("急救室", 88, 10, 17);
        ds.drawString("获得资金", 88, 84, 17);
        ds.drawString("升级抗体", 88, 114, 17);
        // The item rows are 30 pixels apart (84 and 114), so each menuIndex step moves the cursor
        // down by 30.
        drawCursor(ds, 38, 104 + font.getHeight() / 2 - 20 + menuIndex * 30);
        ds.setColor(65280);
        ds.drawString("确认", 2, screenHeight, 36);
        ds.drawString("返回", screenWidth - 2, screenHeight, 40);
    }

    /**
     * Draws one character at a time and moves penX by the width of the last character drawn. When
     * the room left is less than that width, it moves to the next row and retries the same index.
     * Characters are drawn only while (row - 1) * lineHeight + y is below bottom, but the loop
     * still runs to the end of the text.
     */
    private static void drawWrappedText(String text, int x, int y, int width, int height, Font font, Graphics graphics) {

    int penX = x;
    int row = 0;
    int lastWidth = 0;
    int lineHeight = font.getHeight();
    int right = x + width;
    int bottom = y + height;
    char[] arr = text.toCharArray();

    // Nothing is drawn if the first character is wider than the box or the box is shorter than one
    // line.
    if (text == "" || width < font.charWidth(arr[0]) || height < lineHeight) return;

    for (int i = 0; i < text.length(); i++) {

      if (right - penX < lastWidth) { // no room left on this line: retry the character on the next one
        row++;
        penX = x;
        i--;
      } else {
        if ((row - 1) * lineHeight + y < bottom) {
          graphics.drawChar(arr[i], penX, y + row * lineHeight, 0);
          lastWidth = font.charWidth(arr[i]);
          penX += lastWidth;
        }
      }
    }
  }

  /**
   * The thread and SoundPlayer are created only on the first call; later calls only set running
   * again and resume the music.
   */
  private void startLoop()
  {
        this.running = true;
        if (this.gameThread == null)
        {
            this.gameThread = new Thread(this);
            this.musicPlayer = new SoundPlayer();

            this.gameThread.start();
        }
        this.musicPlayer.resumeMusic();
        // On return to a field or story state, the field menu is opened.
        if ((state == 4) || (state == 10) || (state == 7))
            this.mainScreen.openMenu();
   }

/**
 * The thread keeps looping; run skips the tick work but still sleeps for the last computed
 * sleepTime.
 */
private void stopLoop()
  {
	 this.running = false;
	 this.musicPlayer.pauseMusic();
  }

private void paintByState(Graphics ds)
  {	 
	 ds.setFont(font);
	 switch (state) {
	      case 1:
		GameCanvas.screenHeight = 320;
		GameCanvas.screenWidth = 240;
		introScreen.paint(ds);
			return;
	case 10:
	case 4:
		GameCanvas.screenHeight = 208;
		GameCanvas.screenWidth = 176;
		// The field is centred: (240 - 176) / 2 = 32 and (320 - 208) / 2 = 56.
		ds.translate(32, 56);
		mainScreen.paint(ds);
		ds.translate(-32, -56);
		GameCanvas.screenHeight = 320;
		GameCanvas.screenWidth = 240;
			return; case 7:
		subScreen.paint(ds);
		if (mainScreen.visible) {
		  GameCanvas.screenHeight = 208;
		  GameCanvas.screenWidth = 176;
		  ds.translate(32, 56);
		  mainScreen.paint(ds);
		  ds.translate(-32, -56);
		}
		GameCanvas.screenHeight = 320;
		GameCanvas.screenWidth = 240;
		return;
	   case 13:
        subScreen.paint(ds);
		 return;
				  }
  }


	/**
	 * The frame is always drawn into backBuffer and then copied at the top-left corner (anchor
	 * 20), clipped to the current size.
	 */
	public final void paint(Graphics ds)
	{
		paintByState(backBuffer.getGraphics());
		ds.setClip(0, 0, screenWidth, screenHeight);
		ds.drawImage(backBuffer, 0, 0, 20);
	}

	private void updateState()
  {
     switch (state) {
         case 0:
             introScreen = new GameScreen(this, startState);
		state = 1;
		break;
	   case 1:
		introScreen.update();
		return;
		case 2:
            introScreen = null;
		// Levels up to 10 go through the story setup in state 6, and higher levels go straight to
		// field setup in state 9.
		if(level <= 10)
		  state = 6;
		else
		  state = 9;
		System.gc();
		return;
	      case 9:
		stepIndex = 0;
		mainScreen = null;
		mainScreen = new GameScreen2(this, level);
		state = 10;
		break;
	   case 10:
		mainScreen.update();
		return;
		case 11:
		stepIndex = (byte)(stepIndex + 1);
		if (stepIndex == 1)
		{
			mainScreen = null;
		    state = 0;
		}
		return;
	   case 3:
		stepIndex = 0;
		mainScreen = null;
		mainScreen = new GameScreen2(this, level);
		state = 4;
		break;
	   case 4:
		mainScreen.update();
		return;
	case 5:
		stepIndex = (byte)(stepIndex + 1);
		if (stepIndex == 1)
		{
		  mainScreen = null;
		  state = 0;
		}
		return;
	case 6:
		stepIndex = 0;
		StoryPanel.stage = level;
		mainScreen = null;
		mainScreen = new GameScreen2(this, level);
		subScreen = null;
		subScreen = new StoryPanel(mainScreen, level);
		state = 7;
			break;
	   case 7:
		subScreen.step();
		// During the story, the field is updated only while its updating flag is set.
		if (mainScreen.updating)
		  mainScreen.update();
		return;
		case 8: 
		stepIndex = (byte)(stepIndex + 1);
		if (stepIndex == 1)
		{
			subScreen = null;
			mainScreen = null;
			startState = 3;
		    state = 0;
		}
		return;
	  case 12:
		stepIndex = 0;
		subScreen = null;
		subScreen = new StoryPanel(mainScreen);
		state = 13;
			break;
		case 13:
		subScreen.step();
		return;	
	       case 14:
			return;
	    default:
		return;
	}
  }


	/**
	 * With a 30 ms frameDelay, a 12 ms tick sleeps 18 ms and a 40 ms tick sleeps 0. Exceptions
	 * from a tick are printed so the loop keeps going.
	 */
	public final void run()
  {
		while (true) {
                if (running) {
                    frameCounter = (short)(frameCounter + 1);
                    if (frameCounter < 0) {
                        frameCounter = 0;
                    }
                    long startTime = System.currentTimeMillis();
                    try {
			      updateState();
			      repaint();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    long endTime = System.currentTimeMillis();
                    sleepTime = frameDelay;
                    if (sleepTime > endTime - startTime)
                        sleepTime -= (short)(endTime - startTime);
                    else {
                        sleepTime = 0;
                    }
                }

			try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                }
            }
  }
	public final void keyReleased(int keyCode)
  {
		// && binds tighter than ||, so this means state 4, or state 7 with isStarting, or state
		// 10.
		if ((state == 4) || (state == 7) && (mainScreen.isStarting) || (state == 10))
            mainScreen.keyReleased(keyCode);
  }

public final void keyPressed(int keyCode)
  {
	 if (state == 1)
	   introScreen.handleKey(keyCode);
	 if ((state == 4) || (state == 7) && (mainScreen.isStarting) || (state == 10))
	   mainScreen.keyPressed(keyCode);
	 // The story panel gets keys in state 7 only while the field is not starting, and in state 13.
	 if (((state == 7) && (!mainScreen.isStarting)) || (state == 13))
           subScreen.onKey(keyCode);
  }

/**
 * A press (0), release (1) or drag (2) is handed on with its place on the 176x176 field, which is
 * drawn at (32, 56).
 */
public final void pointerPressed(int x, int y)
  {
	touch(0, x, y);
  }

public final void pointerReleased(int x, int y)
  {
	touch(1, x, y);
  }

public final void pointerDragged(int x, int y)
  {
	touch(2, x, y);
  }

/**
 * Stores the point relative to the field origin, so a press at (40,60) becomes (8,4) with kind 0.
 */
private static void touch(int kind, int x, int y)
  {
	pointerKind = kind;
	pointerX = x - 32;
	pointerY = y - 56;
  }

/**
 * Hiding pauses the loop and music, and showing restarts them; the loop first starts on the first
 * show.
 */
public final void hideNotify()
  {
	super.hideNotify();
	stopLoop();
  }

public final void showNotify()
  {
	super.showNotify();
	startLoop();
  }
}
