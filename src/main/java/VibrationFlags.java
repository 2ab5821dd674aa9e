/*
 * Shows the results after a stage and lets the player retry, go on or quit. The constructor totals
 * the score, finds its place in the stage's ranking, saves the entry and the bonus, and builds the
 * texts. update advances the motion channels, the actor and frameTick; render draws the score
 * lines, three ranking rows, the option list and any open dialog. menuState picks what handleInput
 * does: 0 moves through the option list, 1 runs the quit dialog and 2 the next-game dialog. The
 * static fields outlive each results screen.
 */
import javax.microedition.lcdui.Graphics;

final class VibrationFlags extends BaseScreen {

    /**
     * Index into the option list that render builds; the constructor resets it to 0.
     */
    static int option;

    static int choice;

    GameCanvas game;

    static Actor actor;

    String[] scoreTexts;

    int gameIndex;

    /**
     * baseScore and bonusScore are only read here, so they must hold the stage's values before the
     * constructor runs.
     */
    static int baseScore;

    static int bonusScore;

    int currentScore;

    int score;

    boolean isRecord;

    int recordIdx;

    /**
     * Static, so it carries over between results screens: retry adds one, and nextGame and
     * exitScreen zero it. After three retries in a row it is 3, and no retry is offered.
     */
    static int retriesInRow;

    // set when the phone hides the game while the results are up
    static int pending;

    static boolean retryOffered;

    /**
     * 0 is the option list, 1 the quit dialog and 2 the next-game dialog; it is set only through
     * setMenuState.
     */
    int menuState;

    /**
     * Channels 0 to 3 give the dialog panel's left, right, top and bottom edges as render reads
     * them, and channel 4 gives the sliding offset of the selected option.
     */
    MotionTable motion;

    /**
     * Runs after a stage: the total is base plus double bonus, e.g. 1200 + 150 * 2 = 1500. The
     * three-option menu applies when retriesInRow is under 3 and attemptCount is over 1.
     * retriesInRow counts the retries in a row; attemptCount, counted by showResult, the tries
     * of this level.
     */
    private void loadResult() {
        game = (GameCanvas) MainCanvas.currentScene;
        gameIndex = GameState.currentStage;
        retryOffered = false;
        if (retriesInRow < 3 && game.attemptCount > 1) {
            retryOffered = true;
        }

        score = GameState.getScore();
        currentScore = baseScore + bonusScore * 2;
        // Looked up before saveResult inserts the entry, so recordIdx is the new entry's place.
        recordIdx = GameState.findRank(gameIndex, currentScore);
        isRecord = recordIdx >= 0;

        if (isRecord) {
            // A different sound plays when the result enters the ranking.
            Display.playSound(661, false);
        } else {
            Display.playSound(659, false);
        }
        saveResult();
        buildScoreTexts();
        // Read after saveResult, so the rows render draws already hold the new entry.
        GameState.loadRankNames(gameIndex);
    }

    private void saveResult() {
        if (isRecord) {
            // Only a result that reaches the top ten goes into the table, under the current
            // playerName.
            GameState.insertRank(gameIndex, currentScore, GameState.playerName);
        }
        // Only the bonus, not the total, is added to the stored score.
        GameState.addScore(bonusScore);
    }

    private void buildScoreTexts() {
        // Three pairs: render draws even entries left-aligned at x 25 and odd ones right-aligned
        // at x 215, one pair per row.
        scoreTexts = new String[6];
        scoreTexts[0] = Strings.get(132);
        scoreTexts[1] = "^1" + Display.formatNumber(baseScore + "") + Strings.get(134);
        scoreTexts[2] = TextFormat.format(Strings.get(135), bonusScore) + " ";
        // Since the left side is a String, += appends the character 2 as text.
        scoreTexts[2] += 2;
        scoreTexts[3] = "^1" + Display.formatNumber((bonusScore * 2) + "") + Strings.get(134);
        scoreTexts[4] = Strings.get(133);
        scoreTexts[5] = "^1" + Display.formatNumber(currentScore + "") + Strings.get(134);
    }

    public VibrationFlags(boolean fromMenu) {
        super.fromMenu = fromMenu;

        option = 0;

        resetGraphics();

        motion = new MotionTable(6);
        motion.start(0, Display.centerX - 30, 13, 80, 90, 40);
        motion.start(1, Display.centerX + 30, 227, 80, 90, 40);
        motion.start(2, Display.centerY - 30, 35, 80, 90, 40);
        motion.start(3, Display.centerY + 30, 279, 80, 90, 40);

        Display.setSoftKeys(4, 3);

        setMenuState(0);

        loadResult();

        // The shared actor, if any, is restarted with pose 8, facing 16 and not looping; update
        // plays it.
        if (VibrationFlags.actor != null) {
            VibrationFlags.actor.setLooping(false);
            VibrationFlags.actor.setPaused(false);
            VibrationFlags.actor.reset();
            VibrationFlags.actor.setFacing(16);
            VibrationFlags.actor.setPose(8);
        }

        // handleInput ignores input until frameTick reaches 10.
        frameTick = 0;

    }

    private static void resetGraphics() {
        Display.clearCache();
    }

    final void onLeave(int step) {
    }

    final void setState(int state) {
        this.state = state;
    }

    final void handleInput() {

        // A pollKey result of 2 becomes -20, which the list and dialogs treat like 53; a result of
        // 1 becomes 8, which the dialogs treat as going back to the option list.
        if (Display.pollKey() == 2) {
            Display.keyCode = -20;
        } else if (Display.pollKey() == 1) {
            Display.keyCode = 8;
        }

        if (frameTick < 10) {
            return;
        }

        switch (menuState) {
            case 0:
                updateOptionMenu();
                break;

            case 1:
                updateQuitDialog();
                break;

            case 2:
                updateNextDialog();
                break;
        }
    }

    private void updateOptionMenu() {
        // Moves go through prevIndex and nextIndex over the list length, and each move restarts
        // channel 4 for the selected option's slide.
        switch (Display.keyCode) {
            case -1:
            case 50:
                Display.playSound(-1, false);
                // Three options when retryOffered, otherwise two; option indexes the list render builds.
                if (retryOffered) {
                    option = Display.prevIndex(option, 3);
                } else {
                    option = Display.prevIndex(option, 2);
                }
                motion.start(4, -8, 0, 60, 60, 80);
                break;

            case -6:
            case 56:
                Display.playSound(-1, false);
                if (retryOffered) {
                    option = Display.nextIndex(option, 3);
                } else {
                    option = Display.nextIndex(option, 2);
                }
                motion.start(4, -8, 0, 60, 60, 80);
                break;

            case 53:
            case -20:
                // With three options, 0 retries, 1 asks before nextGame through dialog 2, and 2
                // asks before quitting through dialog 1.
                if (retryOffered) {
                    switch (option) {
                        case 0:
                            nextAction = 2;
                            retry();
                            break;

                        case 1:
                            // These choice values must follow setMenuState, which sets choice to 1.
                            setMenuState(2);
                            choice = 0;
                            break;

                        case 2:
                            setMenuState(1);
                            choice = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Without retry the list drops its first entry, so string 138 is option 0 here,
                // and it calls nextGame without the dialog.
                switch (option) {
                    case 0:
                        nextGame();
                        break;

                    case 1:
                        setMenuState(1);
                        choice = 1;
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    private void updateQuitDialog() {
        switch (Display.keyCode) {
            case -5:
            case 54:
                Display.playSound(-1, false);
                // Two choices; setMenuState opens the quit dialog on 1, so confirming at once
                // returns to the list.
                choice = Display.nextIndex(choice, 2);
                motion.start(5, -8, 0, 60, 60, 80);
                break;

            case -2:
            case 52:
                Display.playSound(-1, false);
                choice = Display.prevIndex(choice, 2);
                motion.start(5, -8, 0, 60, 60, 80);
                break;

            case 8:
                setMenuState(0);
                break;

            case 53:
            case -20:
                // choice 0 confirms; any other choice returns to the option menu.
                if (choice == 0) {
                    exitScreen();
                } else {
                    setMenuState(0);
                }
                break;

            default:
                break;
        }
    }

    private void updateNextDialog() {
        switch (Display.keyCode) {
            case -5:
            case 54:
                Display.playSound(-1, false);
                choice = Display.nextIndex(choice, 2);
                motion.start(5, -8, 0, 60, 60, 80);
                break;

            case -2:
            case 52:
                Display.playSound(-1, false);
                choice = Display.prevIndex(choice, 2);
                motion.start(5, -8, 0, 60, 60, 80);
                break;

            case 8:
                setMenuState(0);
                break;

            case 53:
            case -20:
                // Choice 0 starts the next game; choice 1 goes back to the option list.
                if (choice == 0) {
                    nextGame();
                } else {
                    setMenuState(0);
                }
                break;

            default:
                break;
        }
    }

    private void retry() {
        // progress is zeroed before retryLevel and activate, and the stage starts again with the
        // same currentStage.
        Display.setSoftKeys(1, 4);
        retriesInRow++;
        game.progress = 0;
        game.retryLevel();
        game.activate();
        Display.startStage(GameState.currentStage);
    }

    /**
     * Unlike retry, this resets retriesInRow and restarts from the first level.
     */
    private void nextGame() {
        retriesInRow = 0;
        nextAction = 2;
        game.startNextLevel();
        game.activate();
        Display.startStage(GameState.currentStage);
    }

    private void exitScreen() {
        retriesInRow = 0;
        // The level data and cache are dropped before going to scene 14.
        game.levelData = null;
        game.levelCache = null;
        onLeave(0);
        MainCanvas.setScene(14, true);
    }

    private void setMenuState(int state) {
        menuState = state;
        switch (menuState) {
            case 0:
                Display.setSoftKeys(4, 3);
                break;

            case 1:
            case 2:
                // Both dialogs open on choice 1, which the confirm key treats as going back.
                choice = 1;
                Display.setSoftKeys(2, 3);
                break;
            default:
                break;
        }
    }

    final void update() {
        motion.advance();
        // the game is not ticked while the results are up, so its actor's pose is played here
        if (actor != null) {
            actor.update();
        }
        // frameTick drives both the input delay in handleInput and the blinking in render.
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
        for (int i = 0; i < scoreTexts.length; i = i + 2) {
            Display.font.drawString(Display.graphics, scoreTexts[i], 25, 41 + (i / 2 * 17),
                    Graphics.LEFT | Graphics.TOP);

            Display.font.drawString(Display.graphics, scoreTexts[i + 1], 215, 41 + (i / 2 * 17),
                    Graphics.RIGHT | Graphics.TOP);
        }

        int[] scoreTable = GameState.scoreValues;
        String[] nameTable = GameState.rankNames;
        // show three ranking rows around the new entry
        int line = Math.max(0, recordIdx - 1);
        int lines = 3;
        line = Math.min(line, 10 - lines);

        Display.font.drawStringStyled(Display.graphics, Strings.get(131), Display.centerX, 112, 17, 2);

        for (int i = line; i < line + lines; i++) {
            // Blinks with frameTick: style 2 holds on 5 of every 8 frames, those where frameTick %
            // 8 is 3 to 7.
            if (i == recordIdx && frameTick % 8 >= 3) {
                Display.font.setStyle(2);
            } else {
                Display.font.setStyle(0);
            }
            Display.font.drawString(Display.graphics, (i + 1) + ". " + nameTable[i], 25, 132 + ((i - line) * 14),
                    Graphics.LEFT | Graphics.TOP);

            Display.font.drawStringStyled(Display.graphics, Display.formatNumber(scoreTable[i] + ""), 215,
                    132 + ((i - line) * 14), Graphics.RIGHT | Graphics.TOP, 1);
        }
        // The record banner blinks in step with the highlighted row.
        if (isRecord && frameTick % 8 >= 3) {
            Display.titleFont.drawStringStyled(Display.graphics, Strings.get(130), 120, 90, 17, 4);
        }

        int[] options;
        if (retryOffered) {
            options = new int[] {137, 138, 139};
        } else {
            options = new int[] {138, 139};
        }
        int optionsY = 221;
        if (options.length == 3) {
            // Three options start 9 pixels higher, so with 16-pixel rows the last one sits at 244
            // instead of 237.
            optionsY = 212;
        }

        for (int i = 0; i < options.length; i++) {
            if (VibrationFlags.option == i) {
                int offset = motion.getPosition(4);
                Display.drawCursor(50 + offset, optionsY + 16 * i, Strings.get(options[i]), Display.font, false);

                Display.font.drawStringStyled(Display.graphics, Strings.get(options[i]), 50 + offset,
                        optionsY + 16 * i, Graphics.LEFT | Graphics.TOP, 2);
            } else {
                Display.font.drawStringStyled(Display.graphics, Strings.get(options[i]), 50, optionsY + (i * 16),
                        Graphics.LEFT | Graphics.TOP, 1);
            }
        }

        // If the channels sit at 13, 227, 35 and 279, the panel is at x 33 and y 75, 174 wide and
        // 164 high.
        int panelX = motion.getPosition(0) + 20;
        int panelY = motion.getPosition(2) + 40;
        int panelWidth = motion.getPosition(1) - motion.getPosition(0) - 40;
        int panelHeight = motion.getPosition(3) - motion.getPosition(2) - 80;

        // The panel is drawn only while a dialog is open.
        if (menuState != 0) {
            Display.drawPanel(panelX, panelY, panelWidth, panelHeight, 2);
            Display.font.setStyle(0);
        }

        if (menuState == 1) {
            Display.font.reset();
            Display.font.drawWrapped(Display.graphics, Strings.get(146), Display.centerX, 103, 150, 100, 17,
                    false);
            // Both dialogs draw the same two-choice control; only the message string differs.
            Display.drawChoice(Display.centerX - 30, 187, 60, choice);
        } else if (menuState == 2) {
            Display.font.reset();
            Display.font.drawWrapped(Display.graphics, Strings.get(145), Display.centerX, 103, 150, 100, 17,
                    false);
            Display.drawChoice(Display.centerX - 30, 187, 60, choice);
        }
    }
}
