/*
 * Builds one list screen whose kind is fixed at construction from the static showHeader, or forced
 * to rankings by create. handleInput moves a cursor over twelve entries, and update slides an
 * eight-row window starting at top so the cursor stays visible. render then draws the rows from
 * top, or the ranking table for the game under the cursor. Picking an open story day resets
 * progress and starts the game the stage chooser picks; picking an open challenge game opens the
 * scene numbered by the cursor itself.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The lists of the two modes. With showHeader (scene 18) the story days, locked past
 * SelectGame.unlockedDay, under a header with the chances left; without it (scene 14) the twelve
 * games of challenge mode, locked while the game's flag (slot 6 + id) is 0. create gives scene 17,
 * the rankings of the twelve games (menu mode 13). Back returns to the main menu.
 */
final class ListScene extends BaseScreen {

    /**
     * Read only in the constructor, so it must be set before the scene is built; create then
     * overrides the kind it picked.
     */
    static boolean showHeader;

    // 0 story days, 1 challenge games, 2 rankings
    int kind;

    int cursor;

    // first of the visible rows
    int top;

    /**
     * Rows are 24 pixels apart from y 70, so the eighth row starts at y 238, inside the panel
     * drawn from y 60.
     */
    static final int ROWS = 8;

    ListScene(boolean fromMenu) {
        this.fromMenu = fromMenu;
        kind = showHeader ? 0 : 1;
        cursor = showHeader ? SelectGame.selectedStoryDay : GameState.currentStage;
        Display.setSoftKeys(2, 3);
        Display.prepareAssets();
        Display.prepareIcons(true);
    }

    /**
     * The constructor runs first with the showHeader kind, cursor and soft keys; create then
     * overwrites all three and loads the names of the game under the cursor, so the first render
     * already has them.
     */
    static BaseScreen create(boolean fromMenu) {
        ListScene list = new ListScene(fromMenu);
        list.kind = 2;
        list.cursor = GameState.currentStage;
        Display.setSoftKeys(2, 4);
        GameState.loadRankNames(list.cursor);
        return list;
    }

    /**
     * Rankings are never locked, since kind 2 fails both tests. With unlockedDay 3, rows 0 to 3
     * are open and rows 4 to 11 are locked.
     */
    boolean isLocked(int i) {
        if (kind == 0) {
            return i > SelectGame.unlockedDay;
        }
        return kind == 1 && GameState.getValue(GameConstants.SLOT_GAME_FLAGS + i) == 0;
    }

    void onLeave(int step) {
    }

    void setState(int newState) {
        state = newState;
        frameTick = 0;
    }

    void handleInput() {
        // Soft-key polls are folded into key codes, 2 into the select code -20 and 1 into the back
        // code 8, so a single switch handles both kinds of input.
        if (Display.pollKey() == 2) {
            Display.keyCode = -20;
        } else if (Display.pollKey() == 1) {
            Display.keyCode = 8;
        }

        switch (Display.keyCode) {
            case -1:
            case 50:
            case -2:
            case 52:
                Display.playSound(-1, false);
                // Both lists have twelve entries; in the rankings these keys turn which game is
                // shown.
                cursor = Display.prevIndex(cursor, 12);
                break;

            case -6:
            case 56:
            case -5:
            case 54:
                Display.playSound(-1, false);
                cursor = Display.nextIndex(cursor, 12);
                break;

            case 53:
            case -20:
                // Rankings and locked rows ignore select; the break still reaches the rank reload
                // below, which reloads the same game.
                if (kind == 2 || isLocked(cursor)) {
                    break;
                }
                Display.playSound(654, false);
                if (kind == 0) {
                    // A picked day starts afresh, so flags left by another day do not count.
                    SelectGame.selectedStoryDay = cursor;
                    GameState.resetProgress();
                    GameState.mode = 0;
                    // The scene opened next is GameState.gameId as it stands after loadGameInfo.
                    GameState.loadGameInfo(GameState.chooseNextStage(true));
                    GameState.writeData(false);
                    MainCanvas.setScene(GameState.gameId, false);
                } else {
                    // A challenge game opens the scene whose id is the cursor itself, and
                    // currentStage keeps it, so the next list built starts its cursor there.
                    GameState.currentStage = cursor;
                    GameState.mode = 1;
                    MainCanvas.setScene(cursor, false);
                }
                return;

            case 8:
                GameMenuScreen.phase = 1;
                MainCanvas.setScene(12, false);
                return;

            default:
                return;
        }
        // Each move in the rankings reloads the names for the game now under the cursor; select
        // and back return before reaching this.
        if (kind == 2) {
            GameState.loadRankNames(cursor);
        }
    }

    /**
     * Keeps the cursor inside the window: with top 0 and cursor 10, top becomes 10 - 8 + 1 = 3, so
     * rows 3 to 10 show.
     */
    void update() {
        frameTick++;
        if (cursor < top) {
            top = cursor;
        } else if (cursor >= top + ROWS) {
            top = cursor - ROWS + 1;
        }
    }

    void render() {
        Graphics g = Display.graphics;
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        if (Display.backdrop != null) {
            Display.backdrop.drawFrame(g, 39, Display.centerX, Display.centerY);
        }
        // titles: the mode labels 5 (story) and 4 (challenge), and 13 for the rankings
        int title = kind == 0 ? 5 : kind == 1 ? 4 : 13;
        Display.titleFont.drawTextStyled(g, title, Display.centerX, 8, Graphics.TOP | Graphics.HCENTER, 1);
        if (kind == 0) {
            Display.font.drawStringStyled(g, TextFormat.format(Strings.get(351),
                    GameState.getValue(GameConstants.SLOT_CHANCES)), Display.centerX, 38, Graphics.TOP | Graphics.HCENTER, 0);
        }
        Display.drawPanel(20, 60, 200, 210, 0);

        if (kind == 2) {
            renderRanks(g);
        } else {
            // Rows come from top as update last set it; a render before the first update shows
            // rows 0 to 7.
            for (int i = top; i < top + ROWS; i++) {
                // For the fourth visible row, y = 70 + 3 * 24 = 142.
                int y = 70 + (i - top) * 24;
                String label = TextFormat.format(Strings.get(kind == 0 ? 350 : 352), i + 1);
                if (kind == 1 && Display.iconSprite != null) {
                    // Game icons are frames 67 to 78 for games 0 to 11, centred to the left of the
                    // label.
                    Display.iconSprite.drawFrame(g, 67 + i, 40, y + 8, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (i == cursor) {
                    // The cursor is drawn before the label, so the text sits on top of it.
                    Display.drawCursor(60, y, label, Display.font, false);
                }
                Display.font.drawStringStyled(g, label, 60, y, Graphics.TOP | Graphics.LEFT, i == cursor ? 2 : 0);
                if (isLocked(i)) {
                    // Locked rows get string 353 right-aligned at x 205, on the same line as the
                    // label.
                    Display.font.drawTextStyled(g, 353, 205, y, Graphics.TOP | Graphics.RIGHT, 1);
                }
            }
        }
        Display.drawSoftKeys();
    }

    // The ten entries of the game under the cursor; left/right (up/down) turn the game.
    void renderRanks(Graphics g) {
        String name = TextFormat.format(Strings.get(352), cursor + 1);
        Display.font.drawStringStyled(g, "< " + name + " >", Display.centerX, 68, Graphics.TOP | Graphics.HCENTER, 2);
        // Ten rows 17 pixels apart from y 92, the last at y 245; names from rankNames on the left,
        // scores from scoreValues right-aligned at x 210.
        for (int i = 0; i < 10; i++) {
            int y = 92 + i * 17;
            Display.font.drawStringStyled(g, (i + 1) + ". " + GameState.rankNames[i], 30, y, Graphics.TOP | Graphics.LEFT, 0);
            Display.font.drawStringStyled(g, Display.formatNumber(GameState.scoreValues[i] + ""), 210, y,
                    Graphics.TOP | Graphics.RIGHT, 1);
        }
    }
}
