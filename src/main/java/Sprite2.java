import javax.microedition.lcdui.Graphics;

/**
 * One sheet in use: its data, the palette drawn and a player per animation. The placeholder art
 * has no pixels, so a frame is drawn as a grey outline of its rectangle.
 */
final class Sprite2 {

    /** Player state, one slot per animation. */
    static final class Animation {
        /** Current frame position in each animation's sequence. */
        int[] frameIndexes;
        /** Ticks already spent on that frame. */
        int[] times;
        boolean[] looping;
        boolean[] finished;

        Animation(int count, int frame, int time, boolean loop) {
            frameIndexes = new int[count];
            times = new int[count];
            looping = new boolean[count];
            finished = new boolean[count];
            for (int i = 0; i < count; i++) {
                frameIndexes[i] = frame;
                times[i] = time;
                looping[i] = loop;
            }
        }
    }

    SpriteData data;

    Animation animation;

    int palette;

    Sprite2(SpriteData data) {
        this.data = data;
        // One player per animation of the sheet, each on frame 0 and looping.
        animation = new Animation(data.animationCount, 0, 0, true);
    }

    final void addPalette(int pal, int firstModule, int lastModule) {
        data.addPalette(pal, firstModule, lastModule, -1);
    }

    final void setPalette(int pal) {
        palette = pal;
    }

    /**
     * Restarts the players of at least the first count animations; a shared sheet keeps a player
     * for every animation its data has, whichever game set it up first.
     */
    final void addAnimation(int count, int frame, int time, boolean loop) {
        // Math.max keeps a player for every animation the data has, so any of them may still be
        // drawn or advanced.
        animation = new Animation(Math.max(count, data.animationCount), frame, time, loop);
    }

    final void setAnimationRange(int first, int count, boolean loop) {
        for (int anim = first; anim < first + count; anim++) {
            setAnimation(anim, loop);
        }
    }

    final void setAnimation(int anim, boolean loop) {
        setFrame(anim, 0);
        animation.looping[anim] = loop;
    }

    final void setFrame(int anim, int index) {
        animation.frameIndexes[anim] = index;
        animation.times[anim] = 0;
        animation.finished[anim] = false;
    }

    /**
     * A frame is shown for its duration in ticks; after the last one a looping animation starts
     * again and any other stays on it, finished.
     */
    final void advance(int anim) {
        int index = animation.frameIndexes[anim];
        // A frame lasts its duration in ticks; a duration of 0 or 1 moves on every tick.
        if (++animation.times[anim] < data.animDurations[anim][index]) {
            return;
        }
        animation.times[anim] = 0;
        if (index + 1 < data.animFrames[anim].length) {
            animation.frameIndexes[anim] = index + 1;
        } else if (animation.looping[anim]) {
            animation.frameIndexes[anim] = 0;
        } else {
            // A finished animation stays on its last frame; each later call sets finished again.
            animation.finished[anim] = true;
        }
    }

    final boolean isFinished(int anim) {
        return animation.finished[anim];
    }

    final int getFrameCount(int anim) {
        return data.animFrames[anim].length;
    }

    final int getFrameWidth(int frame) {
        return data.frameWidth[frame];
    }

    final int getFrameHeight(int frame) {
        return data.frameHeight[frame];
    }

    private static void outline(Graphics g, int left, int top, int w, int h) {
        // Empty or negative rectangles draw nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The caller's colour is put back, so outlines do not change later drawing.
        int color = g.getColor();
        g.setColor(0x808080);
        // drawRect spans width + 1 pixels, hence the - 1 to cover exactly w by h.
        g.drawRect(left, top, w - 1, h - 1);
        g.setColor(color);
    }

    private static void outline(Graphics g, int x, int y, int w, int h, int anchor) {
        // HCENTER wins over RIGHT and VCENTER over BOTTOM; w 40 centred at x 100 starts at 80.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        outline(g, x, y, w, h);
    }

    /** Draws the frame with its top-left at its own offset from (x, y). */
    final void drawFrame(Graphics g, int frame, int x, int y) {
        outline(g, x + data.frameX[frame], y + data.frameY[frame], data.frameWidth[frame], data.frameHeight[frame]);
    }

    /**
     * Places the frame's rectangle at (x, y) by the Graphics anchor; TOP | LEFT (or 0) keeps the
     * frame's own offset, as the 4-argument form does.
     */
    final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        // Any other anchor places the bare rectangle and drops the frame's offset.
        if (anchor == 0 || anchor == (Graphics.TOP | Graphics.LEFT)) {
            drawFrame(g, frame, x, y);
        } else {
            outline(g, x, y, data.frameWidth[frame], data.frameHeight[frame], anchor);
        }
    }

    final void drawFlipped(Graphics g, int frame, int x, int y, int flip) {
        if (flip == 0) {
            drawFrame(g, frame, x, y);
        } else {
            // Mirrored about x: frameX 5 and width 20 at x 100 span 105 to 124 unflipped and 75 to
            // 94 flipped.
            outline(g, x - data.frameX[frame] - data.frameWidth[frame], y + data.frameY[frame], data.frameWidth[frame], data.frameHeight[frame]);
        }
    }

    final void drawAnimation(Graphics g, int anim, int x, int y) {
        drawFrame(g, data.animFrames[anim][animation.frameIndexes[anim]], x, y);
    }

    final void drawAnimation(Graphics g, int anim, int x, int y, int anchor) {
        drawFrame(g, data.animFrames[anim][animation.frameIndexes[anim]], x, y, anchor);
    }

    /** The frame animation anim shows after time ticks, looping. */
    private int frameAt(int anim, long time) {
        int[] durations = data.animDurations[anim];
        int total = 0;
        for (int i = 0; i < durations.length; i++) {
            total += durations[i];
        }
        // total must be above 0 or the modulo throws; a negative time is brought into 0 to total -
        // 1.
        int t = (int) (time % total);
        if (t < 0) {
            t += total;
        }
        int i = 0;
        // Durations 3 and 5 with time 10 give t 2 and the first frame; time 4 gives the second.
        while (t >= durations[i]) {
            t -= durations[i];
            i++;
        }
        return data.animFrames[anim][i];
    }

    final void drawAnimated(Graphics g, int anim, long time, int x, int y) {
        drawFrame(g, frameAt(anim, time), x, y);
    }

    final void drawAnimated(Graphics g, int anim, long time, int x, int y, int flip) {
        drawFlipped(g, frameAt(anim, time), x, y, flip);
    }

    final void drawModule(Graphics g, int module, int x, int y) {
        outline(g, x, y, data.moduleWidth[module], data.moduleHeight[module]);
    }

    final void drawModule(Graphics g, int module, int x, int y, int anchor) {
        outline(g, x, y, data.moduleWidth[module], data.moduleHeight[module], anchor);
    }

    final void release() {
        // Any draw or advance after release throws a NullPointerException.
        data = null;
        animation = null;
    }
}
