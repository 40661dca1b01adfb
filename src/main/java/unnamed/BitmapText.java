/*
 * Draws game text from bitmap font sheets by clipping the screen to one glyph cell and drawing the
 * whole sheet shifted so only that glyph shows. drawText, drawLabel and measureWidth look each
 * character up in charset. That index gives a sheet position from glyphOffsets and a width of 7 or
 * 14 px set by glyphSplit. drawNumber uses a separate digit table (digitChars) and one of three
 * number sheets, with per-style x, y, width and height taken from charMetrics, and can
 * right-align. Both sheets are loaded lazily on first draw. Drawing overwrites the shared statics
 * clipWidth and numberStyle and ends by resetting the clip to the full GameCanvas screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* ------------------------------------------------------------ */

/**
 * 文本渲染引擎 —— 以位图字（Bitmap Font）方式绘制游戏内的各类文字：
 * 按钮标签、数值显示等。
 * - 字库图片运行时通过 ImageLoader 加载。
 * - 支持窄字符（7px）和宽字符（14px），依赖 glyphSplit 索引区分。
 */
public final class BitmapText {
    /* 字库图片 */
    public static Image fontImage;

    /* true 时表示字库尚未加载，首次调用输出文本前触发加载 */
    public static boolean fontPending = true;

    /* 当前字符的裁剪宽度（渲染时从字库图中裁切） */
    public static byte clipWidth;

    /* 裁剪高度（统一为 14 像素） */
    public static byte clipHeight = 14;

    /* 当前数值渲染的字体风格（0~2） */
    public static byte numberStyle = 0;

    /* 数字专用字库图片（每种风格一张） */
    public static Image[] numberImages;

    /* 所有可渲染字符的内建字符集。
     * 数字 + 小写英文 + 大写英文 + 符号 + 中文 */
    public static String charset = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!$'()&,./:<=>?@[]|开始高分选项帮助关于继续载入中退出确认返回菜单音乐跳过保存不能升级资金足成功拆除是否地图主重玩本建造振动故事模式生";

    /* charset 的字符数组形式（缓存，避免 String.charAt 开销） */
    public static char[] charsetChars;

    /* charset 的长度 */
    public static short charsetLength;

    static {
        // Runs once at class load and caches charset as an array for the lookup loops. The first
        // 62 entries are digits and letters and the next 18 are symbols, so indices 0–79 are
        // exactly the narrow glyphs and the Chinese characters start at glyphSplit = 80.
        charsetLength = (short) charset.length();
        charsetChars = new char[charsetLength];
        for (int i = 0; i < charsetLength; i++) {
            charsetChars[i] = charset.charAt(i);
        }
    }

    /** 字符索引 < glyphSplit 的为窄字符（7px），>= 的为宽字符（14px） */
    public static byte glyphSplit = 80;

    /* 每个字符在字库图中的起始坐标 [0=x/1=y][索引] */
    public static short[][] glyphOffsets = {
        // ---------- x 偏移 ----------
        new short[180], // index 0~179
        // ---------- y 偏移 ----------
        new short[180]
    };

    static {
        // Narrow glyphs sit 20 per row in 7 px cells on rows y = 0, 14, 28, 42, so x = 7 * (i %
        // 20). Wide glyphs sit 10 per row in 14 px cells from y = 56, so x = 14 * (i % 10). The
        // loops skip each row's first index (0, 20, …, 170), which keeps the default x of 0, and
        // indices 0–19 keep y = 0. Example: 'a' is index 10, giving (70, 0), and index 93 gives
        // (42, 70).
        int idx;

        // ---------- 窄字符（7 像素宽，每行 20 个）的 x 坐标 ----------
        for (idx = 1; idx <= 19; idx++)
            glyphOffsets[0][idx] = (short)(7 * idx);

        for (idx = 21; idx <= 39; idx++)
            glyphOffsets[0][idx] = (short)(7 * (idx - 20));

        for (idx = 41; idx <= 59; idx++)
            glyphOffsets[0][idx] = (short)(7 * (idx - 40));

        for (idx = 61; idx <= 79; idx++)
            glyphOffsets[0][idx] = (short)(7 * (idx - 60));

        // ---------- 宽字符（14 像素宽，每行 10 个）的 x 坐标 ----------

        for (idx = 81; idx <= 89; idx++)
            glyphOffsets[0][idx] = (short)(14 * (idx - 80));

        for (idx = 91; idx <= 99; idx++)
            glyphOffsets[0][idx] = (short)(14 * (idx - 90));

        for (idx = 101; idx <= 109; idx++)
            glyphOffsets[0][idx] = (short)(14 * (idx - 100));

        for (idx = 111; idx <= 119; idx++)
            glyphOffsets[0][idx] = (short)(14 * (idx - 110));

        for (idx = 121; idx <= 129; idx++)
            glyphOffsets[0][idx] = (short)(14 * (idx - 120));

        for (idx = 131; idx <= 139; idx++)
            glyphOffsets[0][idx] = (short)(14 * (idx - 130));

        for (idx = 141; idx <= 149; idx++)
            glyphOffsets[0][idx] = (short)(14 * (idx - 140));

        for (idx = 151; idx <= 159; idx++)
            glyphOffsets[0][idx] = (short)(14 * (idx - 150));

        for (idx = 161; idx <= 169; idx++)
            glyphOffsets[0][idx] = (short)(14 * (idx - 160));

        for (idx = 171; idx <= 179; idx++)
            glyphOffsets[0][idx] = (short)(14 * (idx - 170));

        // ---------- y 顶部坐标（行高 14 像素，第一行 Y=0）----------
        // 窄字符行
        for (idx = 20; idx <= 39; idx++)
            glyphOffsets[1][idx] = 14;

        for (idx = 40; idx <= 59; idx++)
            glyphOffsets[1][idx] = 28;

        for (idx = 60; idx <= 79; idx++)
            glyphOffsets[1][idx] = 42;

        // 宽字符行
        for (idx = 80; idx <= 89; idx++)
            glyphOffsets[1][idx] = 56;

        for (idx = 90; idx <= 99; idx++)
            glyphOffsets[1][idx] = 70;

        for (idx = 100; idx <= 109; idx++)
            glyphOffsets[1][idx] = 84;

        for (idx = 110; idx <= 119; idx++)
            glyphOffsets[1][idx] = 98;

        for (idx = 120; idx <= 129; idx++)
            glyphOffsets[1][idx] = 112;

        for (idx = 130; idx <= 139; idx++)
            glyphOffsets[1][idx] = 126;

        for (idx = 140; idx <= 149; idx++)
            glyphOffsets[1][idx] = 140;

        for (idx = 150; idx <= 159; idx++)
            glyphOffsets[1][idx] = 154;

        for (idx = 160; idx <= 169; idx++)
            glyphOffsets[1][idx] = 168;

        for (idx = 170; idx <= 179; idx++)
            glyphOffsets[1][idx] = 182;
    }

    /* ========== 按钮标签文本（按索引取用） ========== */
    public static String[] labels = {"开  始", "高  分", "选  项", "帮  助", "关  于",
            "继  续", "载入中...", "退出", "确认", "返回",
            "继续", "菜单", "音乐: <开>", "音乐: <关>",
            "生存高分", "跳过", "开始", "保存",
            " 不能升级 ", " 资金不足 ", " 升级成功 ",
            " 是否拆除 ", "    是    ", "    否    ", "地图",
            "返回主菜单", "重玩本关", "   建造   ",
            "   升级   ", "   拆除   ", "   返回   ", " 不能建造 ",
            "振动: <开>", "振动: <关>", "故事模式",
            "生存模式", "", "", "", ""};

    public static char[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', '/'};

    /* 数字字库的字符表，顺序与 charMetrics 的下标对应 */
    public static String digitString;
    static {
        // Static initializers run in textual order, so this 31-character table replaces the
        // 15-entry array assigned above. Position in this string is the column index into every
        // charMetrics style.
        digitString = "0123456789abcd/" + "肺部病菌胃肠道皮肤癌症禽流感非典";
        digitChars = digitString.toCharArray();
    }

    /* ======== 各数字风格的字符渲染参数 ========
     * charMetrics[style][0] = x 偏移   字符在图中的左边距（像素）
     * charMetrics[style][1] = y 偏移   字符在图中的上边距（像素）
     * charMetrics[style][2] = 宽度     裁剪宽度（像素）
     * charMetrics[style][3] = 高度     裁剪高度（像素）
     */
    public static byte[][][] charMetrics;
    static {
        // A style's x-offset array length also bounds the character lookup in drawNumber. Style 0
        // therefore recognises only the first 13 characters (0–9, a, b, c), style 1 the first 15
        // (through '/'), and style 2 all 31.
        charMetrics = new byte[3][][];   // 3 种风格

        // 风格 0
        byte[][] styleSmall = new byte[4][];
        // x 偏移
        byte[] xOffsets0 = new byte[13];
        // Digits 0–9 sit 4 px apart and 'a' starts at 40. Because 'a' is 6 px wide, 'b' follows at
        // 46 and 'c' at 50.
        for (int i = 1; i < 11; i++)
            xOffsets0[i] = (byte) (4 * i);
        xOffsets0[11] = 46;
        xOffsets0[12] = 50;
        styleSmall[0] = xOffsets0;

        // y 偏移：全部从顶部开始
        styleSmall[1] = new byte[13];

        // 宽度
        styleSmall[2] = new byte[] {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 4, 4};

        // 高度统一为 5 像素
        styleSmall[3] = new byte[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};

        charMetrics[0] = styleSmall;

        // 风格 1
        byte[][] styleMedium = new byte[4][];
        // x 偏移
        byte[] xOffsets1 = new byte[15];
        // Indices 10 and 12 ('a' and 'c') keep the default x of 0. Together with 'b' and 'd' at x
        // = 28, they form a 2×2 block of 28×13 tiles at y = 7 and y = 20, and '/' sits at (56, 7).
        for (int i = 1; i < 10; i++) xOffsets1[i] = (byte) (7 * i);          // 0~9: 0,7,14,...,63
        xOffsets1[11] = 28;
        xOffsets1[13] = 28;
        xOffsets1[14] = 56;
        styleMedium[0] = xOffsets1;

        // y 偏移（数字从 0 开始）
        byte[] yOffsets1 = new byte[15];
        yOffsets1[10] = 7;
        yOffsets1[11] = 7;
        yOffsets1[12] = 20;
        yOffsets1[13] = 20;
        yOffsets1[14] = 7;
        styleMedium[1] = yOffsets1;

        // 宽度
        styleMedium[2] = new byte[] {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 28, 28, 28, 28, 7};

        // 高度
        styleMedium[3] = new byte[] {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 13, 13, 13, 13, 7};

        charMetrics[1] = styleMedium;

        // 风格 2
        byte[][] styleLarge = new byte[4][];

        // x 偏移
        byte[] xOffsets2 = new byte[31];
        // The Chinese glyphs (indices 15–30) are 12×11 cells on a 12 px grid. Row y = 7 starts at
        // x = 24, after the 23 px wide 'a' at x = 0. Rows y = 19 and y = 31 start at x = 0, which
        // indices 19 and 25 take by default.
        for (int i = 1; i < 10; i++)  // 0~9: 0,7,14,...,63
            xOffsets2[i] = (byte) (7 * i);
        xOffsets2[15] = 24;  xOffsets2[16] = 36;  xOffsets2[17] = 48;  xOffsets2[18] = 60;
        xOffsets2[20] = 12;  xOffsets2[21] = 24;  xOffsets2[22] = 36;  xOffsets2[23] = 48;  xOffsets2[24] = 60;
        xOffsets2[26] = 12;  xOffsets2[27] = 24;  xOffsets2[28] = 36;  xOffsets2[29] = 48;  xOffsets2[30] = 60;
        styleLarge[0] = xOffsets2;

        // y 偏移：数字从顶部开始
        byte[] yOffsets2 = new byte[31];
        yOffsets2[10] = 7;
        yOffsets2[15] = 7; yOffsets2[16] = 7; yOffsets2[17] = 7; yOffsets2[18] = 7;
        yOffsets2[19] = 19; yOffsets2[20] = 19; yOffsets2[21] = 19; yOffsets2[22] = 19;
        yOffsets2[23] = 19; yOffsets2[24] = 19;
        yOffsets2[25] = 31; yOffsets2[26] = 31; yOffsets2[27] = 31;
        yOffsets2[28] = 31; yOffsets2[29] = 31; yOffsets2[30] = 31;
        styleLarge[1] = yOffsets2;

        // 宽度：数字 7px
        byte[] widths2 = new byte[31];
        for (int i = 0; i < 11; i++) widths2[i] = 7;
        // This overrides the 7 that the loop set for index 10. heights2[10] below does the same
        // for the height.
        widths2[10] = 23;
        // Indices 11–14 ('b', 'c', 'd', '/') keep width and height 0 in this style, so drawNumber
        // clips them to nothing and does not advance past them.
        widths2[15] = 12; widths2[16] = 12; widths2[17] = 12; widths2[18] = 12;
        widths2[19] = 12; widths2[20] = 12; widths2[21] = 12; widths2[22] = 12;
        widths2[23] = 12; widths2[24] = 12; widths2[25] = 12; widths2[26] = 12;
        widths2[27] = 12; widths2[28] = 12; widths2[29] = 12; widths2[30] = 12;
        styleLarge[2] = widths2;

        // 高度：数字 7px，其余 11px
        byte[] heights2 = new byte[31];
        for (int i = 0; i < 11; i++) heights2[i] = 7;
        heights2[10] = 11;
        for (int i = 15; i < 19; i++) heights2[i] = 11;
        heights2[19] = 11; heights2[20] = 11; heights2[21] = 11; heights2[22] = 11;
        heights2[23] = 11; heights2[24] = 11; heights2[25] = 11; heights2[26] = 11;
        heights2[27] = 11; heights2[28] = 11; heights2[29] = 11; heights2[30] = 11;
        styleLarge[3] = heights2;

        charMetrics[2] = styleLarge;
    }

    // ---------- 接口 ----------

    /** 加载字库图片 */
    public static void loadFont() {
        // The flag is cleared before the load, so a failed load is not retried and fontImage stays
        // as it was.
        fontPending = false;
        try {
            fontImage = ImageLoader.loadImage("/img/font12");
        } catch (Exception e) {
            // 字库图缺失时静默忽略
        }
    }

    /** 计算文本的像素宽度（不绘制）。
     * 解析逻辑与 drawText 一致（空格与窄字符 7px，宽字符 14px，未知字符跳过）。 */
    public static short measureWidth(String s) {
        // Spaces and narrow glyphs add 7 and wide glyphs add 14, while characters not in charset
        // add nothing. Example: "开 a" measures 14 + 7 + 7 = 28. The font image is not needed here.
        short w = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == ' ') { w += 7; continue; }
            int idx = -1;
            // The scan does not stop at a match, so it always walks the whole charset, and a
            // repeated character would resolve to its last index.
            for (int c = 0; c < charsetLength; c++)
                if (ch == charsetChars[c]) idx = c;
            if (idx == -1) continue;
            w += (idx < glyphSplit) ? 7 : 14;
        }
        return w;
    }

    /** 将字符串绘制到画面 (x, y)。
     * 从字符串读取每个字符，在字库图中查找对应索引，
     * 用 clip 裁剪出该字符区域后绘制到屏幕。 */
    public static void drawText(Graphics g, int x, int y, String s) {
        // Loads the sheet on the first text draw, so fontImage is only fetched once something is
        // drawn.
        if (fontPending) loadFont();

        short cx = 0;   // 逐字符累加的 x 偏移
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == ' ') { cx += 7; continue; }

            // charset 查找索引
            int idx = -1;
            for (int c = 0; c < charsetLength; c++)
                if (ch == charsetChars[c]) idx = c;
            if (idx == -1) continue;

            // 从字库图取坐标
            short srcX = glyphOffsets[0][idx];
            short srcY = glyphOffsets[1][idx];

            // 窄字符7px，宽字符14px
            clipWidth = (byte) ((idx < glyphSplit) ? 7 : 14);

            // clip → drawImage（clip 区域外不可见）
            g.setClip(x + cx, y, clipWidth, clipHeight);
            // The sheet is drawn at (pen − srcX, y − srcY), which puts the glyph cell's top-left
            // at the pen inside the clip. Example: 'a' at x = 10 clips to (10, y, 7, 14) and draws
            // the sheet at x = 10 − 70 = −60.
            g.drawImage(fontImage, x + cx - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            // The clip reset after the loop discards any clip the caller had set, so callers
            // needing a clip must set it again after drawing text.
            cx += clipWidth;
        }
        // 恢复整屏裁剪区
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** 绘制按钮标签（按预定义索引取文本）。
     * labels 数组按 index 存放所有按钮文字。 */
    public static void drawLabel(Graphics g, int x, int y, byte index) {
        // index must be 0–39 to fit labels, and entries 36–39 are empty strings that draw nothing.
        if (fontPending) loadFont();
        drawText(g, x, y, labels[index]);
    }

    /** 数字渲染。
     * rightAlign 非 0 时先累加总宽度，绘制时整体左移该宽度，
     * 使文本右端对齐到 x。 */
    public static void drawNumber(Graphics g, int x, int y, String s, int rightAlign, int fontStyle) {
        // 选择字体风格
        if (numberStyle != fontStyle) numberStyle = (byte) fontStyle;

        // 首次调用时加载三种风格的数字图片
        if (numberImages == null) {
            // Loads /img/number0–2 once, because the array stays non-null afterwards.
            numberImages = new Image[3];  // 3 种风格
            try {
                for (int i = 0; i < numberImages.length; i++)
                    numberImages[i] = ImageLoader.loadImage("/img/number" + i);
            } catch (Exception e) {
                // If one load throws, that slot and later ones stay null and are not retried,
                // since numberImages is already non-null.
                e.printStackTrace();
            }
        }

        // === 预计算总宽度，用于右对齐 ===
        int rightOffsetTotal = 0;  // 累计所有字符宽度
        // rx is the pen position from x, and rightOffsetTotal stays 0 unless right alignment is
        // requested.
        short rx = 0;              // 当前绘制位置的横坐标（左→右累加）

        // 仅右对齐时计算总宽
        if (rightAlign != 0) {
            // Sums widths with the same lookup the drawing loop uses, so the text's right end
            // lands exactly on x. Spaces count as the width of index 0: 4 px in style 0, 7 px
            // otherwise.
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == ' ') {
                    // 空格：按当前风格的基础宽度累加
                    rightOffsetTotal += charMetrics[numberStyle][2][0];
                } else {
                    // 查找字符索引，取配置数据中对应的宽度值
                    int idx = -1;
                    // numberStyle must already be 0–2 here, or these table lookups index out of
                    // range.
                    for (int c = 0; c < charMetrics[numberStyle][0].length; c++)
                        if (ch == digitChars[c]) idx = c;
                    if (idx != -1) rightOffsetTotal += charMetrics[numberStyle][2][idx];
                }
            }
        }

        // === 逐字符绘制 ===
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);

            // A space advances by the width of the '0' glyph, keeping digit columns aligned.
            if (ch == ' ') {
                // 空格：不绘制图像，只移动绘制位置
                rx += charMetrics[numberStyle][2][0];
                continue;
            }

            // 查找字符在 digitChars 中的索引
            int idx = -1;
            // Characters outside this style's range of digitChars are skipped without advancing,
            // as in drawText.
            for (int c = 0; c < charMetrics[numberStyle][0].length; c++)
                if (ch == digitChars[c]) idx = c;
            if (idx == -1) continue;  // 不支持的字符直接跳过

            // 从配置数据中取四个值
            byte bx = charMetrics[numberStyle][0][idx];     // 图中 x 偏移
            byte by = charMetrics[numberStyle][1][idx];     // 图中 y 偏移
            clipWidth = charMetrics[numberStyle][2][idx];   // 可见宽度
            int charH = charMetrics[numberStyle][3][idx];   // 高度

            // 高度为 7 的字符下移 5 像素
            int clipY = y + (charH == 7 ? 5 : 0);
            // Glyphs exactly 7 px high are pushed down 5 px in both the clip and the sheet
            // position, so they sit lower than the 11–13 px glyphs drawn on the same y.
            g.setClip(x + rx - rightOffsetTotal, clipY, clipWidth, charH);
            // 将字库图偏移到裁剪区左上角，仅该字符可见
            int drawY = y - by + (charH == 7 ? 5 : 0);
            // Example: "12" in style 1, right-aligned at x = 100, gives a total of 14. '1' is
            // clipped to x = 86–93, and the sheet is drawn at 100 + 0 − 7 − 14 = 79 so that its
            // column 7 appears at 86. '2' follows at 93, ending at 100.
            g.drawImage(numberImages[numberStyle], x + rx - bx - rightOffsetTotal, drawY, Graphics.TOP | Graphics.LEFT);

            rx += clipWidth;
        }
        // Resets the clip to the full screen, as drawText does, rather than restoring the caller's
        // clip.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
