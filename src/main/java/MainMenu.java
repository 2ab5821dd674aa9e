// Main menu with six selectable entries.
// It is the pause menu over a running mini-game: resume, sound, help, quit to the game list, quit
// to the main menu and exit.
final class MainMenu extends BaseScreen {

    /**
     * Choice in the yes/no dialogs of states 3 to 5. Only 0 confirms; setState resets it to 1, so
     * every dialog opens on the other choice.
     */
    static int   dialogChoice;
    /**
     * Highlighted entry, 0 to 5. It picks both the action on select and the string id 15 + cursor
     * drawn for it.
     */
    static int   cursor;
    /**
     * drawMenu reads slots 0 and 1 as the panel's left and right edges and slots 2 and 3 as its
     * top and bottom. Slot 4 shifts the highlighted text sideways and slot 5 shifts the cursor
     * vertically.
     */
    static MotionTable motion;
    GameCanvas   game;
    /**
     * Origin chosen so that the current time minus startTime equals GameCanvas.elapsedTime.
     */
    static long  startTime;


    /**
     * The flag is kept in fromMenu; the constructor also reads the current scene as a GameCanvas,
     * so it must run while that scene is active.
     */
    public MainMenu(boolean fromMenu) {
        this.fromMenu = fromMenu;
        MainMenu.init();
        cursor = 0;
        Display.isPaused = false;
        Display.ready    = true;
        motion = new MotionTable(6);
        motion.start(0, Display.centerX, 50,  80, 90, 30);
        motion.start(1, Display.centerX, 190, 80, 90, 30);
        motion.start(2, Display.centerY, 71,  80, 90, 30);
        motion.start(3, Display.centerY, 230, 80, 90, 30);
        game = (GameCanvas) MainCanvas.currentScene;
        Display.setSoftKeys(2, 3);
        // Entering state 0 also sets dialogChoice to 1.
        setState(0);
        // Backdates the start by the time already spent so update can carry on the same
        // running total.
        startTime = System.currentTimeMillis() - GameCanvas.elapsedTime;
    }

    private static void init() {
        Display.clearKeys();
    }

    void onLeave(int step) {
    }

    /**
     * State 0 is the list itself, states 1 and 2 open a MenuScreen overlay, and states 3 to 5 are
     * confirm dialogs drawn over the list.
     */
    void setState(int newState) {
        state = newState;
        MainMenu.dialogChoice = 1;
        switch (state) {
            case 0:
                return;

            case 1:
                openOptions();
                return;

            case 2:
                openHelp();
                return;

            default:
                return;
        }
    }

    private void resumeGame() {
        // Hands control back through nextAction 2 and restores the game's soft keys. Music resumes
        // only when the scene underneath is not in state 1000, 1002, 1008 or 1009.
        nextAction = 2;
        Display.setSoftKeys(1, 4);
        if (MainCanvas.currentScene.state != 1000 && MainCanvas.currentScene.state != 1009
                && MainCanvas.currentScene.state != 1008 && MainCanvas.currentScene.state != 1002)
            MusicPlayer.resume();
    }

    private void openHelp() {
        nextAction = 1;
        // Both overlays are built with this menu as their parent; only the state set on them
        // differs.
        overlay = new MenuScreen(false, 1, this);
        overlay.setState(MenuScreen.STATE_HOW_TO_PLAY);
    }

    private void openOptions() {
        nextAction = 1;
        overlay = new MenuScreen(false, 1, this);
        overlay.setState(MenuScreen.STATE_MENU);
    }

    void handleInput() {
        switch (state) {
            case 0:
                handleMainInput();
                return;

            case 3:
            case 4:
            case 5:
                handleSubInput();
                return;

            default:
                return;
        }
    }

    private void handleMainInput() {
        // A pollKey result of 2 is rewritten as select code -20 and a result of 1 as back code 8,
        // so the key switch below handles both like keys.
        if (Display.pollKey() == 2)
            Display.keyCode = -20;
        else if (Display.pollKey() == 1)
            Display.keyCode = 8;
        switch (Display.keyCode) {
            case 56: // '8'
            case -6:
                // Down moves the cursor on with wrap across the six entries; the slot 4 and 5
                // motions make the new selection jiggle.
                cursor = Display.nextIndex(cursor, 6);
                motion.start(4, -10, 0, 60, 60, 70);
                motion.start(5, -10, 0, 60, 60, 70);
                Display.playSound(-1, false);
                return;

            case 50: // '2'
            case -1:
                cursor = Display.prevIndex(cursor, 6);
                motion.start(4, 10, 0, 60, 60, 70);
                motion.start(5, 10, 0, 60, 60, 70);
                Display.playSound(-1, false);
                return;

            case 53: // '5'
            case -20:
                Display.playSound(654, false);
                // Entries 3 and 4 open states 4 and 3 respectively, so entry order and dialog
                // state numbers differ.
                switch (cursor) {
                    case 0:
                        resumeGame();
                        break;

                    case 1:
                        boolean soundOn;
                        // Sound is set to the new music value, so a sound flag that did not match
                        // the music flag is overwritten.
                        Display.setMusicOn(soundOn = !Display.isMusicOn());
                        Display.setSoundOn(soundOn);
                        break;

                    case 2:
                        setState(2);
                        return;

                    case 3:
                        setState(4);
                        return;

                    case 4:
                        setState(3);
                        return;

                    case 5:
                        setState(5);
                        return;
                }
                return;

            case 8:
                Display.playSound(-1, false);
                // Back on the list resumes like entry 0, but plays the plain click instead of the
                // select sound.
                resumeGame();
                return;
        }
    }

    void update() {
        GameCanvas.elapsedTime = System.currentTimeMillis() - startTime;
        // Only state 0 advances the motions, so the panel holds still while a dialog is open.
        switch (state) {
            case 0:
                motion.advance();
                break;
        }
    }

    private void handleSubInput() {
        if (Display.pollKey() == 2)
            Display.keyCode = -20;
        else if (Display.pollKey() == 1)
            Display.keyCode = 8;
        switch (Display.keyCode) {
            case 52: // '4'
            case -2:
                Display.playSound(-1, false);
                // Keeps dialogChoice among the two choices, 0 and 1.
                dialogChoice = Display.nextIndex(dialogChoice, 2);
                return;

            case 54: // '6'
            case -5:
                Display.playSound(-1, false);
                dialogChoice = Display.prevIndex(dialogChoice, 2);
                return;

            case 53: // '5'
            case -20:
                switch (state) {
                    case 3:
                        // In every dialog, any choice other than 0 simply returns to the list.
                        if (dialogChoice == 0) {
                            GameMenuScreen.phase = 1;
                            MainCanvas.setScene(12, true);
                            return;
                        }
                        setState(0);
                        return;

                    case 4:
                        if (dialogChoice == 0) {
                            // The target scene depends on GameState.mode: 14 for mode 1, 18
                            // otherwise.
                            if (GameState.mode == 1) {
                                MainCanvas.setScene(14, true);
                                return;
                            }
                            MainCanvas.setScene(18, true);
                            return;
                        }
                        setState(0);
                        return;

                    case 5:
                        if (dialogChoice == 0)
                            MainCanvas.exit();
                        else
                            setState(0);
                        return;
                }
                return;

            case 8:
                Display.playSound(-1, false);
                setState(0);
                return;
        }
    }

    void render() {
        // States 1 and 2 draw only a backing panel and a title string. States 3 to 5 redraw the
        // list beneath their dialog.
        switch (state) {
            case 0:
                drawMenu();
                return;

            case 1:
                Display.drawPanel(20, 85, 200, 125, 2);
                Display.titleFont.drawText(Display.graphics, 149, Display.centerX, 73, 17);
                return;

            case 2:
                Display.drawPanel(0, 20, 240, 265, 0);
                Display.titleFont.drawText(Display.graphics, 150, Display.centerX, 12, 17);
                return;

            case 3:
                drawMenu();
                drawDialog(3);
                return;

            case 4:
                drawMenu();
                drawDialog(4);
                return;

            case 5:
                drawMenu();
                drawDialog(5);
                return;
        }
    }

    private void drawMenu() {
        Display.drawPanel(motion.getPosition(0), motion.getPosition(2), motion.getPosition(1) - motion.getPosition(0),
                motion.getPosition(3) - motion.getPosition(2), 2);
        Display.titleFont.drawText(Display.graphics, 21, Display.centerX, motion.getPosition(2) - 11, 17);
        for (int i = 0; i < 6; i++)
            if (i == cursor)
                Display.font.drawTextStyled(Display.graphics, 15 + i, Display.centerX + motion.getPosition(4), 97 + i * 21, 17, 2);
            else
                Display.font.drawTextStyled(Display.graphics, 15 + i, Display.centerX, 97 + i * 21, 17, 0);

        // The cursor is drawn only in state 0, so it disappears while a dialog is open.
        if (state == 0)
            Display.drawCursor(Display.centerX, 97 + cursor * 21 + motion.getPosition(5),
                    Display.textWidth(15 + cursor), Display.font, true);
        int soundIcon;
        if (Display.isMusicOn())
            soundIcon = 46;
        else
            soundIcon = 45;
        // y 118 is row 1 (97 + 21), so the on/off string sits beside the sound entry and is
        // highlighted with it.
        if (cursor == 1)
            Display.font.drawTextStyled(Display.graphics, soundIcon, 135, 118, 17, 2);
        else
            Display.font.drawTextStyled(Display.graphics, soundIcon, 135, 118, 17, 0);
    }

    private void drawDialog(int dialog) {
        String message;
        if (dialog == 3)
            message = Strings.get(147);
        else if (dialog == 4)
            message = Strings.get(146);
        else
            message = Strings.get(148);
        // On a 240 by 320 screen, for example, the panel is 180 by 140 at (30, 90). The message is
        // centred at y 125 and the choice box is placed at (95, 195).
        int panelWidth = Display.screenWidth - 60;
        int panelHeight = Display.screenHeight - 180;
        int boxX = Display.centerX - 25;
        int boxY = 90 + panelHeight - panelHeight / 4;
        Display.drawPanel(30, 90, panelWidth, panelHeight, 2);
        Display.font.setStyle(0);
        Display.font.drawWrapped(Display.graphics, message, Display.centerX, 90 + panelHeight / 4, panelWidth - 5, panelHeight - 10, 17, false);
        Display.drawChoice(boxX, boxY, 50, MainMenu.dialogChoice);
    }


}
