// Main menu with six selectable entries.
final class MainMenu extends BaseScreen {

    static int   subState;
    static int   cursor;
    static MotionTable menu;
    GameCanvas   game;
    static long  startTime;


    /**
     * The flag is kept in fromGame; the constructor also reads the current scene as a GameCanvas,
     * so it must run while that scene is active.
     */
    public MainMenu(boolean flag) {
        fromGame = flag;
        MainMenu.init();
        cursor = 0;
        Display.isPaused = false;
        Display.ready    = true;
        // Slots 0 to 3 hold the panel edges read by drawMenu (left, right, top, bottom); slots 4
        // and 5 give the horizontal jiggle of the selected icon and the vertical cursor offset.
        menu = new MotionTable(6);
        menu.start(0, Display.midX, 50,  80, 90, 30);
        menu.start(1, Display.midX, 190, 80, 90, 30);
        menu.start(2, Display.midY, 71,  80, 90, 30);
        menu.start(3, Display.midY, 230, 80, 90, 30);
        game = (GameCanvas) MainCanvas.currentScene;
        Display.setSoftKeys(2, 3);
        setState(0);
        // Backdates the start by the time already spent so pauseTimer can carry on the same
        // running total.
        startTime = System.currentTimeMillis() - GameCanvas.elapsedTime;
    }

    private static void init() {
        Display.resetDisplay();
    }

    void handleKey(int flag) {
    }

    /**
     * Every state change resets the dialog choice to 1, so a confirmation always opens on the
     * second option and does not act on a stray select.
     */
    void setState(int i) {
        state = i;
        MainMenu.subState = 1;
        switch (state) {
            case 0:
                return;

            case 1:
                openMain();
                return;

            case 2:
                openOptions();
                return;

            default:
                return;
        }
    }

    private void enterLevel() {
        screenKind = 2;
        Display.setSoftKeys(1, 4);
        // Music resumes only when the underlying scene is not in one of states 1000, 1002, 1008 or
        // 1009.
        if (((BaseScreen) MainCanvas.currentScene).state != 1000 && ((BaseScreen) MainCanvas.currentScene).state != 1009
                && ((BaseScreen) MainCanvas.currentScene).state != 1008 && ((BaseScreen) MainCanvas.currentScene).state != 1002)
            MusicPlayer.resume();
    }

    private void openOptions() {
        screenKind = 1;
        current = new MenuScreen(false, 1, this);
        current.setState(16);
    }

    private void openMain() {
        screenKind = 1;
        current = new MenuScreen(false, 1, this);
        current.setState(8);
    }

    void onUpdate() {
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
        // Soft key 2 maps to select (-20) and soft key 1 maps to back (8), so the switch below
        // handles them like the numeric and navigation keys.
        if (Display.pollKey() == 2)
            Display.keyCode = -20;
        else if (Display.pollKey() == 1)
            Display.keyCode = 8;
        switch (Display.keyCode) {
            case 56: // '8'
            case -6:
                // Up moves the cursor back with wrap across the six entries; the slot 4 and 5
                // motions make the new selection jiggle.
                cursor = Display.prevIndex(cursor, 6);
                menu.start(4, -10, 0, 60, 60, 70);
                menu.start(5, -10, 0, 60, 60, 70);
                Display.showDialog(-1, false);
                return;

            case 50: // '2'
            case -1:
                cursor = Display.nextIndex(cursor, 6);
                menu.start(4, 10, 0, 60, 60, 70);
                menu.start(5, 10, 0, 60, 60, 70);
                Display.showDialog(-1, false);
                return;

            case 53: // '5'
            case -20:
                Display.showDialog(654, false);
                // Entries 0 and 1 act at once and stay on the list; the others switch state.
                // Entries 3 and 4 open dialogs 4 and 3 in crossed order, matching the strings
                // drawDialog picks.
                switch (cursor) {
                    case 0:
                        enterLevel();
                        break;

                    case 1:
                        boolean flag;
                        // Music and sound effects share one toggle, so both follow the inverted
                        // music setting.
                        Display.setMusic(flag = !Display.isMusicOn());
                        Display.setSfx(flag);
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

            case 8: // '\b'
                Display.showDialog(-1, false);
                enterLevel();
                return;
        }
    }

    void pauseTimer() {
        // Called once per frame, it keeps elapsedTime current, and the menu motion only advances
        // while the list is active.
        GameCanvas.elapsedTime = System.currentTimeMillis() - startTime;
        switch (state) {
            case 0:
                menu.advance();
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
                Display.showDialog(-1, false);
                // Left and right flip the two-way choice; with a count of 2, next and prev both
                // just swap between 0 and 1.
                subState = Display.nextIndex(subState, 2);
                return;

            case 54: // '6'
            case -5:
                Display.showDialog(-1, false);
                subState = Display.prevIndex(subState, 2);
                return;

            case 53: // '5'
            case -20:
                switch (state) {
                    case 3:
                        // Choice 0 confirms; any other choice returns to the list.
                        if (subState == 0) {
                            GameMenuScreen.phase = 1;
                            MainCanvas.setScene(12, true);
                            return;
                        }
                        setState(0);
                        return;

                    case 4:
                        if (subState == 0) {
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
                        if (subState == 0)
                            MainCanvas.exit();
                        else
                            setState(0);
                        return;
                }
                return;

            case 8: // '\b'
                Display.showDialog(-1, false);
                setState(0);
                return;
        }
    }

    void render() {
        switch (state) {
            case 0:
                drawMenu();
                return;

            case 1:
                Display.drawPanel(20, 85, 200, 125, 2);
                Display.text.draw(Display.graphics, 149, Display.midX, 73, 17);
                return;

            case 2:
                Display.drawPanel(0, 20, 240, 265, 0);
                Display.text.draw(Display.graphics, 150, Display.midX, 12, 17);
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

    /**
     * Panel bounds come from the animated edges, so width is slot 1 minus slot 0 and height is
     * slot 3 minus slot 2. Rows are 21 pixels apart from y 97; the fifth entry (cursor 4) sits at
     * 97 + 4*21 = 181.
     */
    private void drawMenu() {
        Display.drawPanel(menu.getPosition(0), menu.getPosition(2), menu.getPosition(1) - menu.getPosition(0),
                menu.getPosition(3) - menu.getPosition(2), 2);
        Display.text.draw(Display.graphics, 21, Display.midX, menu.getPosition(2) - 11, 17);
        for (int i = 0; i < 6; i++)
            if (i == cursor)
                Display.icons.draw(Display.graphics, 15 + i, Display.midX + menu.getPosition(4), 97 + i * 21, 17, 2);
            else
                Display.icons.draw(Display.graphics, 15 + i, Display.midX, 97 + i * 21, 17, 0);

        if (state == 0)
            Display.drawCursor(Display.midX, 97 + cursor * 21 + menu.getPosition(5),
                    Display.iconWidth(15 + cursor), Display.icons, true);
        int soundIcon;
        if (Display.isMusicOn())
            soundIcon = 46;
        else
            soundIcon = 45;
        // The music on/off icon lies beside the second row (y 118 = 97 + 21) and is highlighted
        // when that row is selected.
        if (cursor == 1)
            Display.icons.draw(Display.graphics, soundIcon, 135, 118, 17, 2);
        else
            Display.icons.draw(Display.graphics, soundIcon, 135, 118, 17, 0);
    }

    private void drawDialog(int i) {
        Object obj = null;
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        String s;
        if (i == 3)
            s = Strings.get(147);
        else if (i == 4)
            s = Strings.get(146);
        else
            s = Strings.get(148);
        // On a 240x320 display the panel is 180x140 at (30,90), and the choice box sits at y 90 +
        // 140 - 35 = 195.
        int panelWidth = Display.width - 60;
        int panelHeight = Display.height - 180;
        int boxX = Display.midX - 25;
        int boxY = 90 + panelHeight - panelHeight / 4;
        Display.drawPanel(30, 90, panelWidth, panelHeight, 2);
        Display.icons.setAlign(0);
        Display.icons.draw(Display.graphics, s, Display.midX, 90 + panelHeight / 4, panelWidth - 5, panelHeight - 10, 17, false);
        Display.drawBox(boxX, boxY, 50, MainMenu.subState);
    }


}
