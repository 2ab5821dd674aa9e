import javax.microedition.lcdui.Graphics;

final class VibrationFlags extends BaseScreen {

    static int opt;

    static int sel;

    GameCanvas s_story;

    static Actor music;

    String[] m_adItem;

    int s_gameIdx;

    static int baseScore;

    static int bonusScore;

    int currentScore;

    int score;

    boolean isRecord;

    int recordIdx;

    static int adRestrictCounter;

    // set when the phone hides the game while the results are up
    static int pending;

    static boolean adLimited;

    int m_type;

    MotionTable mt;

    /**
     * Runs after a stage: the total is base plus double bonus, e.g. 1200 + 150 * 2 = 1500. The
     * three-option menu applies when adRestrictCounter is under 3 and attemptCount is over 1.
     * adRestrictCounter counts the retries in a row; attemptCount, counted by showResult, the tries
     * of this level.
     */
    private void loadDayData() {
        s_story = (GameCanvas) MainCanvas.currentScene;
        s_gameIdx = GameState.currentStage;
        adLimited = false;
        if (adRestrictCounter < 3 && s_story.attemptCount > 1) {
            adLimited = true;
        }

        score = GameState.getScore();
        currentScore = baseScore + bonusScore * 2;
        // Looked up before saveDayData inserts the entry, so recordIdx is the new entry's place.
        recordIdx = GameState.findRank(s_gameIdx, currentScore);
        isRecord = recordIdx >= 0;

        if (isRecord) {
            Display.playSound(661, false);
        } else {
            Display.playSound(659, false);
        }
        saveDayData();
        buildMenuText();
        // Loaded after the insert so the shown table includes the new entry.
        GameState.loadRankNames(s_gameIdx);
    }

    private void saveDayData() {
        if (isRecord) {
            GameState.insertRank(s_gameIdx, currentScore, GameState.playerName);
        }
        // Only the bonus, not the doubled total, is added to the saved score.
        GameState.addScore(bonusScore);
    }

    /**
     * Three label and value pairs; render draws index i on the left and i + 1 on the right.
     */
    private void buildMenuText() {
        m_adItem = new String[6];
        m_adItem[0] = Strings.get(132);
        m_adItem[1] = "^1" + Display.formatNumber(baseScore + "") + Strings.get(134);
        m_adItem[2] = TextFormat.format(Strings.get(135), bonusScore) + " ";
        // Appends the multiplier 2 used for currentScore.
        m_adItem[2] += 2;
        m_adItem[3] = "^1" + Display.formatNumber((bonusScore * 2) + "") + Strings.get(134);
        m_adItem[4] = Strings.get(133);
        m_adItem[5] = "^1" + Display.formatNumber(currentScore + "") + Strings.get(134);
    }

    public VibrationFlags(boolean loadRes) {
        super.fromMenu = loadRes;

        opt = 0;

        resetGraphics();

        mt = new MotionTable(6);
        mt.start(0, Display.centerX - 30, 13, 80, 90, 40);
        mt.start(1, Display.centerX + 30, 227, 80, 90, 40);
        mt.start(2, Display.centerY - 30, 35, 80, 90, 40);
        mt.start(3, Display.centerY + 30, 279, 80, 90, 40);

        Display.setSoftKeys(4, 3);

        setMenuState(0);

        loadDayData();

        if (VibrationFlags.music != null) {
            VibrationFlags.music.setLooping(false);
            VibrationFlags.music.setPaused(false);
            VibrationFlags.music.reset();
            VibrationFlags.music.setFacing(16);
            VibrationFlags.music.setPose(8);
        }

        // handleInput ignores input until frameTick reaches 10.
        frameTick = 0;

    }

    private static void resetGraphics() {
        Display.clearCache();

        int[] marker = new int[1];
        marker[0] = -1;
    }

    final void onLeave(int valParam) {
    }

    final void setState(int state) {
        this.state = state;
    }

    final void handleInput() {

        // Touch maps onto key codes: -20 confirms like 53, 8 goes back.
        if (Display.pollKey() == 2) {
            Display.keyCode = -20;
        } else if (Display.pollKey() == 1) {
            Display.keyCode = 8;
        }

        if (frameTick < 10) {
            return;
        }

        switch (m_type) {
            case 0:
                updateOptionMenu();
                break;

            case 1:
                updateRowMenu();
                break;

            case 2:
                updateListMenu();
                break;
        }
    }

    private void updateOptionMenu() {
        switch (Display.keyCode) {
            case -1:
            case 50:
                Display.playSound(-1, false);
                // Three options when adLimited, otherwise two; opt indexes the list render builds.
                if (adLimited) {
                    opt = Display.prevIndex(opt, 3);
                } else {
                    opt = Display.prevIndex(opt, 2);
                }
                mt.start(4, -8, 0, 60, 60, 80);
                break;

            case -6:
            case 56:
                Display.playSound(-1, false);
                if (adLimited) {
                    opt = Display.nextIndex(opt, 3);
                } else {
                    opt = Display.nextIndex(opt, 2);
                }
                mt.start(4, -8, 0, 60, 60, 80);
                break;

            case 53:
            case -20:
                if (adLimited) {
                    switch (opt) {
                        case 0:
                            nextAction = 2;
                            setupLevel();
                            break;

                        case 1:
                            // These sel values must follow setMenuState, which sets sel to 1.
                            setMenuState(2);
                            sel = 0;
                            break;

                        case 2:
                            setMenuState(1);
                            sel = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (opt) {
                    case 0:
                        enterStory();
                        break;

                    case 1:
                        setMenuState(1);
                        sel = 1;
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    private void updateRowMenu() {
        switch (Display.keyCode) {
            case -5:
            case 54:
                Display.playSound(-1, false);
                sel = Display.nextIndex(sel, 2);
                mt.start(5, -8, 0, 60, 60, 80);
                break;

            case -2:
            case 52:
                Display.playSound(-1, false);
                sel = Display.prevIndex(sel, 2);
                mt.start(5, -8, 0, 60, 60, 80);
                break;

            case 8:
                setMenuState(0);
                break;

            case 53:
            case -20:
                // sel 0 confirms; any other choice returns to the option menu.
                if (sel == 0) {
                    exitScreen();
                } else {
                    setMenuState(0);
                }
                break;

            default:
                break;
        }
    }

    private void updateListMenu() {
        switch (Display.keyCode) {
            case -5:
            case 54:
                Display.playSound(-1, false);
                sel = Display.nextIndex(sel, 2);
                mt.start(5, -8, 0, 60, 60, 80);
                break;

            case -2:
            case 52:
                Display.playSound(-1, false);
                sel = Display.prevIndex(sel, 2);
                mt.start(5, -8, 0, 60, 60, 80);
                break;

            case 8:
                setMenuState(0);
                break;

            case 53:
            case -20:
                if (sel == 0) {
                    enterStory();
                } else {
                    setMenuState(0);
                }
                break;

            default:
                break;
        }
    }

    private void setupLevel() {
        Display.setSoftKeys(1, 4);
        adRestrictCounter++;
        s_story.progress = 0;
        s_story.retryLevel();
        s_story.activate();
        Display.startStage(GameState.currentStage);
    }

    /**
     * Unlike setupLevel, this resets adRestrictCounter and restarts from the first level.
     */
    private void enterStory() {
        adRestrictCounter = 0;
        nextAction = 2;
        s_story.startNextLevel();
        s_story.activate();
        Display.startStage(GameState.currentStage);
    }

    private void exitScreen() {
        adRestrictCounter = 0;
        s_story.levelData = null;
        s_story.levelCache = null;
        onLeave(0);
        MainCanvas.setScene(14, true);
    }

    private void setMenuState(int state) {
        m_type = state;
        switch (m_type) {
            case 0:
                Display.setSoftKeys(4, 3);
                break;

            case 1:
            case 2:
                sel = 1;
                Display.setSoftKeys(2, 3);
                break;
            default:
                break;
        }
    }

    final void update() {
        mt.advance();
        // the game is not ticked while the results are up, so its actor's pose is played here
        if (music != null) {
            music.update();
        }
        frameTick++;
    }

    final void render() {
        // frame 39 is the full-screen background; the fill covers the game where the art is blank
        Display.graphics.setColor(0);
        Display.graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        Display.backdrop.drawFrame(Display.graphics, 39, 120, 150);
        Display.backdrop.drawFrame(Display.graphics, 21, 120, 150);

        Display.titleFont.drawText(Display.graphics, 141, Display.centerX, 12, 17);

        Display.font.setStyle(0);
        for (int i = 0; i < m_adItem.length; i = i + 2) {
            Display.font.drawString(Display.graphics, m_adItem[i], 25, 41 + (i / 2 * 17),
                    Graphics.LEFT | Graphics.TOP);

            Display.font.drawString(Display.graphics, m_adItem[i + 1], 215, 41 + (i / 2 * 17),
                    Graphics.RIGHT | Graphics.TOP);
        }

        int[] scoreTable = GameState.scoreValues;
        String[] nameTable = GameState.rankNames;
        // show three ranking rows around the new entry
        int line = Math.max(0, recordIdx - 1);
        int lines = 3;
        // Keeps the window within ten entries, e.g. recordIdx 9 gives rows 7 to 9, and -1 gives
        // rows 0 to 2.
        line = Math.min(line, 10 - lines);

        Display.font.drawStringStyled(Display.graphics, Strings.get(131), Display.centerX, 112, 17, 2);

        for (int i = line; i < line + lines; i++) {
            int y = 0;
            // Blinks: highlighted on 5 of every 8 ticks.
            if (i == recordIdx && frameTick % 8 >= 3) {
                Display.font.setStyle(2);
            } else {
                Display.font.setStyle(0);
            }
            Display.font.drawString(Display.graphics, (i + 1) + ". " + nameTable[i], 25, 132 + ((i - line) * 14) + y,
                    Graphics.LEFT | Graphics.TOP);

            Display.font.drawStringStyled(Display.graphics, Display.formatNumber(scoreTable[i] + ""), 215,
                    132 + ((i - line) * 14) + y, Graphics.RIGHT | Graphics.TOP, 1);
        }
        if (isRecord && frameTick % 8 >= 3) {
            Display.titleFont.drawStringStyled(Display.graphics, Strings.get(130), 120, 90, 17, 4);
        }

        int[] options;
        if (adLimited) {
            int opts[] = new int[3];
            opts[0] = 137;
            opts[1] = 138;
            opts[2] = 139;
            options = opts;
        } else {
            int opts[] = new int[2];
            opts[0] = 138;
            opts[1] = 139;
            options = opts;
        }
        int y0 = 221;
        if (options.length == 3) {
            // Three options start 9 pixels higher to fit at 16 pixels spacing.
            y0 = 212;
        }

        for (int i = 0; i < options.length; i++) {
            if (VibrationFlags.opt == i) {
                int offset = mt.getPosition(4);
                Display.drawCursor(50 + offset, y0 + 16 * i, Strings.get(options[i]), Display.font, false);

                Display.font.drawStringStyled(Display.graphics, Strings.get(options[i]), 50 + offset,
                        y0 + 16 * i, Graphics.LEFT | Graphics.TOP, 2);
            } else {
                Display.font.drawStringStyled(Display.graphics, Strings.get(options[i]), 50, y0 + (i * 16),
                        Graphics.LEFT | Graphics.TOP, 1);
            }
        }

        int l = 0;
        int t = 0;
        int w = 0;
        int h = 0;
        // The panel is inset 20 pixels from each side and 40 from top and bottom of the animated
        // frame.
        l = mt.getPosition(0) + 20 - l;
        t = mt.getPosition(2) + 40 - t;
        w = mt.getPosition(1) - mt.getPosition(0) - 40 + w;
        h = mt.getPosition(3) - mt.getPosition(2) - 80 + h;

        if (m_type != 0) {
            Display.drawPanel(l, t, w, h, 2);
            Display.font.setStyle(0);
        }

        if (m_type == 1) {
            Display.font.reset();
            Display.font.drawWrapped(Display.graphics, Strings.get(146), Display.centerX, 103, 150, 100, 17,
                    false);
            Display.drawChoice(Display.centerX - 30, 187, 60, sel);
        } else if (m_type == 2) {
            Display.font.reset();
            Display.font.drawWrapped(Display.graphics, Strings.get(145), Display.centerX, 103, 150, 100, 17,
                    false);
            Display.drawChoice(Display.centerX - 30, 187, 60, sel);
        }
    }
}
