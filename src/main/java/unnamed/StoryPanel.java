/*
 * Shows one row of a story script at a time, selected by the static stage index, and hands control
 * back to the game once the player advances. Each frame, paint draws either a full-screen text
 * page (type 2) or an image with a short text page beneath it (type 3). onKey scrolls the wrapped
 * lines or calls advance, which sets advanceReady. step then reads advanceReady to restart the
 * game or change GameCanvas state, while types 0 and 1 resume or pause the game and move stage on.
 * Text comes from loadStoryText, which wraps one string per stage through wrapText at 170 pixels.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryPanel
{
    /**
     * Wrapped lines of the current stage's text. Drawing and paging index into it starting from
     * scrollIndex.
     */
    public String[] lines;
    /**
     * First line shown. scrollBy moves it by whole pages, and advance resets it to 0 when jumping
     * to stage 13.
     */
    public byte scrollIndex;
    /**
     * Lines per page under the image in type 3 rows; the four lines start at y 110, 130, 150 and
     * 170 before translation.
     */
    public byte shortPageSize = 4;
    /**
     * Lines per page in full-screen type 2 rows, drawn at y 20 through 160 in 20 pixel steps.
     */
    public byte longPageSize = 8;
    public GameScreen2 game;
    /**
     * System face, plain style, small size in MIDP terms. loadStoryText uses it as the width
     * measure for wrapping.
     */
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Static, so it is shared by every StoryPanel and kept between instances. It indexes script
     * and picks the text, and the one-argument constructor loads text for whatever value it
     * already holds.
     */
    public static byte stage;
    public Image storyImage;
    /**
     * -1 matches none of the script's image ids, so the first drawStoryImage call with a script id
     * loads that image.
     */
    public byte imageId = -1;
    /**
     * Set by advance. While it is true, paint draws nothing and step carries out the row's closing
     * action.
     */
    public boolean advanceReady;
    // per stage: {type, image id or soft key mode, x offset, y offset, soft key mode}
    public int[][] script = new int[][]{new int[0], new int[]{3, 1, 88, 50, 0}, new int[]{3, 2, 88, 50, 0}, new int[]{3, 3, 88, 50, 0}, new int[]{3, 4, 88, 50, 0}, new int[]{3, 5, 88, 50, 0}, new int[]{3, 6, 88, 50, 0}, new int[]{3, 7, 88, 50, 0}, new int[]{3, 8, 88, 50, 0}, new int[]{3, 9, 88, 50, 0}, new int[]{3, 10, 88, 50, 0}, new int[]{3, 11, 88, 50, 1}, new int[]{3, 12, 88, 50, 1}, new int[]{2, 1, 0}};

    public StoryPanel(GameScreen2 game)
    {
        this.game = game;
        this.advanceReady = false;
        this.lines = StoryPanel.loadStoryText(stage);
    }

    public StoryPanel(GameScreen2 game, int startStage)
    {
        this.game = game;
        // The shared stage is set before the text is loaded, so a later instance built with the
        // other constructor starts from this stage too.
        stage = (byte)startStage;
        this.advanceReady = false;
        this.lines = StoryPanel.loadStoryText(startStage);
    }

    /**
     * Meant to run repeatedly. Types 0 and 1 act at once, while types 2 and 3 return early until
     * advanceReady is set. Type 2 rows are read at index 2 for their soft key mode, and type 3
     * rows use index 1 as image id, 2 and 3 as offsets and 4 as soft key mode.
     */
    public final void step()
    {
        switch (this.script[stage][0])
        {
            // Types 0 and 1 only toggle the game and move on to the next row, without waiting
            // for input.
            case 0:
            {
                this.game.resume();
                ++stage;
                return;
            }
            case 1:
            {
                this.game.pause();
                ++stage;
                return;
            }
            case 2:
            {
                if (!this.advanceReady)
                {
                    return;
                }
                break;
            }
            case 3:
            {
                // Only modes 0 and 1 act here; any other mode reaches the return below without
                // changing anything.
                switch (this.script[stage][4])
                {
                    case 0:
                    {
                        if (this.advanceReady)
                        {
                            // The break here leaves only the inner switch. Mode 0 therefore sets
                            // the game flags itself and then returns below, without reaching the
                            // shared lines after the outer switch.
                            this.game.updating = true;
                            this.game.isStarting = true;
                            this.game.visible = true;
                            break;
                        }
                        return;
                    }
                    case 1:
                    {
                        if (this.advanceReady)
                        {
                            // A mode 1 row changes the canvas state instead of restarting the
                            // game, and stage is not moved on.
                            GameCanvas.startState = 3;
                            GameCanvas.state = 0;
                            break;
                        }
                        return;
                    }
                }
                return;
            }
            default:
            {
                return;
            }
        }
        // Reached only from a type 2 row once advanceReady is set.
        this.game.updating = true;
        this.game.isStarting = true;
        this.game.visible = true;
    }

    public final void paint(Graphics graphics)
    {
        // Once advanceReady is set nothing is drawn, leaving the screen to the game until step
        // acts.
        if (!this.advanceReady)
        {
            switch (this.script[stage][0])
            {
                case 0:
                {
                    return;
                }
                case 1:
                {
                    return;
                }
                case 2:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.setColor(0xffffff);
                    // Text is drawn in a space shifted 32 right and 56 down. The shift is undone
                    // before the soft keys are drawn, so those use screen coordinates.
                    graphics.translate(32, 56);
                    byte line = this.scrollIndex;
                    while (line < this.scrollIndex + this.longPageSize && line < this.lines.length)
                    {
                        this.drawLine(graphics, line, 88, (line - this.scrollIndex) * 20 + 20);
                        line = (byte)(line + 1);
                    }
                    graphics.translate(-32, -56);
                    // Mode 1 draws the single key and then falls through to default, so only mode
                    // 0 draws the paging pair.
                    switch (this.script[stage][2])
                    {
                        case 0:
                        {
                            this.drawPageSoftKeys(graphics, this.longPageSize);
                            return;
                        }
                        case 1:
                        {
                            StoryPanel.drawBackSoftKey(graphics);
                        }
                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
                case 3:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.translate(32, 56);
                    // Anchor 3 centres the image on the given point. With the script's 88 and 50
                    // and no scroll, that is 120, 106 on screen after the translation.
                    this.drawStoryImage(graphics, this.script[stage][1], GameCanvas.scrollX + this.script[stage][2], GameCanvas.scrollY + this.script[stage][3]);
                    graphics.setColor(0xffffff);
                    byte line = this.scrollIndex;
                    while (line < this.scrollIndex + this.shortPageSize && line < this.lines.length)
                    {
                        this.drawLine(graphics, line, 88, (line - this.scrollIndex) * 20 + 100 + 10);
                        line = (byte)(line + 1);
                    }
                    graphics.translate(-32, -56);
                    switch (this.script[stage][4])
                    {
                        case 0:
                        {
                            this.drawPageSoftKeys(graphics, this.shortPageSize);
                            return;
                        }
                        case 1:
                        {
                            StoryPanel.drawBackSoftKey(graphics);
                        }
                        default:
                        {
                            break;
                        }
                    }
                    return;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * A single soft key 9 is drawn for mode 1 rows. It sits on the left only in keyModeLeft, the
     * same mode in which onKey swaps leftSoftKey and rightSoftKey.
     */
    private static void drawBackSoftKey(Graphics graphics)
    {
        if (GameCanvas.keyMode == GameCanvas.keyModeText)
        {
            GameScreen.drawRightSoftKey(graphics, 9);
        }
        if (GameCanvas.keyMode == GameCanvas.keyModeLeft)
        {
            GameScreen.drawLeftSoftKey(graphics, 9);
        }
        if (GameCanvas.keyMode == GameCanvas.keyModeRight)
        {
            GameScreen.drawRightSoftKey(graphics, 9);
        }
        return;
    }

    /**
     * Key 10 is shown only while another page remains; key 15 is always shown. The sides swap in
     * keyModeLeft, mirroring how onKey swaps the two slots.
     */
    private void drawPageSoftKeys(Graphics graphics, int pageSize)
    {
        // With 10 lines and page size 4: at scrollIndex 4, 8 is below 10 so key 10 still appears;
        // at scrollIndex 8, 12 is not below 10 and only key 15 is drawn.
        if (this.scrollIndex + pageSize < this.lines.length)
        {
            // Key 10 is drawn on the slot onKey uses to scroll and key 15 on the slot it uses to
            // advance, for each keyMode.
            if (GameCanvas.keyMode == GameCanvas.keyModeText)
            {
                GameScreen.drawRightSoftKey(graphics, 15);
                GameScreen.drawLeftSoftKey(graphics, 10);
            }
            if (GameCanvas.keyMode == GameCanvas.keyModeLeft)
            {
                GameScreen.drawRightSoftKey(graphics, 10);
                GameScreen.drawLeftSoftKey(graphics, 15);
            }
            if (GameCanvas.keyMode == GameCanvas.keyModeRight)
            {
                GameScreen.drawRightSoftKey(graphics, 15);
                GameScreen.drawLeftSoftKey(graphics, 10);
            }
        }
        else
        {
            if (GameCanvas.keyMode == GameCanvas.keyModeText)
            {
                GameScreen.drawRightSoftKey(graphics, 15);
            }
            if (GameCanvas.keyMode == GameCanvas.keyModeLeft)
            {
                GameScreen.drawLeftSoftKey(graphics, 15);
            }
            if (GameCanvas.keyMode == GameCanvas.keyModeRight)
            {
                GameScreen.drawRightSoftKey(graphics, 15);
            }
        }
        return;
    }

    private void scrollBy(int amount)
    {
        // Refuses a step that would start past the last line, so paging stops on the final page:
        // with 10 lines and a step of 4, 0 goes to 4 and then 8, and a further press leaves 8.
        if (this.scrollIndex + amount < this.lines.length)
        {
            this.scrollIndex += amount;
        }
        return;
    }

    private void advance()
    {
        // Stage 1 does not end the story; it switches to stage 13, whose type 2 row shows its text
        // from the top. Any other stage marks the row as finished.
        if (StoryPanel.stage == 1)
        {
            StoryPanel.stage = 13;
            this.lines = StoryPanel.loadStoryText(StoryPanel.stage);
            // The new text starts at its first line, since the old index may lie past the new
            // text's length.
            this.scrollIndex = 0;
        }
        else
        {
            this.advanceReady = true;
        }
        return;
    }

    private static void returnToFrontEnd()
    {
        // Only sets the canvas state; stage and advanceReady keep their values.
        GameCanvas.state = 8;
        return;
    }

    private void drawStoryImage(Graphics graphics, int id, int x, int y)
    {
        // Reloads only when the requested id changes, so every frame of the same row reuses the
        // decoded image.
        if (this.imageId != id)
        {
            // imageId is stored before loading. If the load throws, later calls with the same id
            // skip loading and draw whatever storyImage already holds.
            this.imageId = (byte)id;
            try
            {
                // For id 3 the resource path is /img/story3, and ImageLoader decodes its bytes
                // before creating the image.
                this.storyImage = ImageLoader.loadImage(new StringBuffer().append("/img/story").append(this.imageId).toString());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        graphics.drawImage(this.storyImage, x, y, 3);
        return;
    }

    public final void onKey(int keyCode)
    {
        // Types 0 and 1 ignore keys, because step moves past them without input.
        switch (this.script[stage][0])
        {
            case 0:
            {
                return;
            }
            case 1:
            {
                return;
            }
            case 2:
            {
                // In type 2 rows only soft key mode 0 responds; any other mode ignores keys.
                switch (this.script[stage][2])
                {
                    case 0:
                    {
                        // In keyModeLeft the slots swap roles: leftSoftKey advances and rightSoftKey
                        // scrolls.
                        if (Math.abs(keyCode) == GameCanvas.leftSoftKey)
                        {
                            if (GameCanvas.keyMode == GameCanvas.keyModeText)
                            {
                                this.scrollBy(this.longPageSize);
                            }
                            if (GameCanvas.keyMode == GameCanvas.keyModeLeft)
                            {
                                this.advance();
                            }
                            if (GameCanvas.keyMode == GameCanvas.keyModeRight)
                            {
                                this.scrollBy(this.longPageSize);
                            }
                        }
                        if (Math.abs(keyCode) == GameCanvas.rightSoftKey)
                        {
                            if (GameCanvas.keyMode == GameCanvas.keyModeText)
                            {
                                this.advance();
                            }
                            if (GameCanvas.keyMode == GameCanvas.keyModeLeft)
                            {
                                this.scrollBy(this.longPageSize);
                            }
                            if (GameCanvas.keyMode == GameCanvas.keyModeRight)
                            {
                                this.advance();
                                break;
                            }
                        }
                        return;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 3:
            {
                switch (this.script[stage][4])
                {
                    case 0:
                    {
                        // Same mapping as in type 2 rows, but paging uses shortPageSize to match
                        // the four lines drawn under the image.
                        if (Math.abs(keyCode) == GameCanvas.leftSoftKey)
                        {
                            if (GameCanvas.keyMode == GameCanvas.keyModeText)
                            {
                                this.scrollBy(this.shortPageSize);
                            }
                            if (GameCanvas.keyMode == GameCanvas.keyModeLeft)
                            {
                                this.advance();
                            }
                            if (GameCanvas.keyMode == GameCanvas.keyModeRight)
                            {
                                this.scrollBy(this.shortPageSize);
                            }
                        }
                        if (Math.abs(keyCode) == GameCanvas.rightSoftKey)
                        {
                            if (GameCanvas.keyMode == GameCanvas.keyModeText)
                            {
                                this.advance();
                            }
                            if (GameCanvas.keyMode == GameCanvas.keyModeLeft)
                            {
                                this.scrollBy(this.shortPageSize);
                            }
                            if (GameCanvas.keyMode == GameCanvas.keyModeRight)
                            {
                                this.advance();
                                break;
                            }
                        }
                        return;
                    }
                    case 1:
                    {
                        // Mode 1 rows do not scroll. The advance key for the current keyMode
                        // leaves through returnToFrontEnd.
                        if (Math.abs(keyCode) == GameCanvas.leftSoftKey && GameCanvas.keyMode == GameCanvas.keyModeLeft)
                        {
                            StoryPanel.returnToFrontEnd();
                        }
                        if (Math.abs(keyCode) != GameCanvas.rightSoftKey) break;
                        if (GameCanvas.keyMode == GameCanvas.keyModeText)
                        {
                            StoryPanel.returnToFrontEnd();
                        }
                        if (GameCanvas.keyMode == GameCanvas.keyModeRight)
                        {
                            StoryPanel.returnToFrontEnd();
                            break;
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            default:
            {
                break;
            }
        }
    }

    private void drawLine(Graphics graphics, int index, int x, int y)
    {
        // Anchor 17 is TOP with HCENTER, so x marks the centre of the line and y its top. Both are
        // shifted by the canvas scroll offsets.
        graphics.drawString(this.lines[index], x + GameCanvas.scrollX, GameCanvas.scrollY + y, 17);
        return;
    }

    public static String[][] wrapText(String[] texts, Font font, int maxWidth)
    {
        // Returns one array of lines per input text, and a null text leaves its entry null. An
        // empty text yields an empty array.
        String[][] result = new String[texts.length][];
        int t = 0;
        while (t < result.length)
        {
            if (texts[t] != null)
            {
                // chars supplies only the loop length; widths and substrings are taken from the
                // original text.
                char[] chars = texts[t].toLowerCase().toCharArray();
                short width = 0;
                byte count = 0;
                int start = 0;
                // There is room for 40 lines per text, but the copy loop below takes at most 30.
                String[] parts = new String[40];
                short pos = 0;
                while (pos < chars.length)
                {
                    // The current character's width is added before any break is tested, even for
                    // a '^', whose width is then discarded by the reset.
                    width += font.charWidth(texts[t].charAt(pos));
                    // '^' forces a line break
                    if (texts[t].charAt(pos) == '^')
                    {
                        parts[count++] = texts[t].substring(start, pos);
                        start = pos + 1;
                        width = 0;
                    }
                    else if (width > maxWidth)
                    {
                        // The character that overflowed starts the next line, so width restarts at
                        // its own width. If every character were 12 pixels wide, 14 fit in 170
                        // (168), and the 15th pushes width to 180, ending the first line at 14
                        // characters.
                        parts[count++] = texts[t].substring(start, pos);
                        start = pos;
                        width = (short)(0 + font.charWidth(texts[t].charAt(pos)));
                    }
                    // A trailing '^' leaves width at 0, so no empty line is added after it.
                    if (pos == chars.length - 1 && width > 0)
                    {
                        // Flushes the remaining tail when the last character is reached, also
                        // when that character has just begun a new line.
                        parts[count++] = texts[t].substring(start, chars.length);
                    }
                    ++pos;
                }
                result[t] = new String[count];
                byte n = 0;
                // Copies parts in order until the first null, which follows the last line written.
                while (n < 30)
                {
                    if (parts[n] != null)
                    {
                        result[t][n] = parts[n];
                    }
                    else
                    {
                        break;
                    }
                    ++n;
                }
            }
            ++t;
        }
        return result;
    }

    private static String[] loadStoryText(int id)
    {
        String[] texts = new String[1];

        // Each id from 1 to 13 has one unwrapped string. For any other id, texts[0] stays null and
        // the wrap below yields null.
        switch (id)
        {
            case 1:
            {
                texts[0] = "\u6bcf\u5929,\u4eba\u4eec\u5728\u5fd9\u788c\u7740\u81ea\u5df1\u7684\u5de5\u4f5c.\u65e0\u5904\u4e0d\u5728\u7684\u7ec6\u83cc\u4e5f\u5fd9\u788c\u7740\u81ea\u5df1\u7684\u5165\u4fb5\u5de5\u4f5c.";
                break;
            }
            case 2:
            {
                texts[0] = "\u7ec6\u83cc:\"\u6210\u529f\u8fdb\u5165,\u8be5\u5f00\u59cb\u7834\u574f\u4e86.\"";
                break;
            }
            case 3:
            {
                texts[0] = "\u7ec6\u83cc:\"\u8be5\u6b7b\u7684\u767d\u8840\u7403,\u4f60\u65e0\u6cd5\u963b\u6b62\u6211\u4eec\u7684\u524d\u8fdb.\"";
                break;
            }
            case 4:
            {
                texts[0] = "\"\u554a\u568f!\"\u611f\u5192\u4e86.";
                break;
            }
            case 5:
            {
                texts[0] = "\"\u5e94\u8be5\u6ca1\u4ec0\u4e48\u4e8b,\u53ea\u662f\u5c0f\u611f\u5192.\"";
                break;
            }
            case 6:
            {
                texts[0] = "\u7ec6\u83cc:\"\u4fb5\u5165\u4ed6\u7684\u80ba\u90e8,\u6211\u8981\u4ed6\u5f97\u80ba\u708e\".";
                break;
            }
            case 7:
            {
                texts[0] = "\u7ec6\u83cc:\"\u5144\u5f1f\u4eec\u52a0\u6cb9,\u80dc\u5229\u5c31\u5728\u773c\u524d\".";
                break;
            }
            case 8:
            {
                texts[0] = "\"\u4e0d\u884c,\u770b\u6837\u5b50\u8be5\u5403\u836f\u4e86.\"";
                break;
            }
            case 9:
            {
                texts[0] = "\u7ec6\u83cc:\"\u8be5\u6b7b\u7684,\u4ed6\u4eec\u6765\u4e86\u63f4\u519b\"";
                break;
            }
            case 10:
            {
                texts[0] = "\u7ec6\u83cc:\"\u51b3\u6218\u7684\u65f6\u523b\u5230\u4e86.\u80dc\u8d25\u5728\u6b64\u4e00\u4e3e.\"";
                break;
            }
            case 11:
            {
                texts[0] = "\"\u597d\u96be\u8fc7.\u4e0d\u77e5\u9053\u4ec0\u4e48\u65f6\u5019\u80fd\u597d.\"";
                break;
            }
            case 12:
            {
                texts[0] = "\u606d\u559c\u60a8\u987a\u5229\u5b8c\u6210\u4e86\u6240\u6709\u5173\u5361,\u53bb\u751f\u5b58\u6a21\u5f0f\u6311\u6218\u5427,\u90a3\u91cc\u6709\u66f4\u5f3a\u7684\u602a\u7b49\u7740\u4f60.";
                break;
            }
            case 13:
            {
                texts[0] = "\u6e38\u620f\u901a\u8fc7\u5efa\u9020\u9632\u5fa1\u5854\u6d88\u706d\u654c\u4eba,\u4f7f\u7528\u6570\u5b57\u952e2(\u4e0a)4(\u5de6)6(\u53f3)8(\u4e0b)\u63a7\u5236\u5149\u6807.\u5f53\u5149\u6807\u663e\u793a\u7eff\u8272\u65f6,\u8868\u793a\u53ef\u4ee5\u5efa\u9020,\u663e\u793a\u7ea2\u8272\u65f6,\u5219\u4e0d\u53ef\u5efa\u9020,\u5728\u7eff\u8272\u4f4d\u7f6e\u65f6\u6309\u6570\u5b57\u952e5\u6253\u5f00\u63d0\u793a\u6846,\u7136\u540e\u8fdb\u5165\u9632\u5fa1\u5854\u8be6\u7ec6\u76ee\u5f55\u83dc\u5355,\u901a\u8fc7\u6570\u5b57\u952e2(\u4e0a)8(\u4e0b)\u9009\u62e9\u8981\u5efa\u9020\u7684\u9632\u5fa1\u5854,\u786e\u8ba4\u5efa\u9020.\u5f53\u9632\u5fa1\u5854\u5efa\u9020\u5b8c\u6210\u540e,\u628a\u5149\u6807\u518d\u6b21\u79fb\u52a8\u5230\u8be5\u9632\u5fa1\u5854\u4e0a,\u6309\u6570\u5b57\u952e5\u6253\u5f00\u63d0\u793a\u6846,\u6b64\u65f6\u53ef\u4ee5\u64cd\u4f5c\u9632\u5fa1\u5854\u5347\u7ea7.";
                break;
            }
            default:
            {
                break;
            }
        }
        // Wraps at 170 pixels with the shared small font and keeps the lines of the single text.
        return StoryPanel.wrapText(texts, font, 170)[0];
    }
}
