/**
 * Sheet data: modules, frames made of placed modules, animations as frame lists with durations,
 * and the palettes addPalette builds. It is read from the plain text sheet format, one statement a
 * line: "modules N [W H]", "module I W H", "frames N [W H [X Y]]", "frame I W H [X Y [M DX DY]...]",
 * "animations N", "animation I F D [F D]...", "palettes N"; '#' starts a comment. Without data
 * it is a blank default sheet.
 */
final class SpriteData {

    int frameCount;
    int animationCount;

    int[] moduleWidth;
    int[] moduleHeight;

    int[] frameWidth;
    int[] frameHeight;
    int[] frameX;
    int[] frameY;
    /** Per frame: module id, x, y for each placed module. */
    int[][] frameModules;

    int[][] animFrames;
    int[][] animDurations;

    boolean[] palettes;

    /**
     * A null sheet is the blank default: 16 modules of 16x16, 256 frames of 16x16 at 0,0 with no
     * modules, 256 one-step animations and 8 palettes.
     */
    SpriteData(byte[] bytes) {
        if (bytes == null) {
            setModules(16, 16, 16);
            setFrames(256, 16, 16, 0, 0);
            setAnimations(256);
            palettes = new boolean[8];
        } else {
            parse(bytes);
        }
    }

    private void setModules(int n, int w, int h) {
        moduleWidth = new int[n];
        moduleHeight = new int[n];
        for (int i = 0; i < n; i++) {
            moduleWidth[i] = w;
            moduleHeight[i] = h;
        }
    }

    private void setFrames(int n, int w, int h, int x, int y) {
        frameCount = n;
        frameWidth = new int[n];
        frameHeight = new int[n];
        frameX = new int[n];
        frameY = new int[n];
        frameModules = new int[n][0];
        for (int i = 0; i < n; i++) {
            frameWidth[i] = w;
            frameHeight[i] = h;
            frameX[i] = x;
            frameY[i] = y;
        }
    }

    private void setAnimations(int n) {
        animationCount = n;
        animFrames = new int[n][];
        animDurations = new int[n][];
        for (int i = 0; i < n; i++) {
            // Animation i shows frame i % frameCount for one tick; with no frames it points at
            // frame 0.
            animFrames[i] = new int[] {frameCount > 0 ? i % frameCount : 0};
            animDurations[i] = new int[] {1};
        }
    }

    private void parse(byte[] bytes) {
        // Parsing starts from an empty sheet, so each count statement must come before its item
        // statements, which index the arrays the count creates.
        setModules(0, 0, 0);
        setFrames(0, 0, 0, 0, 0);
        setAnimations(0);
        // One palette unless a "palettes N" statement says otherwise.
        palettes = new boolean[1];
        int pos = 0;
        while (pos < bytes.length) {
            int end = pos;
            while (end < bytes.length && bytes[end] != '\n') {
                end++;
            }
            String line = new String(bytes, pos, end - pos);
            // Skips the '\n'; a '\r' left at the line end is removed by the trim below.
            pos = end + 1;
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            int space = line.indexOf(' ');
            String word = space < 0 ? line : line.substring(0, space);
            // args holds every number on the line; a statement with too few numbers fails on the
            // array index.
            int[] args = numbers(space < 0 ? "" : line.substring(space + 1));
            if (word.equals("modules")) {
                // W and H are used only when both are given; "modules 4 8" gives 0x0 modules.
                setModules(args[0], args.length > 2 ? args[1] : 0, args.length > 2 ? args[2] : 0);
            } else if (word.equals("module")) {
                moduleWidth[args[0]] = args[1];
                moduleHeight[args[0]] = args[2];
            } else if (word.equals("frames")) {
                // W H need both numbers, X Y need both as well; otherwise they stay 0.
                setFrames(args[0], args.length > 2 ? args[1] : 0, args.length > 2 ? args[2] : 0, args.length > 4 ? args[3] : 0, args.length > 4 ? args[4] : 0);
            } else if (word.equals("frame")) {
                int frame = args[0];
                frameWidth[frame] = args[1];
                frameHeight[frame] = args[2];
                // X and Y change only when both are given, so a frame line without them keeps the
                // "frames" default.
                if (args.length > 4) {
                    frameX[frame] = args[3];
                    frameY[frame] = args[4];
                }
                if (args.length > 5) {
                    // Trailing triples are module id, dx, dy; an incomplete last triple is
                    // dropped. With 10 numbers, 5 follow the position, 5 / 3 * 3 = 3 values, one
                    // module.
                    frameModules[frame] = new int[(args.length - 5) / 3 * 3];
                    System.arraycopy(args, 5, frameModules[frame], 0, frameModules[frame].length);
                }
            } else if (word.equals("animations")) {
                setAnimations(args[0]);
            } else if (word.equals("animation")) {
                int anim = args[0];
                // Frame and duration pairs; an odd last number is dropped. "animation 2 5 3 6"
                // gives 3 numbers after the id, so count 1.
                int count = (args.length - 1) / 2;
                animFrames[anim] = new int[count];
                animDurations[anim] = new int[count];
                for (int i = 0; i < count; i++) {
                    animFrames[anim][i] = args[1 + 2 * i];
                    animDurations[anim][i] = args[2 + 2 * i];
                }
            } else if (word.equals("palettes")) {
                // A new palettes statement replaces the array, and palettes recorded before it are
                // lost.
                palettes = new boolean[args[0]];
            } else {
                // An unknown statement throws and ends the whole parse.
                throw new IllegalArgumentException("sheet statement " + word);
            }
        }
    }

    /**
     * Collects each run of an optional '-' and digits; every other character only separates. A '-'
     * with no digits after it throws NumberFormatException.
     */
    private static int[] numbers(String text) {
        int[] v = new int[text.length() / 2 + 1];
        int n = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '-' || (c >= '0' && c <= '9')) {
                int start = i;
                i++;
                while (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                    i++;
                }
                v[n++] = Integer.parseInt(text.substring(start, i));
            } else {
                i++;
            }
        }
        int[] out = new int[n];
        System.arraycopy(v, 0, out, 0, n);
        return out;
    }

    /**
     * Builds palette pal for modules firstModule..lastModule (-1 up to the last); copyFrom -1
     * keeps the sheet's own colours, otherwise palette copyFrom's. Placeholder art has no colours,
     * so only the built palettes are recorded.
     */
    final void addPalette(int pal, int firstModule, int lastModule, int copyFrom) {
        // Any negative copyFrom counts as built; copying from a palette not built yet leaves pal
        // unbuilt.
        palettes[pal] = copyFrom < 0 || palettes[copyFrom];
    }

    /** Ends the palette building; addPalette has already recorded each palette. */
    final void build() {
    }

    /** Picks the palette to draw with; the placeholder art looks the same in every palette. */
    final void setPalette(int pal) {
    }

    /**
     * frameModules holds three ints per placed module.
     */
    final int segmentCount(int frame) {
        return frameModules[frame].length / 3;
    }

    final int topOf(int frame) {
        return frameY[frame];
    }

    final int tileAt(int frame, int i) {
        return frameModules[frame][3 * i];
    }

    final int tileX(int frame, int i) {
        return frameModules[frame][3 * i + 1];
    }

    final int tileY(int frame, int i) {
        return frameModules[frame][3 * i + 2];
    }

    final int tileWidth(int module) {
        return moduleWidth[module];
    }

    final int tileHeight(int module) {
        return moduleHeight[module];
    }
}
