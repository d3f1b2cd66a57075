import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game context: every value the screens, the scripts and the ticker share, the drawing
 * helpers over graphics, and the loading of the game's art and data.
 */
public final class GameContext {
    // 软键键值
    static int leftSoftKey = -6;
    static int rightSoftKey = -7;
    static int leftSoftKeyAlt = -21;
    static int rightSoftKeyAlt = -22;

    // 屏幕与绘制
    int screenWidth;
    int screenHeight;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    int fontHeight = font.getHeight();
    int lineHeight = fontHeight;
    int lineSpacing = 2;
    int maxLines = 3;
    int paddingX = 8;
    int paddingY = 4;
    int marginX = 8;
    Graphics graphics;
    boolean clipDirty = true;
    boolean painting = false;
    boolean repaintNeeded = true;
    // Text drawn with drawString gets a dark shadow until a screen turns it off for the frame.
    boolean textShadow = true;
    Image snapshot;
    Random random = new Random();
    int deviceType = 0;
    boolean softKeysHidden = false;
    int tick = 0;
    int frameCounter = 0;
    int frameNumber = 0;
    int frameCount = 0;
    int fps = 1;
    long lastFpsTime = 0L;

    // 按键
    boolean[] keysHeld = new boolean[19];
    boolean[] keysPressed = new boolean[19];
    int lastKey = 0;
    boolean keyDown = false;
    boolean inputActive = false;
    int keyState = 0;

    // 画面状态
    int state = 0;
    boolean paused = false;
    int menuState = 0;
    int menuSelection = 0;
    int menuIndex = 0;
    int menuCursor = 0;
    boolean[] menuFlags = new boolean[14];
    int saveStep = 0;
    boolean saveSucceeded = false;
    int slideOffset = 0;
    int optionsPage = 3;
    int optionsSelection = 0;
    int splashTick = 0;
    int screenState = -1;
    int subState = 0;
    int selectedTab = 0;
    int selectedMenuItem = 0;
    int selectedOption = 0;
    int selectedChoice = 0;
    int animFrame = 0;
    int[] arrowOffsetsLeft = {0, -1, -2, -1};
    int[] arrowOffsetsRight = {0, 1, 2, 1};
    String[] optionNames = {""};
    int[] levelValues = new int[3];
    int[][] cellFrames = new int[8][6];
    boolean popupVisible = false;
    String[] popupLines;
    int popupMargin = 24;
    int popupAlign = 0;
    int popupType = 0;
    int popupTextX = 0;
    int popupX, popupY, popupWidth, popupHeight;
    boolean gameOver = false;
    boolean savePromptVisible = false;
    int saveResult = -1;
    String[] saveSlots = {"空存档"};
    String statusText = "null";

    // 画面效果
    boolean[] effects = new boolean[14];
    int fadeStep = 0;
    int waveStep = 0;
    int waveDelay = 0;
    int[] waveOffsets = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18};
    int flashType = 0;
    boolean overlayEnabled = false;
    int overlayX, overlayY, overlayWidth, overlayHeight, overlayColor;
    int stage = 0;
    int[] storyFlags = new int[64];
    int eventId = -1;
    Vector effectList = new Vector();
    Vector floatingTexts = new Vector();

    // 图片
    Image menuBackground, logoImage, promptImage, leftKeyImage, rightKeyImage;
    Image endingImage, endingLeftImage, endingRightImage;
    Image soundTitleImage, volumeImage, volumeOnImage, volumeOffImage, cancelKeyImage;
    Image splashImage, splashFinalImage, splashStartFrame, splashMiddleFrame, splashEndFrame;
    Image arrowImage, separatorImage, backgroundTile, tabDividerImage, statBarImage, symbolImage;
    Image markerImage, digitImage, barFrameImage, barBackImage, barCapImage, skillIcons, effectSheet;
    Image[] icons = new Image[12];
    Image[] portraitSprites = new Image[8];

    // 画面对象
    Dialog panels;
    DialogueState dialog;
    HudRenderer hud;
    MenuController menu;
    TextBox textBox;
    SoundPlayer soundPlayer;
    EventRunner eventRunner;
    SceneTransition sceneTransition;

    // 文字页（帮助、关于、剧情文字画面）
    String[] textLines = new String[0];
    int textLineCount = 0;
    int firstLine = 0;
    /**
     * The number of lines that fit 112 pixels at fontHeight plus 2 each: a 14-pixel font gives 112
     * / 16 = 7. This field is declared after font and fontHeight, so both are set when it runs.
     */
    int visibleLines = (155 - 43) / (fontHeight + 2);
    String currentLine;
    int textColor = 0xffffff;
    boolean centerText;
    int textDuration;
    byte textBoxed;
    short textBoxX, textBoxY, textBoxWidth, textBoxHeight;
    short textY;
    StringBuffer textContent;
    int textState;
    int textScroll;
    int dialogOffset = -100;
    FrameData speakerIcons = new FrameData();
    FrameData portraitAnims = new FrameData();
    {
        speakerIcons.widths = new short[8];
        speakerIcons.heights = new short[8];
        speakerIcons.images = new Image[8][];
        portraitAnims.widths = new short[8];
        portraitAnims.heights = new short[8];
        portraitAnims.loops = new byte[8];
        portraitAnims.cells = new short[8][];
    }
    FrameData effectData = new FrameData();
    {
        effectData.offsetsX = new short[8];
        effectData.offsetsY = new short[8];
        effectData.ys = new short[8];
        effectData.cells = new short[8][];
    }

    // 地图
    int mapId = -1;
    int nextMapId = -1;
    byte[] map;
    String[] mapBuffer;
    // 新游戏的地图号、主角位置和朝向
    int[] startPlace;
    // 出口：列、行、目标地图、主角x、主角y
    int[][] exits = new int[0][];
    int fadeOutDelay, fadeInDelay;
    /**
     * Indexed by the ground ids of the map grid and by animation image ids.
     */
    Image[] images = new Image[128];
    int mapColumns, mapRows;
    int tileWidth = 16, tileHeight = 16;
    int layerCount;
    short[][] objectGrid;
    short[] collisionMap;
    SpriteInfo[] mapObjects = new SpriteInfo[0];
    short[] wallIds;
    Footprint[] footprints;
    ObjectSprite[] objectTemplates;
    SpriteAnimation[] animations;
    short[] specialKinds = new short[0];
    int[] specialObjects;
    short[] spiritKinds = new short[0];
    int[][] capturedSpirits;
    int cameraX, cameraY;
    int firstRow, lastRow, firstColumn, lastColumn;
    int mapMinX, mapMinY, mapMaxX, mapMaxY;
    boolean mapSwitchPending = false;
    Vector eventLog = new Vector();
    int selfObjectIndex = -1;
    int targetObject = -1;
    short pendingObjectId = -1;
    int pendingEventId = -1;

    // 战斗
    BattleUnit hero;
    BattleUnit[] battleUnits;
    BattleUnit[] unitTemplates;
    boolean battleActive = false;
    byte leaderIndex = -1;
    int selectedMonster = -1;
    int[] attackerIds = {-1, -1, -1};
    // 敌人血条：0..2 为攻击主角的敌人，3 为主角选中的敌人
    int[] barY = {-26, -26, -26, -26};
    int[] barSpeed = {20, 20, 20, 20};
    int[] barBounce = {-1, -1, -1, -1};
    int[] barTimers = {30, 30, 30, 30};
    short[] monsterIcons = new short[0];
    int comboCount = 0;
    boolean attacking = false;
    boolean bonusFlag = false;

    // 脚本
    int mode = 401;
    Script[] scripts = new Script[0];
    short[] scriptIndex = new short[0];
    short[] scriptQueue;
    int queueHead = 0;
    int queueCount = 0;
    int queueGrowth = 8;
    byte[] scriptStates;
    int retryCount = 0;
    long waitDuration = 0L;
    long waitUntil = 0L;
    int cameraTrackCount = 0;
    int[] trackTargets = new int[8];
    boolean[] trackAbsolute = new boolean[8];
    int[] trackX = new int[8];
    int[] trackY = new int[8];
    int[] trackSpeed = new int[8];
    boolean[] trackActive = new boolean[8];
    byte[] trackFlags = new byte[8];
    int[] resourceIds;
    ResourceLoader resources;
    int pendingScreen = -1;
    boolean loseFlag = false;
    boolean winFlag = false;
    boolean[] switches = new boolean[0];
    boolean[] switchStarts;
    int[] switchIds = new int[0];
    // 任务：变量号、数值成对，及各自的文字
    int[] quests = new int[0];
    String[] questTexts = new String[0];
    SwitchSequence[] switchSequences;
    int[] variables = new int[64];

    public GameContext(GameCanvas canvas) {
        // MicroEmulator runs showNotify before the canvas becomes current, and a repaint served
        // then fails; so the canvas is made current here, before any renderer exists.
        canvas.display.setCurrent(canvas);
        while (canvas.display.getCurrent() != canvas) {
            canvas.midlet.delay(10);
        }
        // The size is read once the canvas is current.
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        menuBackground = loadImage("menu_background");
        separatorImage = loadImage("separator");
        arrowImage = loadImage("arrow");
        backgroundTile = loadImage("background_tile");
        logoImage = loadImage("logo");
        promptImage = loadImage("prompt");
        leftKeyImage = loadImage("left_key");
        rightKeyImage = loadImage("right_key");
        splashImage = loadImage("splash");
        splashFinalImage = loadImage("splash_final");
        splashStartFrame = loadImage("splash_start");
        splashMiddleFrame = loadImage("splash_middle");
        splashEndFrame = loadImage("splash_end");
        digitImage = loadImage("digits");
        effectSheet = loadImage("effect_sheet");
        barFrameImage = loadImage("bar_frame");
        barBackImage = loadImage("bar_back");
        barCapImage = loadImage("bar_cap");
        skillIcons = loadImage("skill_icons");
        tabDividerImage = loadImage("tab_divider");
        statBarImage = loadImage("stat_bar");
        symbolImage = loadImage("symbol");
        panels = new Dialog(this);
        dialog = new DialogueState(this);
        hud = new HudRenderer(this);
        menu = new MenuController(this);
        textBox = new TextBox(this);
        // The world and scripts are read once here. startNewGame and loadGame rely on the
        // templates, the start record and the switch start values these calls set.
        loadWorld();
        loadScripts();
        readSaveSlots();
    }

    /**
     * Loads /img/name.png from the jar; a missing image gives null, which the drawing helpers
     * skip.
     */
    static Image loadImage(String name) {
        try {
            return Image.createImage("/img/" + name + ".png");
        } catch (Exception e) {
            System.out.println("no image " + name);
            return null;
        }
    }

    /** Loads the images of the image sound page, or lets them go. */
    final void loadSoundPage(boolean load) {
        soundTitleImage = load ? loadImage("sound_title") : null;
        volumeImage = load ? loadImage("volume") : null;
        volumeOnImage = load ? loadImage("volume_on") : null;
        volumeOffImage = load ? loadImage("volume_off") : null;
        cancelKeyImage = load ? loadImage("cancel_key") : null;
    }

    /** Loads the images of the ending page, or lets them go. */
    final void loadEnding(boolean load) {
        endingImage = load ? loadImage("ending") : null;
        endingLeftImage = load ? loadImage("ending_left") : null;
        endingRightImage = load ? loadImage("ending_right") : null;
    }

    /**
     * Reads a UTF-8 text resource into its lines.
     */
    static String[] loadLines(String path) {
        Vector lines = new Vector();
        try {
            // A missing resource gives a null stream, which fails on read and leaves an empty
            // array.
            InputStream in = GameContext.class.getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // read gives -1 at the end, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            // Lines split at '\n' only: "a\n\nb" gives "a", "" and "b", and a final newline adds
            // no empty line.
            for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
                lines.addElement(text.substring(start, end));
            }
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
        } catch (Exception e) {
            System.out.println("no text " + path);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // 绘制 ----------------------------------------------------------------

    final void beginFrame() {
        repaintNeeded = false;
        // The shadow is turned back on every frame, so setTextShadow(false) lasts one frame.
        textShadow = true;
        frameCounter++;
    }

    final void setColor(int color) {
        graphics.setColor(color);
    }

    final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    final int textWidth(String text) {
        return font.stringWidth(text);
    }

    final void setTextShadow(boolean shadow) {
        textShadow = shadow;
    }

    /**
     * Resets the clip to the whole screen; a true argument leaves it marked dirty for the next
     * frame.
     */
    final void clipScreen(boolean dirty) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        clipDirty = dirty;
    }

    final void drawString(String text, int x, int y, int anchor) {
        // The shadow is drawn in black one pixel down and right first, and the caller's colour is
        // restored for the text.
        if (textShadow) {
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.setColor(color);
        }
        graphics.drawString(text, x, y, anchor);
    }

    final void drawOutlinedString(String text, int x, int y, int outline, int fill) {
        drawOutlinedString(text, x, y, outline, fill, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text in the fill colour over a one-pixel outline. An x of 999 centres the text on the
     * screen; an anchor of 0 means top left.
     */
    final void drawOutlinedString(String text, int x, int y, int outline, int fill, int anchor) {
        // 999 asks for centring and overrides any anchor given.
        if (x == 999) {
            x = screenWidth >> 1;
            anchor = Graphics.TOP | Graphics.HCENTER;
        } else if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // Four one-pixel offsets make the outline, and the fill drawn last covers their centre.
        // The graphics colour is left at fill.
        graphics.setColor(outline);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(fill);
        graphics.drawString(text, x, y, anchor);
    }

    final void drawValue(int x, int y, int value, int anchor) {
        drawString(String.valueOf(value), x, y, anchor);
    }

    static int parseNumber(String text) {
        return Integer.parseInt(text);
    }

    /**
     * Draws value with one w x h cell of the digit strip per digit, or with the font when there
     * is no strip. Returns the drawn width.
     */
    final int drawNumber(Image digits, int value, int x, int y, int w, int h) {
        String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++) {
            // A minus sign gives a negative digit. With a strip, its cell is left empty but still
            // counted, so -25 draws 2 and 5 at x + w and x + 2w and returns 3w.
            int digit = text.charAt(i) - '0';
            if (digits == null) {
                drawString(text.substring(i, i + 1), x + i * w, y, Graphics.TOP | Graphics.LEFT);
            } else if (digit >= 0) {
                drawRegion(digit * w, 0, w, h, x + i * w, y, digits);
            }
        }
        return text.length() * w;
    }

    final void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /**
     * Turns the flip and rotation values the art data uses (8192 mirror, 16384 flip, 90/180/270
     * counter-clockwise) into a Sprite transform.
     */
    static int toTransform(int manipulation) {
        boolean mirror = (manipulation & 8192) != 0;
        // The low nine bits hold the rotation, 0 to 511. Only 90, 180 and 270, after % 360, turn
        // the image.
        int rotation = manipulation & 0x1ff;
        // A flip is a mirror turned half round, so it toggles mirror and adds 180. For example,
        // 16384 | 90 becomes a mirror with 270, which gives TRANS_MIRROR_ROT90.
        if ((manipulation & 16384) != 0) {
            mirror = !mirror;
            rotation += 180;
        }
        // Sprite's rotations turn clockwise, so a counter-clockwise 90 is TRANS_ROT270 and 270 is
        // TRANS_ROT90.
        switch (rotation % 360) {
        case 90:
            return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
        case 180:
            return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        case 270:
            return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
        default:
            return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    static void drawSprite(Graphics g, Image image, int x, int y, int manipulation) {
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toTransform(manipulation), x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A null image draws from the snapshot, the frozen screen the transitions move. */
    final void drawRegion(int sx, int sy, int w, int h, int x, int y, Image image) {
        // A null image draws from snapshot instead.
        drawRegion(graphics, image == null ? snapshot : image, x, y, w, h, sx, sy, 0);
    }

    /**
     * Draws the w x h region at (sx, sy) of image at (x, y), cut to the image's edges.
     */
    final void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int sx, int sy, int manipulation) {
        if (image == null) {
            return;
        }
        // Width and height are cut to what is left of the image right of sx and below sy: a
        // 40-pixel-wide image with sx 32 and w 16 draws 8 pixels. A region starting outside the
        // image draws nothing.
        w = Math.min(w, image.getWidth() - sx);
        h = Math.min(h, image.getHeight() - sy);
        if (w > 0 && h > 0 && sx >= 0 && sy >= 0) {
            g.drawRegion(image, sx, sy, w, h, toTransform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Frame n of a strip of w x h frames. */
    final void drawFrame(Image image, int frame, int x, int y, int w, int h) {
        // Frame n starts at n * w in the strip's top row.
        drawRegion(graphics, image, x, y, w, h, frame * w, 0, 0);
    }

    final void drawFrame(int x, int y, int w, int h, int frame, Image image) {
        drawFrame(image, frame, x, y, w, h);
    }

    /** Frame n of a strip of square frames as tall as the image. */
    final void drawFrame(Image sheet, int frame, int manipulation, int x, int y) {
        if (sheet != null) {
            int size = sheet.getHeight();
            // Frame n starts at n times the image height.
            drawRegion(graphics, sheet, x, y, size, size, frame * size, 0, manipulation);
        }
    }

    /**
     * Fills a rectangle with an ARGB colour; a colour with no alpha byte is drawn opaque.
     */
    final void fillColorRect(int x, int y, int w, int h, int argb) {
        // A colour with alpha byte 0 is drawn opaque through setColor, which uses the low 24 bits.
        // Any other alpha blends row by row through drawRGB. w must not be negative, since it
        // sizes the row.
        if ((argb >>> 24) == 0) {
            setColor(argb);
            fillRect(x, y, w, h);
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
            graphics.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    final void drawLeftSoftKey(String label) {
        drawOutlinedString(label, 2, screenHeight - fontHeight - 2, 0, 0xffffff);
    }

    final void drawRightSoftKey(String label) {
        drawOutlinedString(label, screenWidth - textWidth(label) - 2, screenHeight - fontHeight - 2, 0, 0xffffff);
    }

    /** Clears the left soft key's corner to black and writes label there. */
    final void setLeftLabel(String label) {
        setColor(0);
        fillRect(0, screenHeight - fontHeight - 4, Math.max(32, textWidth(label) + 4), fontHeight + 4);
        drawOutlinedString(label, 2, screenHeight - fontHeight - 2, 0, 0xffffff);
    }

    /** Clears the right soft key's corner to black and writes label there. */
    final void setRightLabel(String label) {
        int w = Math.max(32, textWidth(label) + 4);
        setColor(0);
        fillRect(screenWidth - w, screenHeight - fontHeight - 4, w, fontHeight + 4);
        drawOutlinedString(label, screenWidth - textWidth(label) - 2, screenHeight - fontHeight - 2, 0, 0xffffff);
    }

    final void drawPanel(int x, int y, int w, int h) {
        drawPanel(x, y, w, h, 0x82623c, 0xc4ac88, 0, false, 4, 4);
    }

    /**
     * A rounded box in the fill colour with a border; a shadowed panel gets a shadow-coloured copy
     * one pixel down and right first.
     */
    final void drawPanel(int x, int y, int w, int h, int border, int fill, int shadowColor, boolean shadow, int arcW, int arcH) {
        if (shadow) {
            setColor(shadowColor);
            // The shadow goes first, so the fill covers all of it but the one-pixel rim at right
            // and bottom.
            graphics.fillRoundRect(x + 1, y + 1, w, h, arcW, arcH);
        }
        setColor(fill);
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
        setColor(border);
        // drawRoundRect covers one pixel more than its width and height, so the border is drawn at
        // w - 1 by h - 1 to sit on the fill's edge.
        graphics.drawRoundRect(x, y, w - 1, h - 1, arcW, arcH);
    }

    /**
     * Stores the popup rectangle; the text goes in only when the box fits on the screen.
     */
    final boolean setPopupBounds(int x, int y, int w, int h, boolean keepInside) {
        popupX = x;
        popupY = y;
        popupWidth = w;
        popupHeight = h;
        popupTextX = x + 8;
        // The rectangle is stored in every case. With keepInside false the result is always true.
        return !keepInside || (x >= 0 && y >= 0 && x + w <= screenWidth && y + h <= screenHeight);
    }

    final int getHighlightColor() {
        // The highlight alternates colour each tick.
        return tick % 2 == 0 ? 0x82623c : 0x9c7a4e;
    }

    /**
     * The box behind the dialog text, in the style of the given alignment.
     */
    final void drawDialogBox(int x, int y, int w, int h, int alignment) {
        // Alignment 2 takes the darker and more opaque of the two see-through fills.
        fillColorRect(x, y, w, h, alignment == 2 ? 0xd0100804 : 0xb0201008);
        setColor(0xc8a060);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /** The small speech arrow, w wide and h tall, under (direction 1) or above (0) a dialog box. */
    final void drawArrow(int x, int y, int w, int h, int direction, Image image) {
        setColor(0xc8a060);
        if (direction == 1) {
            // Direction 1 puts the point at y + h, below the base. Any other value puts it at y,
            // above.
            graphics.fillTriangle(x - (w >> 1), y, x + (w >> 1), y, x, y + h);
        } else {
            graphics.fillTriangle(x - (w >> 1), y + h, x + (w >> 1), y + h, x, y);
        }
    }

    /** Step frame of portrait animation id: the sheet cell its cell list names. */
    final void drawAnimFrame(Image[] sheets, int id, int frame, int x, int y) {
        int w = portraitAnims.widths[id];
        // frame indexes the animation's cell list, and the cell picks the w-wide column of the
        // sheet.
        drawRegion(graphics, sheets[id], x, y, w, portraitAnims.heights[id], portraitAnims.cells[id][frame] * w, 0, 0);
    }

    final void drawAnimation(Graphics g, SpriteAnimation animation, int x, int y) {
        drawAnimationFrame(animation.animId, animation.frame, x, y);
    }

    /**
     * Frame n of an animation, its feet at (x, y): the frame's region of the animation's image,
     * centred on x and standing on y.
     */
    final void drawAnimationFrame(int animId, int frame, int x, int y) {
        // A 24 by 32 frame drawn at (100, 200) covers 88 to 112 across and 168 to 200 down.
        Bounds piece = animations[animId].frames[frame];
        drawRegion(graphics, images[piece.imageId], x - (piece.width >> 1), y - piece.height, piece.width, piece.height,
                piece.x, piece.y, 0);
    }

    /** Step frame of effect id: the effect sheet's frame its cell list names. */
    final void drawEffect(Graphics g, int id, int frame, int x, int y) {
        drawFrame(effectSheet, effectData.cells[id][frame], 0, x, y);
    }

    /** The ground tiles in view; each tile is the id of its image. */
    final void drawWorld() {
        if (map == null) {
            return;
        }
        // The rows and columns are the ones focusCamera sets, end exclusive.
        for (int row = firstRow; row < lastRow; row++) {
            for (int col = firstColumn; col < lastColumn; col++) {
                // Ground ids are single digits from the map grid and index images. drawImage skips
                // a null image.
                drawImage(images[map[row * mapColumns + col]], col * tileWidth - cameraX, row * tileHeight - cameraY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** The loading text, over whatever the screen shows. */
    final void drawCurrentScreen() {
        // >> binds looser than -, so y is (screenHeight - fontHeight) / 2, which centres the line.
        drawOutlinedString("载入中", 999, screenHeight - fontHeight >> 1, 0, 0xffffff);
    }

    final void onResize() {
        dialog = new DialogueState(this);
    }

    /** The menu's flags changed: it is painted again. */
    final void refreshMenu() {
        repaintNeeded = true;
    }

    final void clearLastKey() {
        lastKey = 0;
    }

    // 规则 ----------------------------------------------------------------

    static void fill(short[] array, short value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    static void fill(byte[] array, byte value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /** Animation slot of a facing: up 0, down 1, left 2, right 3. */
    static int dirSlot(byte direction) {
        // Any value other than 2, 8 or 4 gives slot 3.
        return direction == 2 ? 0 : direction == 8 ? 1 : direction == 4 ? 2 : 3;
    }

    static int[] appendIndex(int[] array, int value) {
        // A null array counts as empty. The result is always a new array, one longer, with the
        // value last.
        int length = array == null ? 0 : array.length;
        int[] grown = new int[length + 1];
        for (int i = 0; i < length; i++) {
            grown[i] = array[i];
        }
        grown[length] = value;
        return grown;
    }

    static int[] removeIndex(int[] array, int index) {
        // index must lie within the array. The result is a new array, one shorter, in the same
        // order.
        int[] shrunk = new int[array.length - 1];
        for (int i = 0, j = 0; i < array.length; i++) {
            if (i != index) {
                shrunk[j++] = array[i];
            }
        }
        return shrunk;
    }

    /** A roll that succeeds chance times out of total. */
    final boolean roll(int chance, int total) {
        // total must be above 0. roll(1, 4) succeeds about one time in four.
        return Math.abs(random.nextInt()) % total < chance;
    }

    /** The hero's counters, which scripts set as slot values and test as conditions. */
    final int getCounter(int id) {
        return hero.counters[id];
    }

    /** A reward: one more of the hero's counter id; returns the new count. */
    final int incrementCounter(int id) {
        return ++hero.counters[id];
    }

    final void setCounter(int slot, int value) {
        hero.counters[slot] = value;
    }

    /**
     * Centres the view on the hero (30 px above its feet) or on (x, y), kept inside the map, and
     * sets the rows and columns in view; a map smaller than the screen is centred.
     */
    final void focusCamera(boolean onHero, int x, int y) {
        if (onHero) {
            x = hero.x;
            // The view follows a point 30 pixels above the hero's feet.
            y = hero.y - 30;
        }
        cameraX = clampView(x - (screenWidth >> 1), mapColumns * tileWidth, screenWidth);
        cameraY = clampView(y - (screenHeight >> 1), mapRows * tileHeight, screenHeight);
        // Objects stand on their tile and reach up and sideways, so the cells a little past the
        // view are drawn too.
        firstRow = Math.max(0, cameraY / tileHeight);
        lastRow = Math.min(mapRows, (cameraY + screenHeight) / tileHeight + 3);
        firstColumn = Math.max(0, cameraX / tileWidth - 2);
        lastColumn = Math.min(mapColumns, (cameraX + screenWidth) / tileWidth + 3);
    }

    private static int clampView(int origin, int mapSize, int viewSize) {
        if (mapSize <= viewSize) {
            // By the same precedence this is (mapSize - viewSize) >> 1, a negative origin that
            // centres a small map. A 160-pixel map in a 176-pixel view gives -8.
            return mapSize - viewSize >> 1;
        }
        // A larger map keeps the origin between 0 and mapSize - viewSize, so nothing outside the
        // map comes into view.
        return Math.max(0, Math.min(mapSize - viewSize, origin));
    }

    /**
     * Starts the fade to black of a map change; the change waits outDelay ms on the black screen
     * before the next map and inDelay ms after it before the fade in.
     */
    final void startFade(int outDelay, int inDelay) {
        effects[1] = true;
        fadeStep = 0;
        fadeOutDelay = outDelay;
        fadeInDelay = inDelay;
    }

    final void setAnimation(int slotId, BattleUnit unit) {
        unit.animId = (short) slotId;
        unit.frame = 0;
    }

    /** Recomputes an object's box from its position and the frame it shows. */
    final void refreshUnit(int index) {
        SpriteInfo object = mapObjects[index];
        Bounds piece = animations[object.sprite.animId].frames[object.sprite.frame];
        // The box matches drawAnimationFrame: centred on x, with its bottom at y.
        object.left = (short) (object.x - (piece.width >> 1));
        object.top = (short) (object.y - piece.height);
        object.width = piece.width;
        object.height = piece.height;
    }

    /** Moves an animation on by one tick; it returns to its first frame after the last. */
    final void animate(SpriteAnimation animation) {
        ObjectSprite sprite = (ObjectSprite) animation;
        Bounds[] frames = animations[sprite.animId].frames;
        // A frame stays for its ticks count of calls, and a count of 0 or 1 moves on every call.
        // The animation passed in must be an ObjectSprite.
        if (++sprite.tick >= frames[sprite.frame].ticks) {
            sprite.tick = 0;
            sprite.frame = (sprite.frame + 1) % frames.length;
        }
    }

    // 世界数据 ------------------------------------------------------------

    /**
     * Reads /data/world.txt into the templates, the footprints and the hero's start; the maps
     * stay in mapBuffer until loadMap reads one. A line is a record of space-separated numbers,
     * and a line starting with # is a comment:
     * anim id count, then count lines x y width height ticks: animation id draws image id;
     * object template category kind footprint anim: an object template;
     * footprint id rows cols offsetX offsetY, then rows lines of cols collision values;
     * unit template kind life energy skillCost up down left right idle: a unit template;
     * start map x y direction stage: where a new game begins, and its story stage;
     * special kind...: the object kinds whose type changes are not logged;
     * icons frame...: each unit kind's icon in the effect sheet, -1 for none;
     * effect id offsetX offsetY anchorY frame...: an effect drawn from the effect sheet;
     * map id cols rows tileWidth tileHeight layers, then rows lines of ground image ids (one
     * digit a cell), rows lines of collision (one digit a cell), its objects
     * (put id template layer x y dialogId, and wall for an object drawn once behind its layer),
     * its exits (exit col row map heroX heroY), and end.
     */
    final void loadWorld() {
        mapBuffer = loadLines("/data/world.txt");
        Vector anims = new Vector(), objects = new Vector(), prints = new Vector(), units = new Vector();
        for (int i = 0; i < mapBuffer.length; i++) {
            String kind = mapBuffer[i].trim();
            // Only record lines start with a word; a map's rows of digits are read by loadMap.
            int[] w = kind.length() > 0 && kind.charAt(0) >= 'a' ? numbers(kind) : null;
            if (w == null || kind.startsWith("map ")) {
                continue;
            } else if (kind.startsWith("anim ")) {
                SpriteAnimation animation = new SpriteAnimation();
                animation.animId = (short) w[0];
                animation.frames = new Bounds[w[1]];
                for (int f = 0; f < w[1]; f++) {
                    // Records with a count consume the lines after them through ++i, so those
                    // lines are never read as records.
                    int[] b = numbers(mapBuffer[++i]);
                    Bounds piece = animation.frames[f] = new Bounds();
                    piece.imageId = (short) w[0];
                    piece.x = (short) b[0];
                    piece.y = (short) b[1];
                    piece.width = (short) b[2];
                    piece.height = (short) b[3];
                    piece.ticks = (short) b[4];
                }
                // put stores each entry at its id, so the arrays built below are indexed by id. An
                // id never defined leaves a null slot.
                put(anims, w[0], animation);
            } else if (kind.startsWith("object ")) {
                put(objects, w[0], new ObjectSprite((byte) w[1], (short) w[2], (short) w[3], (short) w[4]));
            } else if (kind.startsWith("footprint ")) {
                Footprint footprint = new Footprint();
                footprint.rows = w[1];
                footprint.cols = w[2];
                footprint.offsetX = w[3];
                footprint.offsetY = w[4];
                footprint.cells = new int[w[1]][];
                for (int r = 0; r < w[1]; r++) {
                    footprint.cells[r] = numbers(mapBuffer[++i]);
                }
                put(prints, w[0], footprint);
            } else if (kind.startsWith("unit ")) {
                BattleUnit template = new BattleUnit(this);
                template.kind = (short) w[1];
                // Highest and current life both start at the record's life. baseLife and
                // baseEnergy keep the level-1 values that setLevel scales from.
                template.lifeStats[0] = template.lifeStats[1] = w[2];
                template.battleStats[0] = w[3];
                template.skillCost = w[4];
                for (int s = 0; s < 4; s++) {
                    template.slotIds[s] = (short) w[5 + s];
                }
                template.idleAnim = (short) w[9];
                template.baseLife = w[2];
                template.baseEnergy = w[3];
                put(units, w[0], template);
            } else if (kind.startsWith("start ")) {
                // The whole record is kept: map, x, y, direction and stage, which startNewGame
                // reads in that order.
                startPlace = w;
            } else if (kind.startsWith("special ")) {
                specialKinds = toShorts(w);
            } else if (kind.startsWith("icons ")) {
                monsterIcons = toShorts(w);
            } else if (kind.startsWith("effect ")) {
                // The effect arrays hold 8 entries, so effect ids run 0 to 7.
                effectData.offsetsX[w[0]] = (short) w[1];
                effectData.offsetsY[w[0]] = (short) w[2];
                effectData.ys[w[0]] = (short) w[3];
                effectData.cells[w[0]] = toShorts(tail(w, 4));
            }
        }
        animations = new SpriteAnimation[anims.size()];
        anims.copyInto(animations);
        objectTemplates = new ObjectSprite[objects.size()];
        objects.copyInto(objectTemplates);
        footprints = new Footprint[prints.size()];
        prints.copyInto(footprints);
        unitTemplates = new BattleUnit[units.size()];
        units.copyInto(unitTemplates);
    }

    /** The numbers of a data line, its leading word left out. */
    static int[] numbers(String line) {
        Vector values = new Vector();
        int start = -1;
        // The added space ends a number that closes the line.
        line = line + " ";
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            // Any character other than a digit or '-' ends a number, so words are skipped: "exit 4
            // 7 2 40 96" gives {4, 7, 2, 40, 96}. A '-' standing alone throws
            // NumberFormatException.
            boolean digit = (ch >= '0' && ch <= '9') || ch == '-';
            if (digit && start < 0) {
                start = i;
            } else if (!digit && start >= 0) {
                values.addElement(Integer.valueOf(line.substring(start, i)));
                start = -1;
            }
        }
        return toInts(values);
    }

    /** The values of a record from the given one on. */
    private static int[] tail(int[] values, int from) {
        int[] rest = new int[values.length - from];
        System.arraycopy(values, from, rest, 0, rest.length);
        return rest;
    }

    private static void put(Vector table, int index, Object entry) {
        if (table.size() <= index) {
            table.setSize(index + 1);
        }
        table.setElementAt(entry, index);
    }

    /**
     * Reads /data/scripts.txt into scripts (in file order, the order they are tried), scriptIndex,
     * the switches, the switch sequences, the portraits and the speaker icons. Lines:
     * script id, then its conditions, each leaving out what is absent:
     *   mode m (401 + m) | area map x y width height | done id... | pending id... | map id |
     *   notmap id... | min counter value... | max counter value... | block target x | item id |
     *   second id x | event id | talk map object | var id op value... | keydown k | keyhit k,
     * then its commands, do command [b bytes] [s shorts] [i ints], each followed by its strings
     * on text lines (\n is a newline), and end;
     * switch id on; sequence map object startScript startDialog middleScript middleDialog
     * endScript endDialog; portrait id width height loops frame... (image portrait<id>);
     * icon id width height (image icon<id>); quest variable value text (a line of the quest
     * list while the variable is at least the value).
     */
    final void loadScripts() {
        String[] lines = loadLines("/data/scripts.txt");
        Vector all = new Vector(), sequences = new Vector();
        Script script = null;
        Vector commands = null, bytes = null, shorts = null, ints = null, strings = null;
        int maxId = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            String[] w = words(line);
            // Numbers are taken after the first word, so a keyword holding digits is never read as
            // a value.
            int[] n = numbers(line.substring(w.length > 0 ? w[0].length() : 0));
            // An empty line has no words and is treated as a comment.
            String kind = w.length > 0 ? w[0] : "#";
            if (kind.equals("script")) {
                script = new Script();
                script.id = (short) n[0];
                maxId = Math.max(maxId, n[0]);
                commands = new Vector();
                bytes = new Vector();
                shorts = new Vector();
                ints = new Vector();
                strings = new Vector();
            } else if (kind.equals("do")) {
                commands.addElement(new Integer(n[0]));
                Vector stream = null;
                // From the third word on, b, s or i picks the stream the values after it go to,
                // and every value must follow one of them. The streams gather all do lines of the
                // script in order, so each command's operands sit one after another in their
                // stream.
                for (int k = 2; k < w.length; k++) {
                    if (w[k].equals("b")) {
                        stream = bytes;
                    } else if (w[k].equals("s")) {
                        stream = shorts;
                    } else if (w[k].equals("i")) {
                        stream = ints;
                    } else {
                        stream.addElement(Integer.valueOf(w[k]));
                    }
                }
            } else if (kind.equals("text")) {
                StringBuffer text = new StringBuffer();
                // The text starts five characters after "text", past the keyword and one
                // separator. Only \n becomes a newline; any other backslash is kept as it is.
                String raw = lines[i].substring(lines[i].indexOf("text") + 5);
                for (int k = 0; k < raw.length(); k++) {
                    if (raw.charAt(k) == '\\' && k + 1 < raw.length() && raw.charAt(k + 1) == 'n') {
                        text.append('\n');
                        k++;
                    } else {
                        text.append(raw.charAt(k));
                    }
                }
                strings.addElement(text);
            } else if (kind.equals("end")) {
                script.commands = new byte[commands.size()];
                script.byteData = new byte[bytes.size()];
                for (int k = 0; k < script.commands.length; k++) {
                    script.commands[k] = (byte) ((Integer) commands.elementAt(k)).intValue();
                }
                for (int k = 0; k < script.byteData.length; k++) {
                    script.byteData[k] = (byte) ((Integer) bytes.elementAt(k)).intValue();
                }
                script.shortData = toShorts(toInts(shorts));
                script.intData = toInts(ints);
                script.strings = new StringBuffer[strings.size()];
                strings.copyInto(script.strings);
                // A script joins the list only at its end line. Condition, do and text lines
                // change the script being built, so each must come after a script line.
                all.addElement(script);
            } else if (kind.equals("mode")) {
                script.requiredMode = (byte) n[0];
            } else if (kind.equals("area")) {
                script.areaMapId = (short) n[0];
                script.areaX = (short) n[1];
                script.areaY = (short) n[2];
                script.areaWidth = (short) n[3];
                script.areaHeight = (short) n[4];
            } else if (kind.equals("done")) {
                script.doneCount = n.length;
                script.requiredDone = toShorts(n);
            } else if (kind.equals("pending")) {
                script.pendingCount = n.length;
                script.requiredPending = toShorts(n);
            } else if (kind.equals("map")) {
                script.mapId = (short) n[0];
            } else if (kind.equals("notmap")) {
                script.excludedCount = n.length;
                script.excludedMaps = toShorts(n);
            } else if (kind.equals("min") || kind.equals("max")) {
                // Pairs of counter id and value; an odd trailing number is dropped.
                short[] ids = new short[n.length / 2];
                int[] values = new int[n.length / 2];
                for (int k = 0; k < ids.length; k++) {
                    ids[k] = (short) n[2 * k];
                    values[k] = n[2 * k + 1];
                }
                if (kind.equals("min")) {
                    script.minCounterCount = ids.length;
                    script.minCounterIds = ids;
                    script.minCounterValues = values;
                } else {
                    script.maxCounterCount = ids.length;
                    script.maxCounterIds = ids;
                    script.maxCounterValues = values;
                }
            } else if (kind.equals("block")) {
                script.blockTarget = (short) n[0];
                script.blockObjectId = (short) n[1];
            } else if (kind.equals("item")) {
                script.itemId = (short) n[0];
            } else if (kind.equals("second")) {
                script.secondaryId = (short) n[0];
                script.secondaryObjectId = (short) n[1];
            } else if (kind.equals("event")) {
                script.pendingEvent = n[0];
            } else if (kind.equals("talk")) {
                script.talkMapId = (short) n[0];
                script.talkObjectId = (short) n[1];
            } else if (kind.equals("var")) {
                // Triples of variable id, operator and value; leftover numbers are dropped.
                script.varCheckCount = n.length / 3;
                script.varIds = new short[n.length / 3];
                script.varOps = new short[n.length / 3];
                script.varValues = new int[n.length / 3];
                for (int k = 0; k < script.varCheckCount; k++) {
                    script.varIds[k] = (short) n[3 * k];
                    script.varOps[k] = (short) n[3 * k + 1];
                    script.varValues[k] = n[3 * k + 2];
                }
            } else if (kind.equals("keydown")) {
                script.keyDown = (byte) n[0];
            } else if (kind.equals("keyhit")) {
                script.keyHit = (byte) n[0];
            } else if (kind.equals("switch")) {
                // Switch values are kept by position in file order, in step with switchIds, not by
                // switch id.
                switchIds = appendIndex(switchIds, n[0]);
                boolean[] grown = new boolean[switchIds.length];
                System.arraycopy(switches, 0, grown, 0, switches.length);
                grown[switches.length] = n[1] == 1;
                switches = grown;
            } else if (kind.equals("sequence")) {
                SwitchSequence sequence = new SwitchSequence();
                sequence.mapId = n[0];
                sequence.objectIndex = n[1];
                sequence.startScript = n[2];
                sequence.startDialog = (short) n[3];
                sequence.middleScript = n[4];
                sequence.middleDialog = (short) n[5];
                sequence.endScript = n[6];
                sequence.endDialog = (short) n[7];
                sequences.addElement(sequence);
            } else if (kind.equals("portrait")) {
                // Portrait and icon ids index arrays of 8, so they run 0 to 7.
                portraitAnims.widths[n[0]] = (short) n[1];
                portraitAnims.heights[n[0]] = (short) n[2];
                portraitAnims.loops[n[0]] = (byte) n[3];
                portraitAnims.cells[n[0]] = toShorts(tail(n, 4));
                portraitSprites[n[0]] = loadImage("portrait" + n[0]);
            } else if (kind.equals("quest")) {
                quests = appendIndex(quests, n[0]);
                quests = appendIndex(quests, n[1]);
                String[] texts = new String[questTexts.length + 1];
                System.arraycopy(questTexts, 0, texts, 0, questTexts.length);
                // Only the word after the value is kept, because words splits at spaces. A quest
                // text must contain no spaces.
                texts[questTexts.length] = w[3];
                questTexts = texts;
            } else if (kind.equals("icon")) {
                speakerIcons.widths[n[0]] = (short) n[1];
                speakerIcons.heights[n[0]] = (short) n[2];
                speakerIcons.images[n[0]] = new Image[] {loadImage("icon" + n[0])};
            }
        }
        scripts = new Script[all.size()];
        all.copyInto(scripts);
        // scriptIndex maps a script id to its place in scripts. Ids with no script keep 0 and so
        // point at the first script. scriptStates is sized by the highest id as well.
        scriptIndex = new short[maxId + 1];
        for (int i = 0; i < scripts.length; i++) {
            scriptIndex[scripts[i].id] = (short) i;
        }
        scriptStates = new byte[maxId + 1];
        // The switch values as read are kept so that a new game restarts from them.
        switchStarts = new boolean[switches.length];
        System.arraycopy(switches, 0, switchStarts, 0, switches.length);
        switchSequences = new SwitchSequence[sequences.size()];
        sequences.copyInto(switchSequences);
    }

    /** The space-separated words of a line. */
    static String[] words(String line) {
        Vector words = new Vector();
        line = line + " ";
        for (int start = 0, end; (end = line.indexOf(' ', start)) >= 0; start = end + 1) {
            if (end > start) {
                words.addElement(line.substring(start, end));
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    private static int[] toInts(Vector values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return result;
    }

    private static short[] toShorts(int[] values) {
        short[] result = new short[values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) values[i];
        }
        return result;
    }

    /** The quest page: the quests whose variable has reached its value. */
    final void showQuests() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < questTexts.length; i++) {
            // Quest i's variable and value sit at 2i and 2i + 1 of quests.
            if (variables[quests[2 * i]] >= quests[2 * i + 1]) {
                text.append(questTexts[i]).append('\n');
            }
        }
        // trim drops the newline after the last quest.
        wrapText(text.length() == 0 ? "暂无任务" : text.toString().trim(), 156);
    }

    // 存档 ----------------------------------------------------------------

    /**
     * Writes the game to the record store "save": the map, the hero, the story stage, the
     * variables, the script states, the switches and the event log. Returns whether it was
     * written.
     */
    final boolean saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order here is the record layout. loadGame reads the same fields in the
            // same order, and readSaveSlots skips the first four by size, so adding, removing or
            // moving a field means changing all three.
            out.writeInt(mapId);
            out.writeShort(hero.x);
            out.writeShort(hero.y);
            out.writeByte(hero.direction);
            out.writeInt(hero.level);
            // Only current life and energy are saved. Their highest values come back from the
            // level through setLevel when the game is loaded.
            out.writeInt(hero.lifeStats[1]);
            out.writeInt(hero.battleStats[1]);
            out.writeInt(hero.progress);
            out.writeInt(stage);
            writeInts(out, hero.counters);
            writeInts(out, variables);
            out.writeInt(scriptStates.length);
            // scriptStates and switches are written with their lengths, so loadGame sizes them
            // from the save rather than from the data files.
            out.write(scriptStates);
            out.writeInt(switches.length);
            for (int i = 0; i < switches.length; i++) {
                out.writeBoolean(switches[i]);
            }
            out.writeInt(eventLog.size());
            for (int i = 0; i < eventLog.size(); i++) {
                MapEvent event = (MapEvent) eventLog.elementAt(i);
                out.writeShort(event.mapId);
                out.writeShort(event.objectId);
                out.writeBoolean(event.moved);
                out.writeShort(event.destMapId);
                out.writeShort(event.x);
                out.writeShort(event.y);
                out.writeByte(event.moveFlags);
                out.writeShort(event.dialogId);
                out.writeBoolean(event.visible);
                out.writeShort(event.typeId);
                out.writeByte(event.action);
                out.writeShort(event.animId);
            }
            byte[] record = bytes.toByteArray();
            // A new store's first record gets id 1, so the first save adds it and every later save
            // overwrites record 1. The store holds one game.
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            // The first slot is refreshed at once to show the level just saved.
            readSaveSlots();
            return true;
        } catch (Exception e) {
            System.out.println("save " + e);
            return false;
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws java.io.IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** The saved game, or null when there is none. */
    private static DataInputStream readSave() {
        try {
            // false means no store is created when none exists. Any failure here, no store or no
            // record, gives null.
            RecordStore store = RecordStore.openRecordStore("save", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(record));
        } catch (Exception e) {
            return null;
        }
    }

    /** The first save slot reads the saved level, or 空存档 when nothing is saved. */
    final void readSaveSlots() {
        // A null stream throws on the first read and falls into the empty-slot text.
        DataInputStream in = readSave();
        try {
            // The skipped bytes are the map int (4), the hero's x and y shorts (2 + 2) and its
            // direction byte (1) that saveGame writes first, so the next int is the level.
            // Changing the head of the save layout means changing this count.
            in.skipBytes(4 + 2 + 2 + 1);
            levelValues[0] = in.readInt();
            saveSlots[0] = "等级" + levelValues[0];
        } catch (Exception e) {
            saveSlots[0] = "空存档";
        }
    }

    /**
     * Restores the saved game on its map, with the scripts stopped and the queue empty, and
     * fades it in. Returns false when nothing is saved.
     */
    final boolean loadGame() {
        DataInputStream in = readSave();
        if (in == null) {
            return false;
        }
        try {
            int savedMap = in.readInt();
            // The hero starts from template 0 so that setLevel below has its base life and energy.
            // The saved current life and energy then replace the template's.
            hero = new BattleUnit(unitTemplates[0]);
            hero.x = in.readShort();
            hero.y = in.readShort();
            hero.direction = in.readByte();
            setLevel(hero, in.readInt());
            hero.lifeStats[1] = in.readInt();
            hero.battleStats[1] = in.readInt();
            hero.progress = in.readInt();
            stage = in.readInt();
            // These arrays take the saved lengths, not the current ones.
            hero.counters = readInts(in);
            variables = readInts(in);
            scriptStates = new byte[in.readInt()];
            in.readFully(scriptStates);
            switches = new boolean[in.readInt()];
            for (int i = 0; i < switches.length; i++) {
                switches[i] = in.readBoolean();
            }
            // The event log is rebuilt before loadMap, which applies it to the map's objects.
            eventLog.removeAllElements();
            for (int i = in.readInt(); i > 0; i--) {
                MapEvent event = new MapEvent();
                event.mapId = in.readShort();
                event.objectId = in.readShort();
                event.moved = in.readBoolean();
                event.destMapId = in.readShort();
                event.x = in.readShort();
                event.y = in.readShort();
                event.moveFlags = in.readByte();
                event.dialogId = in.readShort();
                event.visible = in.readBoolean();
                event.typeId = in.readShort();
                event.action = in.readByte();
                event.animId = in.readShort();
                eventLog.addElement(event);
            }
            // Every script starts again from its first command, with its stream positions at 0.
            for (int i = 0; i < scripts.length; i++) {
                scripts[i].pc = scripts[i].bytePos = scripts[i].shortPos = scripts[i].intPos = scripts[i].stringPos = 0;
                scripts[i].blocked = false;
            }
            queueCount = 0;
            battleActive = false;
            battleUnits = null;
            clearBattleBars();
            gameOver = false;
            // loadMap reads the hero's slot animations and position, so the hero is complete
            // before it runs.
            setAnimation(hero.slotIds[dirSlot(hero.direction)], hero);
            loadMap(savedMap);
            state = 300;
            mode = 401;
            fadeStep = 0;
            effects[0] = true;
            return true;
        } catch (Exception e) {
            System.out.println("load " + e);
            return false;
        }
    }

    /**
     * A new game: the start map, the hero from unit template 0, an empty event log, and the
     * story from its start: variables and script states at 0, the switches at their start
     * values, the scripts stopped, the queue empty, no battle and no game over.
     */
    final void startNewGame() {
        eventLog.removeAllElements();
        // Variables and script states restart at 0 and keep the lengths they have.
        variables = new int[variables.length];
        scriptStates = new byte[scriptStates.length];
        // Switches restart from the values loadScripts read. They are copied, so the start values
        // stay as they were.
        switches = new boolean[switchStarts.length];
        System.arraycopy(switchStarts, 0, switches, 0, switches.length);
        for (int i = 0; i < scripts.length; i++) {
            scripts[i].pc = scripts[i].bytePos = scripts[i].shortPos = scripts[i].intPos = scripts[i].stringPos = 0;
            scripts[i].blocked = false;
        }
        queueCount = 0;
        battleActive = false;
        battleUnits = null;
        gameOver = false;
        hero = new BattleUnit(unitTemplates[0]);
        hero.x = (short) startPlace[1];
        hero.y = (short) startPlace[2];
        hero.direction = (byte) startPlace[3];
        stage = startPlace[4];
        setAnimation(hero.slotIds[dirSlot(hero.direction)], hero);
        clearBattleBars();
        // loadMap comes after the other changes because it reads the event log and the hero.
        loadMap(startPlace[0]);
        state = 300;
        mode = 401;
    }

    /** A loaded or new game: no monster selected, and every bar back at its drop-in start. */
    private void clearBattleBars() {
        selectedMonster = -1;
        // These are the fields' initial values.
        attackerIds[0] = attackerIds[1] = attackerIds[2] = -1;
        for (int i = 0; i < 4; i++) {
            barY[i] = -26;
            barSpeed[i] = 20;
            barBounce[i] = -1;
            barTimers[i] = 30;
        }
    }

    /**
     * Reads map id from mapBuffer into the grid, the collision map and the objects, loads the
     * images it names, applies the event log's changes to its objects and puts the view on the
     * hero.
     */
    final void loadMap(int id) {
        int line = 0;
        int[] w = null;
        // Scans from the top of the world file for the map record with this id. An id with no
        // record runs off the end of mapBuffer and throws.
        while (!mapBuffer[line].trim().startsWith("map ") || (w = numbers(mapBuffer[line]))[0] != id) {
            line++;
        }
        mapId = id;
        mapColumns = w[1];
        mapRows = w[2];
        tileWidth = w[3];
        tileHeight = w[4];
        layerCount = w[5];
        mapMinX = 0;
        mapMinY = 0;
        mapMaxX = mapColumns * tileWidth;
        mapMaxY = mapRows * tileHeight;
        int cells = mapColumns * mapRows;
        ResourceLoader loader = new ResourceLoader(this);
        map = new byte[cells];
        collisionMap = new short[cells];
        for (int part = 0; part < 2; part++) {
            for (int r = 0; r < mapRows; r++) {
                String row = mapBuffer[++line].trim();
                for (int c = 0; c < mapColumns; c++) {
                    // One character per cell, so ground image ids and collision values run 0 to 9.
                    // A row shorter than mapColumns throws.
                    int value = row.charAt(c) - '0';
                    if (part == 0) {
                        map[r * mapColumns + c] = (byte) value;
                        loader.add(value);
                    } else {
                        collisionMap[r * mapColumns + c] = (short) value;
                    }
                }
            }
        }
        objectGrid = new short[layerCount][cells];
        for (int l = 0; l < layerCount; l++) {
            fill(objectGrid[l], (short) -1);
        }
        Vector objects = new Vector();
        Vector walls = new Vector();
        exits = new int[0][];
        // Object and exit records follow the two grids and run to the end line. Any other line in
        // between is read and passed over.
        for (String kind; !(kind = mapBuffer[++line].trim()).equals("end");) {
            w = numbers(kind);
            if (kind.startsWith("exit ")) {
                int[][] grown = new int[exits.length + 1][];
                System.arraycopy(exits, 0, grown, 0, exits.length);
                grown[exits.length] = w;
                exits = grown;
            } else if (kind.startsWith("put ")) {
                SpriteInfo object = new SpriteInfo();
                object.id = (short) w[0];
                object.sprite = new ObjectSprite(objectTemplates[w[1]]);
                object.layer = (byte) w[2];
                object.x = (short) w[3];
                object.y = (short) w[4];
                object.dialogId = (short) w[5];
                if (kind.endsWith("wall")) {
                    // A wall is recorded by its index in mapObjects, which is the object count
                    // just before it is added.
                    walls.addElement(new Short((short) objects.size()));
                }
                objects.addElement(object);
            }
        }
        mapObjects = new SpriteInfo[objects.size()];
        objects.copyInto(mapObjects);
        wallIds = new short[walls.size()];
        for (int i = 0; i < wallIds.length; i++) {
            wallIds[i] = ((Short) walls.elementAt(i)).shortValue();
        }
        // Objects are placed with their map-file state first. The event log below then changes
        // type, place, dialog, animation and visibility, and refreshUnit runs after it, so each
        // box follows the animation the events left.
        for (int i = 0; i < mapObjects.length; i++) {
            placeObject(i);
        }
        for (int i = 0; i < eventLog.size(); i++) {
            MapEvent event = (MapEvent) eventLog.elementAt(i);
            // Events match by map and object id. An event whose object is not on this map is left
            // alone.
            int index = eventRunner.indexOfUnit(event.objectId);
            if (event.mapId == mapId && index >= 0) {
                applyEvent(event, index);
            }
        }
        for (int i = 0; i < mapObjects.length; i++) {
            refreshUnit(i);
            loader.add(mapObjects[i].sprite.animId);
        }
        for (int i = 0; i < hero.slotIds.length; i++) {
            loader.add(hero.slotIds[i]);
        }
        loader.prepare();
        loader.load();
        loader.finish();
        // The hero's cell comes from its feet, with the tile size of the new map.
        hero.row = (byte) (hero.y / tileHeight);
        hero.col = (byte) (hero.x / tileWidth);
        focusCamera(true, 0, 0);
    }

    /**
     * Puts an object on its tile in the grid; a visible object with a footprint (category 1 or
     * 4) also fills its collision cells, the footprint ending at its tile.
     */
    private void placeObject(int index) {
        SpriteInfo object = mapObjects[index];
        ObjectSprite sprite = (ObjectSprite) object.sprite;
        Footprint footprint = footprints[sprite.footprintId];
        boolean solid = sprite.category == 1 || sprite.category == 4;
        // For a solid object, the footprint offset plus half a tile picks the cell its footprint
        // ends on. Other objects take the cell their own position falls in.
        int offsetX = solid ? footprint.offsetX + (tileWidth >> 1) : 0;
        int offsetY = solid ? footprint.offsetY + (tileHeight >> 1) : 0;
        object.row = (byte) ((object.y + offsetY) / tileHeight);
        object.col = (byte) ((object.x + offsetX) / tileWidth);
        // The grid holds one object index per cell and layer, with -1 for an empty cell. A later
        // object on the same cell replaces the earlier one's index.
        objectGrid[object.layer][object.row * mapColumns + object.col] = (short) index;
        if (solid && object.visible) {
            for (int r = 0; r < footprint.rows; r++) {
                for (int c = 0; c < footprint.cols; c++) {
                    // The footprint is laid so its bottom-right cell falls on the object's cell: a
                    // 2-row, 3-column footprint on row 5, column 10 fills rows 4 to 5 and columns
                    // 8 to 10. Footprints must fit inside the map from that corner.
                    collisionMap[(object.row - footprint.rows + r + 1) * mapColumns + object.col - footprint.cols + c + 1] =
                            (short) footprint.cells[r][c];
                }
            }
        }
    }

    /** Gives an object of the loaded map the change a script logged for it. */
    private void applyEvent(MapEvent event, int index) {
        // A negative type, dialog or animation in an event leaves that part as the map file set
        // it.
        if (event.typeId >= 0) {
            eventRunner.setUnitType(index, event.typeId);
        }
        if (event.moved) {
            eventRunner.setUnitPosition(event.objectId, event.x, event.y);
        }
        if (event.dialogId >= 0) {
            mapObjects[index].dialogId = event.dialogId;
        }
        if (event.animId >= 0) {
            ((ObjectSprite) mapObjects[index].sprite).action = event.action;
            mapObjects[index].sprite.animId = event.animId;
            mapObjects[index].sprite.frame = 0;
        }
        // The tile position is updated only when visibility actually changes.
        if (mapObjects[index].visible != event.visible) {
            mapObjects[index].visible = event.visible;
            eventRunner.updateTilePosition(index, 0, 0, true);
        }
    }

    /** Whether the hero's feet may stand on (x, y): inside the map and on a free cell. */
    final boolean isFree(int x, int y) {
        // The bounds are tested first, so a point off the map returns false without reading
        // collisionMap.
        return x >= mapMinX && y >= mapMinY && x < mapMaxX && y < mapMaxY
                && collisionMap[y / tileHeight * mapColumns + x / tileWidth] == 0;
    }

    /**
     * Sets a unit's level and the highest life and energy of that level: a tenth more of its
     * template's for each level above the first.
     */
    final void setLevel(BattleUnit unit, int level) {
        unit.level = level;
        // Integer arithmetic: base life 100 at level 4 gives 100 + 300 / 10 = 130, and level 1
        // gives the base.
        unit.lifeStats[0] = unit.baseLife + unit.baseLife * (level - 1) / 10;
        unit.battleStats[0] = unit.baseEnergy + unit.baseEnergy * (level - 1) / 10;
    }

    /** A new level fills life and keeps energy within its highest. */
    final void refillForLevel(BattleUnit unit, int level) {
        unit.lifeStats[1] = unit.lifeStats[0];
        unit.battleStats[1] = Math.min(unit.battleStats[1], unit.battleStats[0]);
    }

    /** Raises the hero's tier, which opens the menu's cells. */
    final void addProgress(int value) {
        hero.progress += value;
    }

    /**
     * A number that rises from (x, y) and fades after life frames: kind 0 in the digit strip,
     * kind 1 large, kind 2 as flickering text; sign 1 writes a plus before it.
     */
    final void showFloatText(int value, int sign, int x, int y, int kind, int life) {
        TextEntry entry = new TextEntry();
        // A negative value already carries its minus; sign 1 only adds a plus.
        entry.text = (sign == 1 ? "+" : "") + value;
        entry.posX = x;
        entry.posY = y;
        entry.kind = (byte) kind;
        entry.life = life;
        floatingTexts.addElement(entry);
    }

    /**
     * Wraps text into textLines at width pixels and at each newline, and starts the page at its
     * first line.
     */
    final void wrapText(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int charWidth = font.charWidth(ch);
            // The line breaks before the character that would pass width, so a word may split
            // anywhere. A character wider than width leaves an empty line before it.
            if (ch == '\n' || lineWidth + charWidth > width) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
                if (ch == '\n') {
                    continue;
                }
            }
            line.append(ch);
            lineWidth += charWidth;
        }
        // The last line is always added, so empty text gives one empty line and a trailing newline
        // gives an empty last line.
        lines.addElement(line.toString());
        textLines = new String[lines.size()];
        lines.copyInto(textLines);
        textLineCount = textLines.length;
        firstLine = 0;
    }
}
