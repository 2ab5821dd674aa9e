import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static helper of every screen: the frame's Graphics, the key being handled, the screen size,
 * resources, sound, soft keys, panels, fonts and small number helpers.
 */
final class Display {

    static Graphics graphics;
    /**
     * -1 means no key is being handled.
     */
    static int keyCode = -1;
    static boolean keyPressed;
    static boolean keyReleased;

    static int screenWidth = 240;
    static int screenHeight = 300;
    static int centerX = 120;
    static int centerY = 150;

    static boolean shakeEnabled;
    static boolean shakeDirection;
    static int shakeCounter;
    static int shakeLimit;
    static boolean showFps;

    // soft-key labels: 1 menu, 2 back, 3 OK, 4 none
    static int leftSoftKey = 4;
    static int rightSoftKey = 4;
    /**
     * Indexed by leftSoftKey and rightSoftKey, so both must stay within 0 to 4.
     */
    static final String[] SOFT_KEY_LABELS = {"", "Menu", "Back", "OK", ""};

    static boolean returningFromScene;
    static boolean isPaused;
    static boolean ready;
    static boolean menuActive;
    static boolean vibrateOn;

    static Sprite2 backdrop;
    static Sprite2 arrowSprite;
    static Sprite2 iconSprite;
    static Sprite2 buttonSprite;
    static Sprite2 effectSprite;
    static Sprite2 cursorSprite;

    static TextRenderer titleFont = new TextRenderer(Font.SIZE_LARGE, Font.STYLE_BOLD);
    static TextRenderer font = new TextRenderer(Font.SIZE_SMALL, Font.STYLE_PLAIN);
    static TextRenderer textFont = new TextRenderer(Font.SIZE_MEDIUM, Font.STYLE_BOLD);

    static Random rng = new Random();

    static void setSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        // Halves round down: a width of 241 gives centre 120.
        centerX = w >> 1;
        centerY = h >> 1;
    }

    // ---- keys ----

    /**
     * Turns the raw code of the pressed key (MainCanvas.lastKey; MicroEmulator sends UP -1, DOWN
     * -2, LEFT -3, RIGHT -4, SELECT -5, SOFT1 -6, SOFT2 -7, BACK_SPACE -8) into the codes the
     * screens switch on, and opens the cheat view over the current screen when the key completes
     * the cheat code and no other view (pause menu, results) is open over it.
     */
    static void processKeys() {
        int key = MainCanvas.lastKey;
        // Each code is mapped only once. DOWN becomes -6 and is not mapped again, though a raw -6
        // is SOFT1. Unlisted codes, such as the digits, pass unchanged.
        switch (key) {
            case -2:
                key = -6;
                break;
            case -3:
                key = -2;
                break;
            case -4:
                key = -5;
                break;
            case -5:
                key = -20;
                break;
            case -6:
                key = -21;
                break;
            case -7:
                key = -22;
                break;
            case -8:
                key = 8;
                break;
        }
        MainCanvas.lastKey = key;
        // The cheat view opens only when nothing is already open over the screen.
        if (CheatScreen.matchCheatCode(key) && MainCanvas.currentScene != null && MainCanvas.currentScene.overlay == null) {
            MainCanvas.currentScene.overlay = new CheatScreen(true);
        }
    }

    /** 2 = select (the soft key labelled OK), 1 = back (the soft key labelled back), else 0. */
    static int pollKey() {
        int label = 0;
        if (keyCode == -21) {
            label = leftSoftKey;
        } else if (keyCode == -22) {
            label = rightSoftKey;
        }
        if (label == 3) {
            return 2;
        }
        if (label == 2) {
            return 1;
        }
        return 0;
    }

    /** Drops the key being handled, so a key that opened a screen does not act in it too. */
    static void clearKeys() {
        keyCode = -1;
        keyPressed = false;
        MainCanvas.lastKey = -1;
    }

    static void setFullScreen(boolean on) {
        if (DisplayHolder.display instanceof Canvas) {
            ((Canvas) DisplayHolder.display).setFullScreenMode(on);
        }
    }

    // ---- numbers ----

    static int nextIndex(int i, int n) {
        // Wraps both ways: nextIndex(2, 3) is 0 and prevIndex(0, 3) is 2.
        return i + 1 >= n ? 0 : i + 1;
    }

    static int prevIndex(int i, int n) {
        return i - 1 < 0 ? n - 1 : i - 1;
    }

    static int random(int n) {
        // Masking the sign bit keeps the result within 0 to n-1; n of 0 throws
        // ArithmeticException.
        return (rng.nextInt() & 0x7fffffff) % n;
    }

    static int random(int lo, int hi) {
        // Gives lo to hi-1; hi must exceed lo.
        return lo + random(hi - lo);
    }

    static int interpolate(int t, int dur, int from, int to) {
        // Past the end, the result holds at to; a dur of 0 returns to at once.
        if (t >= dur) {
            return to;
        }
        // Truncates: interpolate(1, 3, 0, 10) is 3.
        return from + (to - from) * t / dur;
    }

    static String formatNumber(String digits) {
        StringBuffer out = new StringBuffer();
        int start = digits.startsWith("-") ? 1 : 0;
        for (int i = start; i < digits.length(); i++) {
            // Commas are placed counting from the right: "1234567" gives "1,234,567" and "-1234"
            // gives "-1,234".
            if (i > start && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return digits.substring(0, start) + out.toString();
    }

    static void shuffle(int[] a, int passes) {
        for (int p = 0; p < passes; p++) {
            for (int i = 0; i < a.length; i++) {
                // Each pass swaps every position with a random one, which may be itself.
                int j = random(a.length);
                int t = a[i];
                a[i] = a[j];
                a[j] = t;
            }
        }
    }

    // ---- save data helpers ----

    /** Default ranking name: the text of that id, as a saved name (at most 8 characters). */
    static String defaultName(int id) {
        return normalizeName(Strings.get(id));
    }

    static void logError(String message) {
        System.out.println(message);
    }

    static String normalizeName(String name) {
        String s = name.trim().toUpperCase();
        // Trims and upper-cases first, then cuts to 8 characters.
        return s.length() > 8 ? s.substring(0, 8) : s;
    }

    /** Packs up to 8 bytes into exactly 2 ints, 4 bytes each, high byte first, padded with 0. */
    static int[] packBytes(byte[] b) {
        int[] out = new int[2];
        for (int i = 0; i < 8 && i < b.length; i++) {
            // Bytes past the 8th are ignored. {1,2,3,4,5} gives {0x01020304, 0x05000000}.
            out[i >> 2] |= (b[i] & 0xff) << (24 - 8 * (i & 3));
        }
        return out;
    }

    /** Reverse of packBytes; trailing 0 bytes are dropped. */
    static byte[] unpackBytes(int[] v) {
        byte[] all = new byte[v.length * 4];
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) (v[i >> 2] >> (24 - 8 * (i & 3)));
            // Zero bytes inside the data are kept; only those after the last non-zero byte are
            // dropped.
            if (all[i] != 0) {
                n = i + 1;
            }
        }
        byte[] out = new byte[n];
        System.arraycopy(all, 0, out, 0, n);
        return out;
    }

    static char[] unpackChars(int v) {
        char[] out = new char[4];
        for (int i = 0; i < 4; i++) {
            int c = (v >> (24 - 8 * i)) & 0xff;
            // A 0 byte shows as a space.
            out[i] = c == 0 ? ' ' : (char) c;
        }
        return out;
    }

    static int readInt(InputStream in) throws IOException {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            // Ending before 4 bytes is an error, not a short value.
            if (b < 0) {
                throw new IOException("end of data");
            }
            v = (v << 8) | b;
        }
        return v;
    }

    static int writeInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
        // Returns the offset just past the 4 bytes written, for chained writes.
        return off + 4;
    }

    // ---- level maps: a shared read cursor over a map's bytes ----

    static int readPos;

    static int readByte(byte[] b) {
        return b[readPos++] & 0xff;
    }

    /** A big-endian signed short. */
    static int readShort(byte[] b) {
        readPos += 2;
        // Sign-extended: bytes 0xFF 0xFE give -2.
        return (short) ((b[readPos - 2] << 8) | (b[readPos - 1] & 0xff));
    }

    // the frame a sheet's numbering starts at; GameScreen's rope creatures count from it
    static int frameBase;

    // ---- resources (resource id N is the classpath file "/res/N") ----

    /** The bytes of resource id, or null when it is absent; last marks the end of a batch. */
    static byte[] loadBytes(int id, boolean last) {
        try {
            InputStream in = Display.class.getResourceAsStream("/res/" + id);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static SpriteData loadSpriteData(int id, boolean keep) {
        return new SpriteData(loadBytes(id, keep));
    }

    /**
     * A packed sheet of several parts (the HUD sheets 55/56 with 7, the icons 43 with 3). The
     * placeholder files carry their own counts, so the part count is not needed to read them.
     */
    static SpriteData loadSpriteData(int id, int parts, boolean keep) {
        return loadSpriteData(id, keep);
    }

    static Image loadImage(String name) {
        try {
            return Image.createImage(name.startsWith("/") ? name : "/" + name);
        } catch (IOException e) {
            // A failed load gives a 1×1 image, so callers never receive null.
            return Image.createImage(1, 1);
        }
    }

    static void clearCache() {
        System.gc();
    }

    /** Loads the shared backdrop sheet 53 (background frame 39, banners, result header). */
    static void prepareAssets() {
        // Loaded only once and kept.
        if (backdrop == null) {
            backdrop = new Sprite2(loadSpriteData(53, true));
        }
    }

    static void prepareIcons(boolean keep) {
        if (iconSprite == null) {
            iconSprite = new Sprite2(loadSpriteData(43, 3, keep));
        }
    }

    static void prepareExtras() {
        if (effectSprite == null) {
            effectSprite = new Sprite2(loadSpriteData(49, false));
            // Animations 0 to 4, looping.
            effectSprite.setAnimationRange(0, 4, true);
        }
    }

    static void finishAssets() {
        clearCache();
    }

    static void releaseUnused() {
        clearCache();
    }

    /** Restarts the frame timers after the program comes back into view. */
    static void resetTimers() {
        MainCanvas.fpsStart = 0;
        MainCanvas.frameStart = System.currentTimeMillis();
    }

    static void setMenuActive(boolean on) {
        menuActive = on;
    }

    /** Before the link page takes the screen: the music pauses. */
    static void suspend() {
        MusicPlayer.pause();
    }

    // ---- sound ----

    static void playSound(int id, boolean loop) {
        MusicPlayer.play(id, loop);
    }

    static void playMusic(int id) {
        MusicPlayer.play(id, true);
    }

    /** The sound switch: sound effects and music together; off also stops what plays. */
    static void setSoundOn(boolean on) {
        // One switch sets both flags, so setMusicOn alone can turn music off under sound on.
        MusicPlayer.soundEnabled = on;
        MusicPlayer.musicEnabled = on;
        // kept in the save data too, so the next save stores it
        GameState.setValue(GameConstants.SLOT_SOUND, on ? 1 : 0);
        if (!on) {
            // Stopping comes last, after the flag and the save slot are set.
            MusicPlayer.stopMusic();
        }
    }

    static void setMusicOn(boolean on) {
        MusicPlayer.musicEnabled = on;
        if (!on) {
            MusicPlayer.stopMusic();
        }
    }

    static boolean isSoundOn() {
        return MusicPlayer.soundEnabled;
    }

    static boolean isMusicOn() {
        return MusicPlayer.musicEnabled;
    }

    static boolean isVibrateOn() {
        return vibrateOn;
    }

    static void pauseAll() {
        MusicPlayer.pause();
    }

    /** While the program is hidden the players give up the audio device; start takes it again. */
    static void releaseAudio() {
        // Each player is checked for null, so this is harmless before any sound has played.
        for (int i = 0; MusicPlayer.players != null && i < MusicPlayer.players.length; i++) {
            if (MusicPlayer.players[i] != null) {
                MusicPlayer.players[i].deallocate();
            }
        }
    }

    /** The three-way option (save slot 0, values 0-2): left steps back, any other key forward. */
    static void applyOption(int key) {
        if (key == -2 || key == 52) {
            // Steps through 0, 1, 2 with wrap-around: left from 0 gives 2.
            GameState.saveData[0] = prevIndex(GameState.saveData[0], 3);
        } else {
            GameState.saveData[0] = nextIndex(GameState.saveData[0], 3);
        }
    }

    // ---- soft keys, panels, boxes ----

    static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    static void drawSoftKeys() {
        font.drawStringStyled(graphics, SOFT_KEY_LABELS[leftSoftKey], 4, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 0);
        font.drawStringStyled(graphics, SOFT_KEY_LABELS[rightSoftKey], screenWidth - 4, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    /** A framed panel; style 2 has a light double border, style 0 a plain one. */
    static void drawPanel(int x, int y, int w, int h, int style) {
        graphics.setColor(style == 2 ? 0x203060 : 0x102040);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(style == 2 ? 0xFFFFFF : 0x6080C0);
        // w - 1 and h - 1 keep the border inside the filled w × h area.
        graphics.drawRect(x, y, w - 1, h - 1);
        if (style == 2) {
            graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }

    /** Yes at x and no at x + w, the chosen one (0 yes, 1 no) highlighted. */
    static void drawChoice(int x, int y, int w, int choice) {
        String[] labels = {"Yes", "No"};
        for (int i = 0; i < 2; i++) {
            if (i == choice) {
                // The frame is drawn before the label, so the text lies on top.
                drawCursor(x + i * w, y, labels[i], font, true);
            }
            font.drawStringStyled(graphics, labels[i], x + i * w, y, Graphics.TOP | Graphics.HCENTER, i == choice ? 2 : 0);
        }
    }

    /** A frame around a label of the given width at (x,y): centred on x, or starting at x. */
    static void drawCursor(int x, int y, int width, TextRenderer f, boolean centred) {
        int left = centred ? x - (width >> 1) : x;
        graphics.setColor(0xFF9020);
        // The frame reaches 4 px past each side of the label and 2 px above it.
        graphics.drawRect(left - 4, y - 2, width + 8, f.getHeight() + 3);
    }

    static void drawCursor(int x, int y, String label, TextRenderer f, boolean centred) {
        drawCursor(x, y, f.stringWidth(label), f, centred);
    }

    /** The OK marker at a panel's lower right: a small right-pointing triangle. */
    static void drawHint(int x, int y) {
        graphics.setColor(0xFFE040);
        graphics.fillTriangle(x - 6, y - 6, x - 6, y + 6, x + 4, y);
    }

    /** The marker left of the selected item of a centred list. */
    static void drawSelector(int x, int y) {
        graphics.setColor(0xFFE040);
        graphics.fillTriangle(x - 70, y - 6, x - 70, y + 6, x - 60, y);
    }

    static void drawProgress(int step, int total) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x666666);
        graphics.fillRect(centerX - 50, centerY, 100, 6);
        graphics.setColor(0xFF4444);
        // total must not be 0; step equal to total fills all 100 px.
        graphics.fillRect(centerX - 50, centerY, 100 * step / total, 6);
    }

    /** Draws the number value and returns its width. */
    static int drawNumber(TextRenderer f, int value, int style, int x, int y, int anchor) {
        String s = String.valueOf(value);
        f.drawStringStyled(graphics, s, x, y, anchor, style);
        return f.stringWidth(s);
    }

    // sine and cosine of 0..359 degrees, scaled by 1000
    static final int[] sinTable = new int[360];
    static final int[] cosTable = new int[360];

    static {
        for (int a = 0; a < 360; a++) {
            // Rounded half up: 30 degrees gives 500 and 90 gives 1000.
            sinTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 1000 + 0.5);
            cosTable[a] = (int) Math.floor(Math.cos(Math.toRadians(a)) * 1000 + 0.5);
        }
    }

    // an angle in degrees brought into 0..359
    static int wrapAngle(int angle) {
        // Java's % keeps the sign of the angle, hence the + 360: -30 gives 330.
        return (angle % 360 + 360) % 360;
    }

    // an angle in degrees turned by step, brought into 0..359
    static int turnAngle(int angle, int step) {
        return wrapAngle(angle + step);
    }

    // the angle of (px, py) seen from (cx, cy) as orbitX/orbitY take it: 0 right, 90 straight up
    static int angleBetween(int cx, int cy, int px, int py) {
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int angle = 0; angle < 360; ++angle) {
            // y is negated because screen y grows downward. A point straight above scores best at
            // 90.
            int dot = (px - cx) * cosTable[angle] - (py - cy) * sinTable[angle];
            // Strict >, so ties keep the lowest angle; a point equal to the centre gives 0.
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }

    // the square root of n, rounded down
    static int sqrtInt(int n) {
        return (int) Math.sqrt(n);
    }

    // a play state's per-frame hook; MainCanvas does the frame's shared work, so none is left here
    static void updateFrame() {
    }

    // y of a point r away from c at an angle in degrees; y grows downward, so 90 is straight up
    static int orbitY(int c, int angle, int r) {
        // Integer division truncates toward zero.
        return c - r * sinTable[wrapAngle(angle)] / 1000;
    }

    // true with a chance of pct percent
    static boolean chance(int pct) {
        // chance(0) is never true and chance(100) is always true.
        return random(100) < pct;
    }

    // one-frame white flash over the whole screen
    static void fillScreen(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // x of a point r away from c at an angle in degrees
    static int orbitX(int c, int angle, int r) {
        return c + r * cosTable[wrapAngle(angle)] / 1000;
    }

    // true when the two points are at most r apart
    static boolean hitTest(int x1, int y1, int x2, int y2, int r) {
        // Comparing squares avoids a square root; exactly r apart counts as a hit.
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= r * r;
    }

    // distance between the two points, rounded up, so n < distance when they are more than n apart (Seeker)
    static int distance(int x1, int y1, int x2, int y2) {
        // (0,0) to (3,4) gives 5; (0,0) to (1,1) gives 2.
        return (int) Math.ceil(Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)));
    }

    // table[angle] scaled by r / 1000 (OrbitRing: a ring point's x and y)
    static int scaledLookup(int[] table, int angle, int r) {
        // The angle is not wrapped here, unlike orbitX, so it must already be within 0 to 359.
        return table[angle] * r / 1000;
    }

    // frame t of an n-frame loop (LevelScreen)
    static int cycle(int n, int t) {
        // t must not be negative, or the frame is negative.
        return t % n;
    }

    // width of text id in the body font, for the cursor around it (MainMenu, MenuScreen)
    static int textWidth(int id) {
        return font.textWidth(id);
    }

    // a stage starts from the run state that StageRunner resets, whichever stage it is (VibrationFlags)
    static void startStage(int stage) {
        StageRunner.reset();
    }
}
