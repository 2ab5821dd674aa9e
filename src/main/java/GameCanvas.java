import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Base of the twelve mini-games: the shared flow of loading (1007), ready (1000), play (1001),
// next level (1005), dying (1008), story goal (1009) and end (1002), with the HUD, the continue
// check, the collectibles, the pause menu and the results.
abstract class GameCanvas extends BaseScreen {

    static int coins;
    static int invincibleTimer;
    static int invincibleDuration = 120;
    static long elapsedTime;
    static Sprite2 hudSprite;
    static Sprite2 iconSprite;

    int level = 1;
    int score;
    int stateTimer;
    int progress;
    int progressMax;
    int attemptCount;
    boolean paused;
    SceneManager effects;
    SceneHost backdrop;
    Object levelData;
    Object levelCache;

    int bannerTimer;
    int labelTimer;
    int shownCoins;
    int targetCount;
    int targetSize;
    int[] targetX;
    int[] targetY;
    int[] targetLook;
    boolean[] targetVisible;

    // The hooks each mini-game fills beside BaseScreen's.
    abstract void startLevel();

    abstract void retryLevel();

    abstract void setLevel(int level);

    /**
     * A key starts play from the ready screen; the left soft key opens the pause menu during play.
     */
    public void processInput() {
        // An open overlay takes every key, so play input never runs under the pause menu or
        // results.
        if (overlay != null) {
            overlay.processInput();
        } else if (state == 1000) {
            // Clears the key so the press that leaves the ready screen does not also act in play.
            consumeKey();
            setState(1001);
        } else if (state == 1001 && Display.keyCode == -21 && Display.leftSoftKey == 1) {
            consumeKey();
            pause();
        } else {
            handleInput();
        }
    }

    public void renderFrame() {
        // The game draws first, the banners over it, the overlay last so it covers everything.
        render();
        Graphics g = Display.graphics;
        if (state == 1000) {
            g.setColor(0);
            g.fillRect(0, Display.centerY - 40, Display.screenWidth, 80);
            drawCentered(g, "LEVEL " + level, Display.centerY - 20);
            drawCentered(g, Strings.get(1), Display.centerY + 10);
        } else if (bannerTimer > 0 && state == 1001) {
            drawCentered(g, "LEVEL " + level, Display.centerY);
        }
        if (overlay != null) {
            overlay.renderFrame();
        }
    }

    /**
     * The game is paused while the pause menu is open.
     */
    public void tickFrame() {
        super.tickFrame();
        // Whoever closes the overlay needs no call to unpause: the next tick clears paused.
        if (overlay == null) {
            paused = false;
        }
    }

    public void pause() {
        // No pause while loading, and no second menu stacks on an open overlay.
        if (overlay == null && state != 1007) {
            paused = true;
            MusicPlayer.pause();
            overlay = new MainMenu(true);
        }
    }

    public void release() {
        // The sheets are static and outlive this call; only this game's objects are dropped.
        effects = null;
        backdrop = null;
        overlay = null;
        targetCount = 0;
    }

    private static void drawCentered(Graphics g, String text, int y) {
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString(text, Display.centerX, y, Graphics.TOP | Graphics.HCENTER);
    }

    void loadAssets() {
        // Both sheets are static and loaded once, shared by all mini-games; effects is new for
        // each load.
        if (hudSprite == null) {
            hudSprite = new Sprite2(Display.loadSpriteData(55, 7, false));
        }
        if (iconSprite == null) {
            iconSprite = new Sprite2(Display.loadSpriteData(56, 7, false));
        }
        effects = new SceneManager();
        effects.spriteSet = hudSprite;
        coins = 0;
        // Equal to coins, so no pickup label shows at the start.
        shownCoins = 0;
        bannerTimer = 0;
        labelTimer = 0;
    }

    /**
     * Once every step has loaded, a key leaves the loading screen through step 100.
     */
    void handleLoadingKey(int step, int total) {
        if (step >= total) {
            consumeKey();
            loadStep = 100;
        }
    }

    void drawLoading(int step, int total, int picture) {
        Graphics g = Display.graphics;
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        Display.drawProgress(step, total);
        if (step >= total) {
            drawCentered(g, Strings.get(1), Display.screenHeight - 60);
        }
    }

    void consumeKey() {
        Display.keyPressed = false;
        Display.keyCode = 0;
    }

    void drawStatus(int level, int score) {
        Graphics g = Display.graphics;
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("LV " + level, 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(score), Display.screenWidth - 4, 4, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * The item counter, with the story goal beside it in story mode.
     */
    void drawIndicators() {
        Graphics g = Display.graphics;
        String text = String.valueOf(coins);
        if (GameState.mode == 0) {
            text += "/" + GameState.requiredItems;
        }
        g.setColor(0xFFFF00);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(text, Display.screenWidth - 4, 40, Graphics.TOP | Graphics.RIGHT);
    }

    void drawShield(int x, int y) {
        Display.graphics.setColor(0x80C0FF);
        Display.graphics.drawArc(x - 20, y - 20, 40, 40, 0, 360);
    }

    boolean isBlinking() {
        return invincibleTimer > 0;
    }

    void drawMarker(int x, int y) {
        if (iconSprite != null && bannerTimer > 0) {
            iconSprite.drawFrame(Display.graphics, 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Shows the item count above the player for a moment after each pickup.
     */
    void drawLabel(int x, int y) {
        if (labelTimer > 0) {
            Display.graphics.setColor(0xFFFF00);
            Display.graphics.drawString("x" + coins, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    void drawGoalMessage() {
        drawCentered(Display.graphics, "GOAL!", Display.centerY - 10);
    }

    /**
     * The end of a try: story mode closes the stage, cleared when the goal was reached; challenge
     * mode opens the results over the game.
     */
    void showResult(Actor who, int points, int items) {
        if (GameState.mode == 0) {
            // Story mode returns here, so attemptCount only counts challenge tries.
            GameState.advanceStage(GameState.reachedGoal(items));
            return;
        }
        attemptCount++;
        VibrationFlags.actor = who;
        VibrationFlags.baseScore = points;
        VibrationFlags.bonusScore = items;
        overlay = new VibrationFlags(true);
    }

    /**
     * A continue costs 5000 necklaces from the saved total.
     */
    static boolean cannotAfford(int cost) {
        return GameState.getScore() < cost;
    }

    void payContinue() {
        GameState.trySpendScore(5000);
    }

    void resetHud() {
        invincibleTimer = 0;
        labelTimer = 0;
        bannerTimer = 0;
        if (effects != null) {
            effects.clear();
        }
    }

    void announceLevel() {
        bannerTimer = 20;
        Display.playSound(653, false);
    }

    void updateTimers() {
        if (effects != null) {
            effects.tick();
        }
        if (bannerTimer > 0) {
            bannerTimer--;
        }
        if (labelTimer > 0) {
            labelTimer--;
        }
        // Any change in coins restarts the label for 10 ticks.
        if (shownCoins != coins) {
            shownCoins = coins;
            labelTimer = 10;
        }
    }

    void startBonus() {
        Display.playSound(655, false);
    }

    /**
     * Which of the five opening and closing pieces a level uses: the stage's difficulty in story
     * mode, the first in challenge mode.
     */
    int variantIndex() {
        // % 5 keeps the index within the five pieces whatever the difficulty.
        return GameState.mode == 0 ? GameState.difficulty % 5 : 0;
    }

    void prepareSlots(int n) {
        progressMax = 0;
    }

    /**
     * Empties the collectible pool: up to count items, each size pixels across.
     */
    void resetTargets(int count, int size) {
        targetCount = 0;
        targetSize = size;
        // All slots are new and empty; a count of 0 leaves a pool that addTarget cannot fill.
        targetX = new int[count];
        targetY = new int[count];
        targetLook = new int[count];
        targetVisible = new boolean[count];
    }

    /**
     * Adds an item in the first free slot: a collected one, or a new one while the pool has room.
     */
    void addTarget(int x, int y, int look) {
        int i = 0;
        // Reuses the first collected slot before growing; with every slot in use the new item is
        // not added.
        while (i < targetCount && targetVisible[i]) {
            i++;
        }
        // Before any resetTargets the arrays are null and the item is skipped.
        if (targetX != null && i < targetX.length) {
            targetX[i] = x;
            targetY[i] = y;
            targetLook[i] = look;
            targetVisible[i] = true;
            if (i == targetCount) {
                targetCount++;
            }
        }
    }

    /**
     * Collects every visible item within r of the point; each counts once.
     */
    boolean hitTarget(int x, int y, int r) {
        boolean hit = false;
        for (int i = 0; i < targetCount; i++) {
            // A square test of r on each axis, not a circle; several items can be collected by one
            // call.
            if (targetVisible[i] && Math.abs(targetX[i] - x) <= r && Math.abs(targetY[i] - y) <= r) {
                targetVisible[i] = false;
                coins++;
                hit = true;
                if (effects != null) {
                    effects.postEvent(0, targetX[i], targetY[i]);
                }
            }
        }
        return hit;
    }

    /**
     * Drops the items that the view has left below the screen, so that their slots serve new ones.
     */
    void dropTargetsBelow(int viewY) {
        for (int i = 0; i < targetCount; i++) {
            // targetY + viewY is the screen row; with a screen height of 320 and size 20 an item
            // goes past row 340.
            if (targetY[i] + viewY > Display.screenHeight + targetSize) {
                targetVisible[i] = false;
            }
        }
    }

    void drawTargets(int offX, int offY) {
        for (int i = 0; i < targetCount; i++) {
            if (targetVisible[i]) {
                drawSprite(targetLook[i], targetX[i] + offX, targetY[i] + offY, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    void drawSprite(int id, int x, int y, int anchor) {
        if (iconSprite != null) {
            iconSprite.drawFrame(Display.graphics, id, x, y, anchor);
        }
    }

    void drawSparkle(int x, int y, int t) {
        Display.graphics.setColor(0xFFFFFF);
        Display.graphics.drawArc(x - t * 2, y - t * 2, t * 4, t * 4, 0, 360);
    }

    /**
     * The results screen hands play back to the game.
     */
    void activate() {
        overlay = null;
        paused = false;
        Display.setSoftKeys(1, 4);
    }

    void startNextLevel() {
        startLevel();
    }

    static void drawProgress(int value, int max, int x, int y) {
        Graphics g = Display.graphics;
        // a climb upward passes both as negative numbers: the share is the same
        if (max < 0) {
            value = -value;
            max = -max;
        }
        // Guards the division below; with max 0 the bar stays empty or full.
        if (max == 0) {
            max = 1;
        }
        // Clamped so the bar never draws outside 0 to 60 pixels.
        if (value < 0) {
            value = 0;
        } else if (value > max) {
            value = max;
        }
        g.setColor(0x404040);
        g.fillRect(x, y, 60, 5);
        g.setColor(0x40FF40);
        g.fillRect(x, y, 60 * value / max, 5);
    }

    static int addScore(int cur, int add) {
        return cur + add;
    }

    /** Items that one pickup counts: mostly 1; one in ten counts 2 or 3, shown by popup 0 or 1. */
    static int rollBonus() {
        return Display.chance(90) ? 1 : Display.random(2, 4);
    }

    static boolean isOnScreen(int x, int y, int margin) {
        // Strict bounds: a point exactly margin outside the screen counts as off.
        return x > -margin && x < Display.screenWidth + margin && y > -margin && y < Display.screenHeight + margin;
    }
}
