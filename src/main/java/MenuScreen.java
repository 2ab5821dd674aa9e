import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * {@code MenuScreen} is a reusable menu-based UI screen.
 * <p>
 * It handles several sub-screens (state ids) with their own input, layout and drawing,
 * and loads the grade image only while it is needed.
 */
public final class MenuScreen extends BaseScreen {
    // ------------------------------------------------------------------------
    // Screen "state" ids (each corresponds to a different sub-screen/layout).
    // ------------------------------------------------------------------------
    /** Menu item list (arrow selector + rows). */
    static final int STATE_MENU = 8;

    /** Two-item vertical selector that opens the paged screens. */
    static final int STATE_HELP_SELECT = 9;

    /** Panel with text 35 and a two-option choice. */
    static final int STATE_RESET_CONFIRM = 12;

    /** Panel with text 36; entering it resets the game state. */
    static final int STATE_RESET_DONE = 13;

    /** Paged screen with icon frames from 245 (4 pages). */
    static final int STATE_HOW_TO_PLAY = 16;

    /** Paged screen with icon frames from 67 and texts from 81 (12 pages). */
    static final int STATE_GAME_GUIDE = 17;

    /** Paged text screen; its first page shows the MIDlet version (12 pages). */
    static final int STATE_ABOUT = 18;

    /** Single text page with the grade image. */
    static final int STATE_GRADE_PAGE = 19;

    // ------------------------------------------------------------------------
    // Panel/layout parameters (reused across several states).
    // ------------------------------------------------------------------------
    /** Slide animation used for the selected row. */
    MotionTable motion;

    /** Content panel top Y in screen pixels. */
    int panelTop = 0;

    /** Content panel height in pixels. */
    int panelHeight = 0;

    /** Cached screen-center X (used for centering text, items, etc.). */
    int screenCenterX = Display.centerX;

    /** Y of the first row in the two-item selector (set in setState()). */
    int menuYBase = 96;

    /** Vertical spacing between menu rows (pixels). */
    int menuRowSpacing = 25;

    // ------------------------------------------------------------------------
    // Content data selected at setState() time (text base, page count).
    // ------------------------------------------------------------------------
    /** Text resource start index for the current state. */
    int textStartIndex = 0;

    /** Page count for the paged states. */
    int pageCount = 0;

    /** Page total shown in the footer of states 16 and 17. */
    int pageTotal = 0;

    /** Optional sprite used for grade display (loaded only when needed). */
    Image gradeImage;

    /** Currently active menu items list (points at one of the menu definitions). */
    static int[] menuItems;

    // ------------------------------------------------------------------------
    // Menu item ids + menu definitions (each variant selects which list to display).
    // ------------------------------------------------------------------------
    static final int MENU_ITEM_SOUND = 22;
    static final int MENU_ITEM_RESET = 27;

    /** Main menu item ids (in display order). */
    static final int[] MAIN_MENU_ITEMS = {
            MENU_ITEM_SOUND,   // 22
            28,                // hidden while counter 2 is zero
            MENU_ITEM_RESET    // 27
    };

    /** Short menu list used by variant 1. */
    static final int[] MENU_ITEMS_SHORT = {
            MENU_ITEM_SOUND    // 22
    };

    /** Number of menu items for the selected definition. */
    int itemCount;

    /** Variant switch: menu/background layout differences. */
    int variant;

    BaseScreen parentScreen;

    /**
     * Construct a new {@code MenuScreen} instance.
     *
     * @param fromMenu        passed through to {@link #fromMenu}
     * @param variant         passed through to {@link #variant}
     * @param parentScreen    BaseScreen reference from the parent screen
     */
    public MenuScreen(boolean fromMenu, int variant, BaseScreen parentScreen) {
        // Initialize shared screen state (input flags, default screen dims, etc.).
        {
            this.fromMenu = fromMenu;
            // initScreen() creates motion and must run before setState(), which calls
            // motion.start().
            initScreen();
        }

        this.variant = variant;

        // Every variant starts in the two-item selector.
        setState(STATE_HELP_SELECT);
        this.parentScreen = parentScreen;

        // Reset cursor positions for a fresh menu instance.
        GameState.menuSelection = 0;
        GameState.menuSubIndex = 0;

        // Select the appropriate menu list based on constructor variant.
        if (variant == 1) {
            menuItems = MENU_ITEMS_SHORT;
        } else if (variant == 0) {
            menuItems = MAIN_MENU_ITEMS;
        }

        // Stays null when variant is neither 0 nor 1, so this line throws for any other variant;
        // menuItems is static and shared by every instance.
        itemCount = menuItems.length;
    }

    /**
     * Handle key input for the active menu state.
     * <p>
     * Reads the key from {@code Display.keyCode}, which the parent screen hands on.
     */
    final void handleInput() {
        // Polled key states 2 and 1 are handled as fire and back.
        if (Display.pollKey() == 2) {
            Display.keyCode = '5'; // fire
        } else if (Display.pollKey() == 1) {
            Display.keyCode = 8; // back
        }
        switch (state) {
            case STATE_MENU: {
                // On setting rows, fire acts like left/right and changes the setting.
                if (menuItems[GameState.menuSelection] != MENU_ITEM_RESET
                        && menuItems[GameState.menuSelection] != 28
                        && (Display.keyCode == -20 || Display.keyCode == '5')) {
                    // On setting rows fire becomes -5 and falls into the change-setting branch
                    // below, so only rows 27 and 28 reach the fire case.
                    Display.keyCode = -5;
                }

                switch (Display.keyCode) {
                    case -20:
                    case '5':
                        // Fire opens the action rows.
                        Display.playSound(654, false);

                        switch (menuItems[GameState.menuSelection]) {
                            case MENU_ITEM_RESET:
                                setState(STATE_RESET_CONFIRM);
                                break;

                            case 28:
                                GameMenuScreen.phase = 4;
                                parentScreen.setState(20);
                                break;
                        }
                        break;

                    case -6:
                    case Canvas.KEY_NUM8:
                        // Move selection with animated motion.
                        motion.start(3,
                                7 * Display.screenWidth / 100 - 30, 7 * Display.screenWidth / 100,
                                80, 80, 30);

                        GameState.menuSelection = Display.nextIndex(GameState.menuSelection, itemCount);

                        // Skip item 28 while counter 2 is zero.
                        if (GameState.getValue(2) == 0 && menuItems[GameState.menuSelection] == 28) {
                            GameState.menuSelection = Display.nextIndex(GameState.menuSelection, itemCount);
                        }

                        Display.playSound(-1, false);
                        break;

                    case -1:
                    case Canvas.KEY_NUM2:
                        // Move selection with animated motion.
                        motion.start(3,
                                7 * Display.screenWidth / 100 + 30, 7 * Display.screenWidth / 100,
                                80, 80, 30);

                        GameState.menuSelection = Display.prevIndex(GameState.menuSelection, itemCount);

                        // Skip item 28 while counter 2 is zero.
                        if (GameState.getValue(2) == 0 && menuItems[GameState.menuSelection] == 28) {
                            GameState.menuSelection = Display.prevIndex(GameState.menuSelection, itemCount);
                        }

                        Display.playSound(-1, false);
                        break;

                    case 8:
                        Display.playSound(-1, false);
                        nextAction = 2;

                        // Back returns to the parent screen depending on context.
                        if (variant == 1) {
                            Display.setSoftKeys(2, 3);
                            parentScreen.setState(0);
                        } else if (variant == 0) {
                            parentScreen.setState(5);
                        }
                        break;

                    case -5:
                    case -2:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6:
                        // Change the setting of the selected row.
                        switch (menuItems[GameState.menuSelection]) {
                            case MENU_ITEM_SOUND:
                                Display.setSoundOn(!Display.isSoundOn());
                                break;

                            case 23:
                                Display.setMusicOn(!Display.isMusicOn());
                                break;

                            case 25:
                                Display.playSound(-1, false);
                                Display.applyOption(Display.keyCode);
                                break;
                        }

                        // Runs after every setting change, even when the row matched no case
                        // above.
                        GameState.writeData(false);
                        break;
                }
                break;
            }

            case STATE_RESET_CONFIRM:
                switch (Display.keyCode) {
                    case -20:
                    case '5':
                        Display.playSound(654, false);

                        // Fire on option 0 opens state 13; otherwise it returns to the menu.
                        if (GameState.menuSubIndex == 0) {
                            setState(STATE_RESET_DONE);
                            // Returns at once so the break path below does not also call
                            // setState(STATE_MENU).
                            return;
                        }
                        setState(STATE_MENU);
                        break;

                    case -5:
                    case Canvas.KEY_NUM6:
                        Display.playSound(-1, false);
                        // Two options, so next and previous both toggle 0 and 1.
                        GameState.menuSubIndex = Display.nextIndex(GameState.menuSubIndex, 2);
                        break;

                    case -2:
                    case Canvas.KEY_NUM4:
                        Display.playSound(-1, false);
                        GameState.menuSubIndex = Display.prevIndex(GameState.menuSubIndex, 2);
                        break;

                    case 8:
                        Display.playSound(-1, false);
                        setState(STATE_MENU);
                        break;

                    default:
                        break;
                }
                break;

            case STATE_HELP_SELECT: {
                // Same fire/back mapping for this selector.
                if (Display.pollKey() == 2) {
                    Display.keyCode = '5';
                } else if (Display.pollKey() == 1) {
                    Display.keyCode = 8;
                }

                switch (Display.keyCode) {
                    case -20:
                    case '5':
                        // Open the screen for the selected option.
                        switch (GameState.menuSelection) {
                            case 0:
                                setState(STATE_HOW_TO_PLAY);
                                break;
                            case 1:
                                setState(STATE_GAME_GUIDE);
                                break;
                            case 2:
                                setState(STATE_ABOUT);
                                break;
                            case 3:
                                setState(STATE_GRADE_PAGE);
                                break;
                        }
                        break;

                    case -6:
                    case Canvas.KEY_NUM8:
                        // Cycle the highlighted option and animate slide-in.
                        Display.playSound(-1, false);
                        GameState.menuSelection = Display.nextIndex(GameState.menuSelection, 2);

                        motion.start(3,
                                Display.centerX - 30, Display.centerX,
                                80, 80, 30);
                        break;

                    case -1:
                    case Canvas.KEY_NUM2:
                        // Cycle the highlighted option and animate slide-in.
                        Display.playSound(-1, false);
                        GameState.menuSelection = Display.prevIndex(GameState.menuSelection, 2);

                        motion.start(3,
                                Display.centerX + 30, Display.centerX,
                                80, 80, 30);
                        break;

                    case 8:
                        Display.playSound(-1, false);
                        nextAction = 2;

                        // Back to the parent screen based on variant.
                        if (variant == 1) {
                            parentScreen.setState(0);
                        } else if (variant == 0) {
                            parentScreen.setState(5);
                        }
                        break;

                    default:
                        break;
                }
                break;
            }

            case STATE_RESET_DONE:
                switch (Display.keyCode) {
                    case -20:
                    case '5':
                        Display.playSound(654, false);
                        nextAction = 2;
                        setState(STATE_MENU);
                        break;

                    default:
                        break;
                }
                break;

            case STATE_HOW_TO_PLAY:
            case STATE_GAME_GUIDE:
            case STATE_GRADE_PAGE:
                if (Display.pollKey() == 1) {
                    // Treat as back key.
                    Display.keyCode = 8;
                }

                switch (Display.keyCode) {
                    case -5:
                    case Canvas.KEY_NUM6:
                        Display.playSound(-1, false);

                        // Past the last page, states 16 and 17 switch to each other.
                        if (GameState.menuSubIndex + 1 >= pageCount) {
                            if (state == STATE_HOW_TO_PLAY) {
                                setState(STATE_GAME_GUIDE);
                                return;
                            }
                            if (state == STATE_GAME_GUIDE) {
                                setState(STATE_HOW_TO_PLAY);
                            }
                            // The page index is not advanced here, because setState() has just
                            // reset it to 0 for the new state.
                            return;
                        }

                        GameState.menuSubIndex = Display.nextIndex(GameState.menuSubIndex, pageCount);
                        Display.font.reset();
                        break;

                    case -2:
                    case Canvas.KEY_NUM4:
                        Display.playSound(-1, false);

                        // Before the first page, states 16 and 17 switch to each other.
                        if (GameState.menuSubIndex - 1 < 0) {
                            if (state == STATE_HOW_TO_PLAY) {
                                setState(STATE_GAME_GUIDE);

                                // Highlight the last row on the previous page for wrap.
                                GameState.menuSubIndex = 11;
                                return;
                            }
                            if (state == STATE_GAME_GUIDE) {
                                setState(STATE_HOW_TO_PLAY);

                                // Highlight the last row on the previous page for wrap.
                                GameState.menuSubIndex = 3;
                            }
                            return;
                        }

                        GameState.menuSubIndex = Display.prevIndex(GameState.menuSubIndex, pageCount);
                        Display.font.reset();
                        break;

                    case 8:
                        Display.playSound(-1, false);
                        nextAction = 2;

                        // Back returns to the parent screen depending on context.
                        if (variant == 1) {
                            Display.setSoftKeys(2, 3);
                            parentScreen.setState(0);
                        } else if (variant == 0) {
                            parentScreen.setState(5);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case STATE_ABOUT:
                if (Display.pollKey() == 1) {
                    // Treat as back key.
                    Display.keyCode = 8;
                }

                switch (Display.keyCode) {
                    case -5:
                    case Canvas.KEY_NUM6:
                        Display.playSound(-1, false);
                        // State 18 wraps within itself instead of switching to another state.
                        GameState.menuSubIndex = Display.nextIndex(GameState.menuSubIndex, pageCount);
                        Display.font.reset();
                        break;

                    case -2:
                    case Canvas.KEY_NUM4:
                        Display.playSound(-1, false);
                        GameState.menuSubIndex = Display.prevIndex(GameState.menuSubIndex, pageCount);
                        Display.font.reset();
                        break;

                    case 8:
                        Display.playSound(-1, false);
                        nextAction = 2;

                        if (variant == 1) {
                            parentScreen.setState(0);
                        } else if (variant == 0) {
                            parentScreen.setState(5);
                        }
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Initialize common screen state used by this screen/class.
     */
    private void initScreen() {
        Display.setFullScreen(true);
        Display.clearKeys();
        motion = new MotionTable(5);
    }

    /**
     * Release the optional grade image (only used in {@link #STATE_GRADE_PAGE}).
     *
     * @param step ignored
     */
    final void onLeave(int step) {
        if (gradeImage != null) {
            gradeImage = null;
        }
    }

    /**
     * Switch to a new menu state and reset the animation/data parameters appropriate for that state.
     *
     * @param newState new menu state id
     */
    final void setState(int newState) {
        // Decide whether to preserve cursor position when switching between paired states.
        boolean preserveCursor =
                (state == STATE_MENU && newState == STATE_RESET_CONFIRM) ||
                        (state == STATE_RESET_CONFIRM && newState == STATE_MENU) ||
                        (state == STATE_RESET_CONFIRM && newState == STATE_RESET_DONE);

        state = newState;

        switch (state) {
            case STATE_MENU:
            case STATE_RESET_CONFIRM:
            case STATE_RESET_DONE: {
                // Shared panel geometry for these pages.
                panelTop = 60;
                panelHeight = 200;

                if (!preserveCursor) {
                    GameState.menuSelection = 0;
                }
                // menuSubIndex is set to 1 on every entry, so the reset prompt opens with option 1,
                // which leads back to the menu.
                GameState.menuSubIndex = 1;

                // Slide-in motion starts from a 30px offset.
                motion.start(3,
                        7 * Display.screenWidth / 100 + 30,
                        7 * Display.screenWidth / 100,
                        80, 80, 30);

                Display.font.reset();

                // Entering state 13 resets the game state but keeps the first grade.
                if (state == STATE_RESET_DONE) {
                    int keepGrade = GameState.saveData[0];
                    GameState.resetSave();
                    GameState.saveData[0] = keepGrade;
                    GameState.writeData(false);

                    GameMenuScreen.refreshModes();
                    Display.setSoftKeys(4, 3);

                    // Select the mode with id 6 in the freshly built mode list.
                    for (int i = 0; i < GameMenuScreen.visibleModes.length; i++) {
                        if (GameMenuScreen.visibleModes[i] == 6) {
                            GameState.menuIndex = i;
                        }
                    }
                    // Returns early and skips setSoftKeys(2, 3), so the softkeys stay at (4, 3)
                    // as set above.
                    return;
                }
                break;
            }

            case STATE_HELP_SELECT:
                // Layout constants are derived from current screen size.
                screenCenterX = Display.centerX;
                menuRowSpacing = 40;
                // With a row spacing of 40, this puts the first row 20px above mid-screen and the
                // second 20px below it.
                menuYBase = Display.centerY - (menuRowSpacing >> 1);

                panelTop = 60;
                panelHeight = 200;

                // Motion starts and ends at the center, so nothing slides.
                motion.start(3, screenCenterX, screenCenterX, 80, 80, 30);
                break;

            case STATE_HOW_TO_PLAY:
            case STATE_GAME_GUIDE:
            case STATE_ABOUT:
            case STATE_GRADE_PAGE:
                // Reset page index and refresh when switching.
                GameState.menuSubIndex = 0;

                // Panel geometry for the paged screens.
                panelTop = 20;
                panelHeight = 265;
                screenCenterX = Display.centerX;
                // The footer of states 16 and 17 always shows 16 pages in total, the 4 of state 16
                // plus the 12 of state 17.
                pageTotal = 16;

                // Each state uses a different text base and page count.
                if (state == STATE_HOW_TO_PLAY) {
                    textStartIndex = 63;
                    pageCount = 4;
                } else if (state == STATE_GAME_GUIDE) {
                    textStartIndex = 67;
                    pageCount = 12;
                } else if (state == STATE_ABOUT) {
                    textStartIndex = 50;
                    pageCount = 12;
                } else if (state == STATE_GRADE_PAGE) {
                    textStartIndex = 50;
                    pageCount = 1;

                    // The grade image is loaded once.
                    if (gradeImage == null) {
                        // The image stays loaded until onLeave() clears it, so returning
                        // to this state does not load it again.
                        gradeImage = Display.loadImage("gamegrade.png");
                    }
                }

                Display.font.reset();
                Display.setSoftKeys(2, 4);
                // Returns so the paged states keep softkeys (2, 4) instead of the (2, 3) set at
                // the end.
                return;

            default:
                return;
        }

        // Reached only by states 8, 12 and 13, since 9 breaks here and the paged states return
        // early.
        Display.setSoftKeys(2, 3);
    }

    /**
     * Per-frame animation update.
     */
    final void update() {
        // Interpolate animated offsets to create slide-in transitions.
        motion.advance();
    }

    /**
     * Render the currently active state.
     */
    final void render() {
        // Variant 1 applies a zero translation for all states but 9.
        if (variant == 1 && state != STATE_HELP_SELECT) {
            Display.graphics.translate(0, 0);
        }

        switch (state) {
            case STATE_MENU:
            case STATE_RESET_CONFIRM:
            case STATE_RESET_DONE: {
                // The item list is drawn under all three states.
                drawItems();

                // States 12 and 13 draw their own panel on top of the list.
                if (state != STATE_MENU) {
                    String title;

                    int panelMargin;
                    int panelInset;

                    if (state == STATE_RESET_CONFIRM) {
                        panelMargin = 10;
                        panelInset = 40;
                        title = Strings.get(35);
                    } else {
                        panelMargin = 30;
                        panelInset = 80;
                        title = Strings.get(36);
                    }

                    // For example, on a 240px-wide screen the reset prompt is 220px wide (margin 10)
                    // and the reset notice 180px (margin 30).
                    int dialogWidth = Display.screenWidth - panelMargin * 2;
                    int dialogHeight = Display.screenHeight - panelInset * 2;

                    int rowsX = Display.centerX - 30;
                    // The option rows sit one fifth of the panel height above its bottom edge, and
                    // the title one fifth below its top.
                    int rowsY = panelInset + dialogHeight - dialogHeight / 5;

                    // Panel frame.
                    Display.drawPanel(panelMargin, panelInset, dialogWidth, dialogHeight, 2);

                    // Panel text.
                    Display.font.setStyle(2);
                    Display.font.drawWrapped(Display.graphics, title,
                            Display.centerX, panelInset + dialogHeight / 5,
                            dialogWidth - 10, dialogHeight - 10, 17, false);

                    if (state == STATE_RESET_CONFIRM) {
                        // Two-option rows with the current choice.
                        Display.drawChoice(rowsX, rowsY, 60, GameState.menuSubIndex);
                        // Leaves the switch, so the reset prompt draws no hint marker.
                        break;
                    }
                    // Hint marker in the panel's lower right corner.
                    Display.drawHint(panelMargin + dialogWidth - 15, panelInset + dialogHeight - 25);
                }
                break;
            }

            case STATE_HELP_SELECT:
                Display.backdrop.drawFrame(Display.graphics, 39,
                        120,
                        150,
                        0);

                // This panel always spans 240px, whatever the screen width.
                Display.drawPanel(0, panelTop, 240, panelHeight, 0);

                // Draw the two items; the selected one follows the motion.
                for (int i = 0; i < 2; i++) {
                    if (i == GameState.menuSelection) {
                        Display.font.setStyle(1);
                        Display.font.drawText(Display.graphics,
                                37 + i,
                                motion.getPosition(3),
                                menuYBase + i * menuRowSpacing,
                                3);
                    } else {
                        Display.font.setStyle(1);
                        Display.font.drawText(Display.graphics,
                                37 + i,
                                screenCenterX,
                                menuYBase + i * menuRowSpacing,
                                3);
                    }
                }

                // Selector marker aligned with the selected item.
                Display.drawSelector(screenCenterX, menuYBase + GameState.menuSelection * menuRowSpacing);
                break;

            case STATE_HOW_TO_PLAY:
            case STATE_GAME_GUIDE:
            case STATE_ABOUT:
            case STATE_GRADE_PAGE: {
                int pageIndexOffset = 0;      // Page number offset for state 17.
                int txtYOffset = 0;

                if (state == STATE_GAME_GUIDE) {
                    // State 17's pages are numbered 5 to 16 in the footer, after the 4 pages of
                    // state 16.
                    pageIndexOffset = 4;
                }

                // State 17 uses a top icon sprite (per-index frame).
                if (state == STATE_GAME_GUIDE) {
                    int iconY = panelTop + 20 + txtYOffset;
                    Display.iconSprite.drawFrame(Display.graphics,
                            67 + GameState.menuSubIndex,
                            Display.centerX,
                            iconY,
                            3);
                }

                // State 16 uses a top icon sprite (per-index frame).
                if (state == STATE_HOW_TO_PLAY) {
                    int iconY = panelTop + 20 + txtYOffset;
                    Display.iconSprite.drawFrame(Display.graphics,
                            245 + GameState.menuSubIndex,
                            Display.centerX,
                            iconY,
                            3);
                }

                String body;

                Display.font.setStyle(1);
                // The second call overrides the first, so the body text uses style 0.
                Display.font.setStyle(0);

                // The first page of state 18 gets the MIDlet version filled in.
                if (state == STATE_ABOUT && GameState.menuSubIndex == 0) {
                    body = Strings.format(Strings.get(textStartIndex + GameState.menuSubIndex),
                            MainCanvas.midlet.getAppProperty("MIDlet-Version"));
                } else if (state == STATE_GAME_GUIDE) {
                    // NOTE: Game guide text index is offset by 81 for this state.
                    body = Strings.get(81 + GameState.menuSubIndex);
                } else {
                    body = Strings.get(textStartIndex + GameState.menuSubIndex);
                }

                // Render the page body text. Coordinates are derived from panel geometry.
                if (state == STATE_ABOUT) {
                    Display.font.drawWrapped(Display.graphics,
                            body,
                            screenCenterX,
                            panelTop + 25 + txtYOffset,
                            Display.screenWidth,
                            panelHeight - 40,
                            17,
                            false);
                } else if (state == STATE_GAME_GUIDE) {
                    Display.font.drawWrapped(Display.graphics, body,
                            screenCenterX,
                            panelTop + 127 + txtYOffset,
                            Display.screenWidth - 5,
                            panelHeight - 40,
                            17,
                            false);

                    // Frame-timed banner below the text.
                    Display.backdrop.drawAnimated(Display.graphics,
                            13 + GameState.menuSubIndex,
                            MainCanvas.frameCount,
                            (Display.screenWidth / 2),
                            panelTop + 143 + txtYOffset);
                } else {
                    Display.font.drawWrapped(Display.graphics,
                            body,
                            screenCenterX,
                            panelTop + 20 + 20 + txtYOffset,
                            Display.screenWidth - 5,
                            panelHeight - 40,
                            17,
                            false);
                }

                // Footer: grade image for state 19, page counter ("N/M") otherwise.
                if (state == STATE_GRADE_PAGE) {
                    // gradeImage was set in setState(STATE_GRADE_PAGE), so it is non-null here
                    // unless onLeave() ran in between.
                    Display.graphics.drawImage(gradeImage,
                            screenCenterX,
                            panelTop + panelHeight - 15,
                            33);
                } else if (state == STATE_GAME_GUIDE || state == STATE_HOW_TO_PLAY) {
                    if (variant == 1) {
                        drawPageCounter(screenCenterX,
                                Display.screenHeight - 35,
                                GameState.menuSubIndex + 1 + pageIndexOffset,
                                pageTotal);
                    } else {
                        drawPageCounter(screenCenterX,
                                Display.screenHeight - 20,
                                GameState.menuSubIndex + 1 + pageIndexOffset,
                                pageTotal);
                    }
                } else {
                    if (variant == 1) {
                        drawPageCounter(screenCenterX,
                                Display.screenHeight - 35,
                                GameState.menuSubIndex + 1 + pageIndexOffset,
                                pageCount);
                    } else {
                        drawPageCounter(screenCenterX,
                                Display.screenHeight - 20,
                                GameState.menuSubIndex + 1 + pageIndexOffset,
                                pageCount);
                    }
                }
                break;
            }
        }

        // Same zero translation after drawing, except for states 9, 16 and 17.
        if (variant == 1 && state != STATE_HELP_SELECT && state != STATE_GAME_GUIDE && state != STATE_HOW_TO_PLAY) {
            Display.graphics.translate(0, 0);
        }
    }

    /**
     * Draw a "current / total" page counter flanked by arrows.
     */
    private static void drawPageCounter(int centerX, int centerY, int current, int total) {
        Display.graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);

        // Measure both numbers so the arrows clear the wider one.
        int rightW = Display.drawNumber(Display.font, total, 11, centerX + 10, centerY, Graphics.TOP | Graphics.LEFT);
        int leftW = Display.drawNumber(Display.font, current, 11, centerX - 10, centerY, 24);
        // The arrows are spaced by the wider number plus 5px, so both arrows sit the same distance
        // from the centre.
        int sepW = (rightW > leftW ? rightW : leftW) + 5;

        // Center separator.
        Display.font.drawGlyph(Display.graphics, 32, centerX, centerY + 1, 17);

        // Arrows flank the two numeric groups.
        Display.arrowSprite.drawFrame(Display.graphics, 1, centerX + sepW + 10, centerY, Graphics.TOP | Graphics.LEFT);
        // The -10 offset mirrors the right arrow's +10.
        Display.arrowSprite.drawFrame(Display.graphics, 0, centerX - sepW - 10, centerY, 24);
    }

    /**
     * Draw list-style menu items and (optionally) their right-side setting labels/arrows.
     */
    private void drawItems() {
        int labelX = 7 * Display.screenWidth / 100;
        int valueX = Display.centerX + 70;

        // Variant 1 uses a more indented layout than the main menu.
        if (variant == 1) {
            labelX += 10 + 8 * Display.screenWidth / 100;
            valueX -= 20;
        }

        // Vertically center the list; variant 1 shifts it up slightly.
        int itemY = Display.centerY - (this.itemCount * 30 >> 1) + 20;
        int rowOffset = 0;
        if (variant == 1) {
            itemY -= 10;
        }

        int valueWidth = 0;

        for (int i = 0; i < this.itemCount; i++) {
            // Skip item 28 while counter 2 is zero.
            if (GameState.getValue(2) == 0 && menuItems[i] == 28) {
                // Steps over item 28 in place; this works only while 28 is never the last item,
                // since i could otherwise run past the end of the list.
                i++;
            }

            if (i == GameState.menuSelection) {
                // Selected row uses a bolder/highlighted item cursor.
                Display.font.setStyle(2);
                Display.drawCursor(labelX,
                        itemY + rowOffset,
                        Display.textWidth(menuItems[i]),
                        Display.font,
                        false);
            } else {
                Display.font.setStyle(0);
            }

            // Draw the row label.
            Display.font.drawText(Display.graphics, menuItems[i], labelX, itemY + rowOffset, Graphics.TOP | Graphics.LEFT);

            int rightTextId = 45;

            // Rows 27 and 28 have no right-side value.
            if (menuItems[i] == MENU_ITEM_RESET || menuItems[i] == 28) {
                // Rows 27 and 28 still take up their 30px row height even though they have no
                // value label.
                rowOffset += 30;
                continue;
            }

            // Right-side label/state depends on the selected setting type.
            if ((menuItems[i] == MENU_ITEM_SOUND && Display.isSoundOn()) ||
                    (menuItems[i] == 26 && Display.isVibrateOn()) ||
                    (menuItems[i] == 23 && Display.isMusicOn())) {
                rightTextId = 46;
            } else if (menuItems[i] == 25) {
                // A saveData[0] value outside 0 to 2 keeps the default label 45.
                if (GameState.saveData[0] == 0) {
                    rightTextId = 31;
                } else if (GameState.saveData[0] == 1) {
                    rightTextId = 29;
                } else if (GameState.saveData[0] == 2) {
                    rightTextId = 30;
                }
            }

            // Draw the right-side text label.
            Display.font.drawText(Display.graphics, rightTextId, valueX, itemY + rowOffset, 17);

            // Track selected right label width to size the arrow spacing.
            if (i == GameState.menuSelection) {
                valueWidth = Display.font.textWidth(rightTextId);
                if (valueX + valueWidth - 5 > Display.screenWidth - 5) {
                    // When the label would overflow the right edge, the arrow spacing is cut to
                    // 80% of its width.
                    valueWidth = (valueWidth * 80) / 100;
                }
            }

            // Advance vertical stepping for the next row.
            rowOffset += 30;
        }

        // Hide arrows when the selected row has no right-side value.
        if (menuItems[GameState.menuSelection] != MENU_ITEM_RESET && menuItems[GameState.menuSelection] != 28) {
            // This uses menuSelection * 30 and not rowOffset, so it is right only because a
            // skipped row 28 can never be the selected one.
            int arrowY = itemY + GameState.menuSelection * 30;
            Display.arrowSprite.drawFrame(Display.graphics, 0, valueX - valueWidth / 2 - 5, arrowY - 2);
            Display.arrowSprite.drawFrame(Display.graphics, 1, valueX + valueWidth / 2 + 5, arrowY - 2);
        }
    }
}
