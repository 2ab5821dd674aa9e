/*
 * A cheat menu. matchCheatCode collects keys in a static buffer and returns true when the whole
 * sequence has been typed. A CheatScreen then shows a menu whose state (0 for the list, 1 to 4 for
 * each option) decides how handleInput reads keys and what render draws. Options write shared
 * statics in this class, GameCanvas, GameState and the current scene. Leaving the menu or
 * confirming a choice is reported by setting nextAction to 2. Options 1 and 2 are only offered
 * while GameState.screen is below 12.
 */
import javax.microedition.lcdui.Graphics;

final class CheatScreen extends BaseScreen {

    // key sequence * 1 9 7 3 that opens the cheat view
    static int[] cheatCode = {42, 49, 57, 55, 51};
    static int cheatCodeLength = cheatCode.length;
    static int[] inputBuffer = new int[cheatCodeLength];
    static int inputCount = 0;
    /**
     * Level chosen in option 2; it is at least 1 once set, and resetCheat puts it back to 0.
     */
    static int level = 0;
    // invincibility: the games ignore hits while it is set
    static boolean invincible = false;
    static boolean cheatOn = false;
    /**
     * Slots 0 and 1 are the panel's left and right x, and slots 2 and 3 its top and bottom y, as
     * read by render each frame.
     */
    MotionTable boxEdges = null;
    /**
     * Digits typed in option 2. The input code appends only "0" to "9" and stops at two
     * characters.
     */
    String levelText = "";
    /**
     * Entry i is drawn at y 50 + i * 50. Entries 0 and 1 are skipped from screen 12 on.
     */
    String[] menuTexts = {"1. " + "Invincibility" + " (Press 1 key)" + "You will be Invincibility.",
        "2. " + "Choosing Level" + " (Press 2 key)" + "You can start directly to the level.",
        "3. " + "Inceasing Necklaces" + " (Press 3 key)" + "You can get 1000 necklaces.",
        "4. " + "Open All Challenge" + " (Press 4 key)" + "You can open all game and character in challenge mode."};

    /**
     * Stores one key and returns true only for the key that completes the sequence. Every stored
     * key must equal cheatCode at its position. A wrong key resets the count and is not reused as
     * a new first key, so "* * 1 9 7 3" never matches: the second * fails at position 1, and then
     * 1 fails at position 0.
     */
    static boolean matchCheatCode(int key) {

        if (inputCount >= cheatCodeLength) {
            inputCount = 0;
        }
        inputBuffer[inputCount] = key;
        inputCount++;
        boolean cheatMatched = true;
        for (int i = 0; i < inputCount; i++) {
            if (CheatScreen.inputBuffer[i] != CheatScreen.cheatCode[i]) {
                inputCount = 0;
                return false;
            }
        }
        // After a full match the buffer is filled with -1, so no old prefix carries over to the
        // next attempt.
        if (inputCount == cheatCodeLength) {
            for (int i = 0; i < CheatScreen.cheatCode.length; i++) {
                CheatScreen.inputBuffer[i] = -1;
            }
            inputCount = 0;
        } else {
            cheatMatched = false;
        }
        return cheatMatched;
    }

    /**
     * Clears only the level choice and invincibility. Coins added and unlocks made through options
     * 3 and 4 are left as they are.
     */
    static void resetCheat() {
        level = 0;
        invincible = false;
    }

    public CheatScreen(boolean fromMenu) {
        this.fromMenu = fromMenu;
        Display.clearKeys();
        levelText = "";
        boxEdges = new MotionTable(5);
        // Edge slots start from the screen centre offset by 30 horizontally or 40 vertically, with
        // the remaining arguments passed to MotionTable. render turns these four values into the
        // panel rectangle.
        boxEdges.start(0, Display.centerX - 30, 13, 80, 90, 40);
        boxEdges.start(1, Display.centerX + 30, 227, 80, 90, 40);
        boxEdges.start(2, Display.centerY - 40, 20, 80, 90, 40);
        boxEdges.start(3, Display.centerY + 40, 277, 80, 90, 40);
    }

    final void onLeave(int step) {
    }

    final void setState(int newState) {
        state = newState;
    }

    /**
     * Switches on state and then on Display.keyCode. In the list, 49 to 52 (the digit keys 1 to 4)
     * open options 1 to 4, and -21 or 8 leaves. Inside an option, -21 returns to the list and -20
     * confirms; options 1, 3 and 4 also accept 53 to confirm and 8 to go back.
     */
    final void handleInput() {
        switch (state) {
            case 0:
                switch (Display.keyCode) {
                    case -21:
                    case 8:
                        nextAction = 2;
                        break;
                    case 49:
                        if (GameState.screen < 12) {
                            setState(1);
                        }
                        break;
                    case 50:
                        if (GameState.screen < 12) {
                            levelText = "";
                            setState(2);
                        }
                        break;
                    case 51:
                        setState(3);
                        break;
                    case 52:
                        setState(4);
                        break;
                }
                break;
            case 1:
                switch (Display.keyCode) {
                    case -21:
                    case 8:
                        setState(0);
                        break;
                    case -20:
                    case 53:
                        invincible = !invincible;
                        // Turning invincibility off also zeroes GameCanvas.invincibleTimer.
                        if (!invincible) {
                            GameCanvas.invincibleTimer = 0;
                        }
                        nextAction = 2;
                        break;
                }
                break;
            case 2:
                switch (Display.keyCode) {
                    // In this state 8 deletes the last digit instead of going back, so only -21
                    // returns to the list.
                    case 42:
                    case 8:
                        if (levelText.length() != 0) {
                            levelText = levelText.substring(0, levelText.length() - 1);
                            break;
                        }
                        break;
                    case -21:
                        setState(0);
                        break;
                    case -20:
                        if (levelText.length() >= 1) {
                            // Only digit characters can reach levelText, and the length check
                            // guarantees at least one. The parsed value is therefore 0 to 99, and
                            // 0 (typed as "0" or "00") is raised to 1.
                            level = Integer.parseInt(levelText);
                            if (level < 1) {
                                level = 1;
                            }
                            MainCanvas.currentScene.setLevel(level);
                            nextAction = 2;
                        }
                        break;
                    default:
                        // A third digit is ignored until one is deleted.
                        if (levelText.length() > 1) {
                            break;
                        }
                        String digit = digitFromKey(Display.keyCode);
                        if (digit != null) {
                            levelText += digit;
                        }
                        break;
                }
                break;
            case 3:
                switch (Display.keyCode) {
                    case -21:
                    case 8:
                        setState(0);
                        break;
                    case -20:
                    case 53:
                        GameCanvas.coins += 1000;
                        nextAction = 2;
                        break;
                }
                break;
            case 4:
                switch (Display.keyCode) {
                    case -21:
                    case 8:
                        setState(0);
                        break;
                    case -20:
                    case 53:
                        GameState.unlockAll();
                        GameMenuScreen.refreshModes();
                        nextAction = 2;
                        break;
                }
                break;
        }
    }

    final void update() {
        boxEdges.advance();
    }

    /**
     * Maps key codes 48 to 57, the MIDP digit keys, to "0" to "9". For example, 55 gives "7", and
     * any other code gives null.
     */
    private static String digitFromKey(int key) {
        if (key >= 48 && key <= 57) {
            return Integer.toString(key - 48);
        }
        return null;
    }

    final void render() {
        // Slots 0 and 2 give the top-left corner, and slot 1 minus slot 0 and slot 3 minus slot 2
        // give the width and height, so the box follows the edge animation.
        Display.drawPanel(boxEdges.getPosition(0), boxEdges.getPosition(2), boxEdges.getPosition(1) - boxEdges.getPosition(0), boxEdges.getPosition(3) - boxEdges.getPosition(2), 2);
        Display.font.drawString(Display.graphics, "CHEAT VIEW", Display.centerX, 13, Graphics.TOP | Graphics.HCENTER);
        Display.font.setStyle(0);
        switch (state) {
            case 0:
                int first = 0;
                // This matches handleInput, which ignores keys 1 and 2 from screen 12 on. Entries
                // 3 and 4 keep their rows at y 150 and 200.
                if (GameState.screen >= 12) {
                    first = 2;
                }
                for (int i = first; i < menuTexts.length; i++) {
                    Display.font.reset();
                    Display.font.drawWrapped(Display.graphics, menuTexts[i], Display.centerX, 50 + i * 50, 200, 200, Graphics.TOP | Graphics.HCENTER, false);
                }
                Display.font.drawStringStyled(Display.graphics, "LeftSoft: Continue", 24, 255, 20, 2);
                break;
            case 1:
                Display.font.reset();
                Display.font.drawWrapped(Display.graphics, "1. " + "Invincibility" + " It is working now. Press OK key to continue game play.",
                        Display.centerX, 100, 200, 200, Graphics.TOP | Graphics.HCENTER, false);
                Display.font.drawStringStyled(Display.graphics, "LeftSoft: Back", 24, 255, 20, 2);
                break;
            case 2:
                Display.font.reset();
                Display.font.drawWrapped(Display.graphics, "2. " + "Choosing Level" + " Insert level number what you want. 20 Level Max",
                        Display.centerX, 50, 200, 200, Graphics.TOP | Graphics.HCENTER, false);
                Display.graphics.setColor(0xFFFFFF);
                Display.graphics.fillRect(100, 100, 50, 20);
                Display.graphics.setColor(0);
                Display.graphics.drawRect(100, 100, 50, 20);
                // Anchor 24 is TOP | RIGHT and 20 is TOP | LEFT, so the digits end at x 148 and
                // "Level" starts at x 153.
                Display.font.drawStringStyled(Display.graphics, levelText, 148, 104, 24, 2);
                Display.font.drawStringStyled(Display.graphics, "Level", 153, 104, 20, 2);
                Display.font.setStyle(0);
                Display.font.reset();
                Display.font.drawWrapped(Display.graphics, "It is working now."
                        + "Press Ok key to continue game play", Display.centerX, 150, 200, 200, Graphics.TOP | Graphics.HCENTER, false);
                Display.font.drawStringStyled(Display.graphics, "LeftSoft: Back", 24, 255, 20, 2);
                break;
            case 3:
                Display.font.reset();
                Display.font.drawWrapped(Display.graphics, " " + "Increasing Carrots" + " You've got 1000 more Necklaces now. Press OK key to continue game play.",
                        Display.centerX, 50, 200, 200, Graphics.TOP | Graphics.HCENTER, false);
                Display.font.drawStringStyled(Display.graphics, "LeftSoft: Back", 24, 255, 20, 2);
                break;
            case 4:
                Display.font.reset();
                Display.font.drawWrapped(Display.graphics, "4. " + "Open All Challenge" + " You have opened all game and character in challenge mode. Press OK key to continue game play.",
                        Display.centerX, 50, 200, 200, Graphics.TOP | Graphics.HCENTER, false);
                Display.font.drawStringStyled(Display.graphics, "LeftSoft: Back", 24, 255, 20, 2);
                break;
        }
    }
}
