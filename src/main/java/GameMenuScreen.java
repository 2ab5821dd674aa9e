/*
 * Runs the game's front-end menu as a state machine. The constructor picks a start state from the
 * static phase, and the host then calls handleInput, update and render each frame. update does
 * staged resource loading: one load step per frame in the intro (state 0) and in the loading state
 * (1007). Input for the mode list, quit prompt, sound prompt, name entry and notice is handled
 * here, while several panel states are forwarded to subMenu. refreshModes builds visibleModes from
 * gameModes, and most state crosses screens through statics: phase, the multi-tap name-entry
 * fields, and GameState.menuIndex and choice.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen driven by a state number: 0 and 1 intro, 3 sound prompt, 4 title, 5 mode list, 7
 * external link, 11 quit prompt, 20 name entry, 21 notice, 1007 staged loading; states 8, 9, 12,
 * 13 and 16-19 are handed to subMenu.
 */
final class GameMenuScreen extends BaseScreen
{
   // mode that opens an external link instead of a game screen
   static int externalMode = 10;
   /**
    * refreshModes may overwrite index 3 in place, so this array can hold a different mode id after
    * it runs.
    */
   static int[] gameModes = new int[] { 5, 4, 13, 10, 6, 7, 8, 9 };
   /**
    * Starts as the same array object as gameModes; refreshModes reassigns it, and the list code
    * indexes it by GameState.menuIndex.
    */
   static int[] visibleModes = GameMenuScreen.gameModes;
   /**
    * refreshModes keeps this equal to visibleModes.length; it is the wrap bound for menuIndex and
    * the limit for list scrolling.
    */
   public static int modeCount = GameMenuScreen.visibleModes.length;
   /**
    * Created lazily when the list or a panel state is first entered; it receives input, update and
    * render for states 8, 9, 12, 13 and 16-19; onLeave(-1) drops it.
    */
   MenuScreen subMenu;
   /**
    * While true, the next setState(5) skips sound 660 once and then clears the flag, so returning
    * from a sub-screen stays quiet.
    */
   boolean suppressMenuSound = false;
   Sprite2 titleSprite;
   Sprite2 headerSprite;
   Sprite2 itemSprite;
   Sprite2 frameSprite;
   /**
    * Loaded lazily by drawModeList from one of two resources; whichever loads first is cached and
    * reused from then on.
    */
   Image arrowImage = null;
   /**
    * Arrow offsets relative to the list's x and the row's y; the up-arrow pair applies to wide
    * labels and the right-arrow pair to narrow ones.
    */
   static int arrowUpDx = 66;
   static int arrowUpDy = -25;
   static int arrowRightDx = 70;
   static int arrowRightDy = -3;
   /**
    * setState(4) creates it with one track and setState(5) with five; setListLayout starts tracks
    * 0-2, so it must exist before setListLayout runs.
    */
   MotionTable motionTable;
   /**
    * Option index 0 or 1 in the sound prompt; confirming with 1 turns sound off, and loadAssets(3)
    * preselects 1.
    */
   static int soundChoice;
   int tableY = 0;
   int titleY;
   int leftSlotX;
   int rightSlotX;
   int slotSpacing;
   /**
    * 2 while the mode list takes keys, 1 once an entry has opened a sub-screen; handleModeList
    * ignores keys while it is 1.
    */
   static int listLayout;
   int tickCount;
   /**
    * Prompt and choice-box geometry shared by states 3 and 11, each of which sets its own values
    * on entry.
    */
   static int promptX = Display.centerX;
   static int promptY = 96;
   static int boxWidth = 40;
   static int boxHeight = 25;
   /**
    * Backdrop panel position and height used by render for the panel states; setState sets them
    * per state.
    */
   int panelY = 0;
   int panelHeight = 0;
   /**
    * Index of the first of the four visible list rows; drawModeList adjusts it to keep the
    * selection in view.
    */
   int scrollTop = 0;
   /**
    * Letters already confirmed in name entry.
    */
   static String committedName = "";
   /**
    * committedName plus any pending multi-tap letter; this is what is drawn and what gets saved.
    */
   static String keyBuffer = "";
   /**
    * Digit of the key whose letter is pending, or -1 when no letter is pending.
    */
   static int keyIndex;
   /**
    * Position of the pending letter within letterMap[keyIndex].
    */
   static int comboCycle;
   /**
    * Frames left before the pending letter commits itself; set to 15 on each tap and counted down
    * in update while the field has focus.
    */
   static int comboTimer;
   // multi-tap letters for the digit keys 0-9
   static char[][] letterMap = {{' '}, {'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
         {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
   /**
    * Set before this screen is built; enterPhase maps it to the first state, and handleModeList
    * sets 3 before opening name entry.
    */
   static int phase = 0;
   /**
    * Link command recorded by state 7 input; update passes it to AppStarter once and then zeroes
    * it.
    */
   int pendingCommand;
   /**
    * When set, state 1007 loads all list assets in one frame instead of in steps.
    */
   public static boolean skipLoading;
   static int introStep;
   public static int selectedFrame = 0;

   /**
    * Drops any pending multi-tap letter: keyBuffer goes back to committedName and no key
    * is active (keyIndex -1).
    */
   private static void comboReset()
   {
      comboTimer = 0;
      keyIndex = -1;
      comboCycle = 0;
      // Copying committedName back discards a pending letter that has not been committed.
      keyBuffer = committedName;
   }

   /**
    * Commits whatever keyBuffer shows, pending letter included, then clears the multi-tap state;
    * it runs on timeout, when a different digit is pressed and when focus moves to the button.
    */
   private static void comboAccept()
   {
      committedName = keyBuffer;
      comboReset();
   }

   /**
    * Shows committedName plus the new letter in keyBuffer without committing it; the letter is
    * committed by comboAccept, on timeout or on a different key. Nothing is added once committedName
    * has 8 characters.
    */
   private static void comboAppend(char character)
   {
      if (committedName.length() < 8) {
         // Each tap restarts the 15-frame window, so repeated taps on one key keep the letter
         // pending.
         comboTimer = 15;
         // Example: committedName "AB" and key 2 tapped twice gives comboCycle 1, letter 'B', and
         // keyBuffer "ABB".
         keyBuffer = new StringBuffer().append(committedName).append(character).toString();
      }

   }

   public GameMenuScreen(boolean fromMenu)
   {
      super.fromMenu = fromMenu;
      Display.setMenuActive(true);
      // enterPhase runs refreshModes first, so modeCount is current before menuIndex is checked
      // against it.
      this.enterPhase();
      // A stored menuIndex can fall out of range when refreshModes shrinks the list, so it is
      // reset to the first entry.
      if (GameState.menuIndex < 0 || GameState.menuIndex >= modeCount) {
         GameState.menuIndex = 0;
      }

   }

   /**
    * Maps phase to a start state: 0 is the intro, 1, 2 and 6 are staged loading, 3 and 4 are name
    * entry, and 5 is the notice.
    */
   private void enterPhase()
   {
      refreshModes();
      switch(phase) {
      case 0:
         this.setState(0);
         break;
      case 1:
         // handleModeList sets this flag before switching to scene 17; it is consumed here so the
         // list comes back without sound 660.
         if (Display.returningFromScene) {
            Display.returningFromScene = false;
            suppressMenuSound = true;
         } else {
            suppressMenuSound = false;
         }

         this.setState(1007);
         break;
      case 2:
         this.setState(1007);
         GameState.menuIndex = 0;
         // Feeds the synthetic key code -20 through handleInput while the state is 1007.
         Display.keyCode = -20;
         this.handleInput();
         GameState.choice = 0;
         break;
      case 3:
      case 4:
         this.setState(20);
         break;
      case 5:
         this.setState(21);
         break;
      case 6:
         this.setState(1007);
         GameState.menuIndex = 0;
         Display.keyCode = -20;
         this.handleInput();
         GameState.choice = 0;
         Display.keyCode = -20;
         this.handleInput();
      }

   }

   /**
    * Without an operator link, the entry equal to externalMode is removed; with a link, slot 3
    * becomes 11 or 12 for link types 2 and 1. Example: no link and the challenge locked turns
    * {5,4,13,10,6,7,8,9} into {5,4,13,6,7,8,9} and then into {5,13,6,7,8,9}, so modeCount is 6.
    */
   public static void refreshModes()
   {
      int[] modes;
      if (!AppStarter.hasOperatorLink()) {
         modes = new int[gameModes.length - 1];
         int count = 0;

         for(int index = 0; index < gameModes.length; ++index) {
            if (gameModes[index] != externalMode) {
               modes[count] = gameModes[index];
               ++count;
            }
         }
      } else {
         // Slot 3 and externalMode change together, so the entry in that slot keeps opening the
         // link through the externalMode check in handleModeList.
         if (AppStarter.linkType() == 2) {
            externalMode = 11;
            gameModes[3] = 11;
         } else if (AppStarter.linkType() == 1) {
            externalMode = 12;
            gameModes[3] = 12;
         } else {
            externalMode = 10;
         }

         // No copy is made, so visibleModes can be the same array as gameModes.
         modes = gameModes;
      }

      // Mode 4 is the entry handleModeList starts as the challenge (GameState.mode 1); it is
      // hidden while locked.
      if (isChallengeLocked()) {
         visibleModes = new int[modes.length - 1];
         int count = 0;

         for(int index = 0; index < modes.length; ++index) {
            if (modes[index] != 4) {
               visibleModes[count] = modes[index];
               ++count;
            }
         }
      } else {
         visibleModes = modes;
      }

      modeCount = visibleModes.length;
   }

   /**
    * Locked only when the value under Config.challengeKey is 0 and GameState reports no progress.
    */
   private static boolean isChallengeLocked() {
      if (GameState.getValue(Config.challengeKey) == 0 && !GameState.hasProgress()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Step -1 releases the title and item sprites and drops motionTable and subMenu; step 0
    * releases only the title sprite that loadAssets(0) created.
    */
   final void onLeave(int step)
   {
      switch(step) {
      case -1:
         motionTable = null;
         if (titleSprite != null) {
            titleSprite.release();
            titleSprite = null;
         }

         if (itemSprite != null) {
            itemSprite.release();
            itemSprite = null;
         }

         subMenu = null;
         break;
      case 0:
         titleSprite.release();
         titleSprite = null;
         break;
      case 3:
      case 4:
      case 5:
      default:
         break;
      }

   }

   /**
    * Step numbers match the state numbers that call them; step 5 loads each list resource only if
    * it is missing, so it also completes a partial staged load.
    */
   private void loadAssets(int step)
   {
      switch(step) {
      case 0:
         titleSprite = new Sprite2(Display.loadSpriteData(57, true));
         titleSprite.setAnimation(0, false);
         break;
      case 1:
         break;
      case 3:
         soundChoice = 1;
         break;
      case 4:
         break;
      case 5:
         headerSprite = null;
         if (frameSprite == null) {
            frameSprite = new Sprite2(Display.loadSpriteData(59, true));
         }

         if (itemSprite == null) {
            itemSprite = new Sprite2(Display.loadSpriteData(44, true));
            // Uses the same four animation settings that handleModeList reapplies whenever the
            // selection moves.
            itemSprite.setAnimation(1, false);
            itemSprite.setAnimation(2, false);
            itemSprite.setAnimation(3, true);
            itemSprite.setAnimation(4, true);
            Display.prepareAssets();
            Display.prepareIcons(true);
         }

         if (Display.arrowSprite == null) {
            Display.arrowSprite = new Sprite2(Display.loadSpriteData(45, true));
         }

         // Called even when every sprite above already existed.
         Display.finishAssets();
      }

   }

   /**
    * Every state change restarts frameTick; each case sets that state's soft keys, geometry and
    * resources.
    */
   final void setState(int state)
   {
      this.state = state;
      this.frameTick = 0;
      switch(this.state) {
      case 0:
         this.loadAssets(0);
         // Starts at -40 so the loading bar in render stays hidden for 40 frames; update runs load
         // steps at introStep 3 to 10.
         introStep = -40;
         break;
      case 1:
         introStep = 0;
         break;
      case 3:
         boxWidth = 60;
         boxHeight = 30;
         promptX = Display.centerX - 40;
         promptY = Display.centerY - 20;
         this.loadAssets(3);
         Display.setSoftKeys(4, 3);
         break;
      case 4:
         GameState.saveSettings();
         this.loadAssets(4);
         // The title slide-in starts 35 pixels down.
         tableY = 35;
         // Track 0 is started at tableY, and render in state 4 reads it every frame as titleY.
         this.motionTable = new MotionTable(1);
         this.motionTable.start(0, 35, tableY, 20, 90, 60);
         Display.setSoftKeys(4, 4);
         Display.playSound(660, false);
         break;
      case 5:
         this.motionTable = new MotionTable(5);
         // setListLayout uses the five-track table created just above and also sets state to 5.
         this.setListLayout(2);
         if (this.subMenu == null) {
            this.subMenu = new MenuScreen(false, 0, this);
         }

         if (!suppressMenuSound) {
            Display.playSound(660, false);
         } else {
            suppressMenuSound = false;
         }

         Display.setSoftKeys(4, 3);
         // Resetting scrollTop lets drawModeList recompute the scroll from menuIndex on the first
         // draw.
         scrollTop = 0;
         break;
      case 7:
         Display.setSoftKeys(2, 3);
         suppressMenuSound = false;
         // After the link request is made, update in state 7 forwards keys to AppStarter until it
         // reports them handled, then returns to the list.
         Display.suspend();
         AppStarter.requestUrl(Strings.get(41), 0);
         break;
      case 8:
      case 12:
      case 13:
         if (this.subMenu == null) {
            this.subMenu = new MenuScreen(false, 0, this);
         }

         // Set so that the later return to the list skips the menu sound.
         suppressMenuSound = true;
         panelY = 60;
         panelHeight = 200;
         this.subMenu.setState(this.state);
         Display.setSoftKeys(2, 3);
         break;
      case 9:
      case 16:
      case 17:
      case 18:
      case 19:
         panelY = 20;
         panelHeight = 265;
         if (this.subMenu == null) {
            this.subMenu = new MenuScreen(false, 0, this);
         }

         suppressMenuSound = true;
         // The sub-menu gets the same panel geometry that render uses for the backdrop, before its
         // own setState runs.
         this.subMenu.panelTop = 20;
         this.subMenu.panelHeight = 265;
         this.subMenu.setState(this.state);
         break;
      case 11:
         panelY = 70;
         panelHeight = 200;
         boxWidth = 70;
         boxHeight = 95;
         promptX = Display.centerX;
         promptY = Display.centerY - 40;
         // The second option is preselected; confirming option 0 exits the application.
         GameState.choice = 1;
         Display.font.reset();
         Display.setSoftKeys(2, 3);
         suppressMenuSound = true;
         break;
      case 20:
         panelY = 60;
         panelHeight = Display.screenHeight - 120;
         // committedName is filled from the saved name, and comboReset copies it into keyBuffer so
         // the field opens showing it.
         if (GameState.playerName != null) {
            committedName = GameState.playerName.trim();
         } else {
            committedName = "";
         }

         comboReset();
         // In name entry, choice 0 gives focus to the text field and choice 1 to the confirm
         // button.
         GameState.choice = 0;
         Display.setSoftKeys(2, 3);
         suppressMenuSound = true;
         break;
      case 21:
         Display.setSoftKeys(4, 3);
         Display.font.reset();
         break;
      default:
         break;
      }

   }

   /**
    * Reads Display.keyCode; in several states the pollKey results 2 and 1 are first rewritten into
    * confirm and back codes so one switch handles both sources.
    */
   final void handleInput()
   {
      switch(this.state) {
      case 0:
         break;
      case 3:
         if (Display.pollKey() == 2) {
            Display.keyCode = 53;
         }

         switch(Display.keyCode) {
         case -20:
         case 53:
            // Option 1 means sound off and the other option means sound on; either way the title
            // screen follows.
            if (soundChoice == 1) {
               Display.setSoundOn(false);
            } else {
               Display.setSoundOn(true);
            }

            this.setState(4);
            break;
         case -5:
         case 54:
            soundChoice = Display.nextIndex(soundChoice, 2);
            break;
         case -2:
         case 52:
            soundChoice = Display.prevIndex(soundChoice, 2);
         }
         break;
      case 4:
         switch(Display.keyCode) {
         case -20:
         case 53:
            // Music starts before the staged load of state 1007.
            MusicPlayer.start();
            this.setState(1007);
         }
         break;
      case 5:
         this.handleModeList();
         break;
      case 7:
         if (Display.pollKey() == 2) {
            Display.keyCode = -20;
         } else if (Display.pollKey() == 1) {
            Display.keyCode = 8;
         }

         switch(Display.keyCode) {
         case -20:
         case 53:
            // Only records the command; update passes it on during the next frame.
            pendingCommand = 25;
            break;
         case -6:
         case 56:
            pendingCommand = 32;
            break;
         case -5:
         case 54:
            pendingCommand = 24;
            break;
         case -2:
         case 52:
            pendingCommand = 23;
            break;
         case -1:
         case 50:
            pendingCommand = 21;
            break;
         case 8:
            pendingCommand = 26;
         }
         break;
      case 8:
      case 12:
      case 13:
         this.subMenu.handleInput();
         break;
      case 9:
      case 16:
      case 17:
      case 18:
      case 19:
         this.subMenu.handleInput();
         break;
      case 11:
         if (Display.pollKey() == 2) {
            Display.keyCode = 53;
         } else if (Display.pollKey() == 1) {
            Display.keyCode = 8;
         }

         switch(Display.keyCode) {
         case -20:
         case 53:
            if (this.state == 11) {
               // Option 0 quits; any other choice sets listLayout back to 2 and shows the mode
               // list again.
               if (GameState.choice == 0) {
                  MainCanvas.exit();
                  break;
               }

               this.setListLayout(2);
               // Set directly after setListLayout(2) so setState(5)'s sound and subMenu setup
               // are skipped.
               this.state = 5;
               Display.setSoftKeys(4, 3);
               Display.playSound(-1, false);
            }
            break;
         case -5:
         case 54:
            Display.playSound(-1, false);
            GameState.choice = Display.nextIndex(GameState.choice, 2);
            break;
         case -2:
         case 52:
            Display.playSound(-1, false);
            GameState.choice = Display.prevIndex(GameState.choice, 2);
            break;
         case 8:
            Display.playSound(-1, false);
            if (this.state == 11) {
               this.setListLayout(2);
               this.state = 5;
               Display.setSoftKeys(4, 3);
            }
         }
         break;
      case 20:
      {
         if (Display.pollKey() == 2) {
            Display.keyCode = -20;
         } else if (Display.pollKey() == 1) {
            Display.keyCode = 8;
         }

         // With focus on the button, key 53 is turned into the confirm code so it submits the
         // name.
         if (Display.keyCode == 53 && GameState.choice == 1) {
            Display.keyCode = -20;
         }

         // Stays -1 unless the field has focus and a digit key from 48 to 57 was pressed.
         int digit = -1;
         if (GameState.choice == 0) {
            switch(Display.keyCode) {
            case -2:
            case 42:
               // Delete removes a committed character only when no letter is pending. Example:
               // "AB" with pending "C" goes back to "AB"; "AB" with nothing pending becomes "A".
               if (committedName.length() > 0 && comboTimer == 0) {
                  committedName = committedName.substring(0, committedName.length() - 1);
               }

               comboReset();
               break;
            case 48:
               digit = 0;
               break;
            case 49:
               digit = 1;
               break;
            case 50:
               digit = 2;
               break;
            case 51:
               digit = 3;
               break;
            case 52:
               digit = 4;
               break;
            case 53:
               digit = 5;
               break;
            case 54:
               digit = 6;
               break;
            case 55:
               digit = 7;
               break;
            case 56:
               digit = 8;
               break;
            case 57:
               digit = 9;
            }
         } else {
            // With focus on the button, keys 50, 53 and 56 are remapped so the switch below moves
            // focus or confirms.
            switch(Display.keyCode) {
            case 50:
               Display.keyCode = -1;
               break;
            case 53:
               Display.keyCode = -20;
               break;
            case 56:
               Display.keyCode = -6;
            }
         }

         switch(Display.keyCode) {
         case -20:
            // A name that is blank after trimming cannot be confirmed; keyBuffer is saved with any
            // pending letter, and value 2 is set, which handleModeList checks to skip name entry
            // next time.
            if (keyBuffer.trim().length() > 0) {
               Display.playSound(654, false);
               GameState.setValue(2, 1);
               GameState.saveName(keyBuffer);
               if (phase == 4) {
                  this.setState(8);
               } else {
                  MainCanvas.setScene(14, false);
               }
            }
            break;
         case -6:
         case -1:
            Display.playSound(-1, false);
            // Focus can only change while a name is present, and changing it commits the pending
            // letter.
            if (keyBuffer.trim().length() > 0) {
               GameState.choice = Display.nextIndex(GameState.choice, 2);
               comboAccept();
            }
            break;
         case 8:
            Display.playSound(-1, false);
            // Back discards the typed name without saving it.
            committedName = "";
            comboReset();
            if (phase == 4) {
               this.setState(8);
            } else {
               this.setState(1007);
            }
         }

         if (digit >= 0) {
            // The same digit cycles its letters; a different digit commits the pending letter and
            // starts at the key's first letter. Example: key 7 at cycle 3 shows 'S', and another
            // tap gives (3+1)%4 = 0, so 'P'.
            if (digit == keyIndex) {
               comboCycle = (comboCycle + 1) % letterMap[keyIndex].length;
            } else {
               comboAccept();
               comboCycle = 0;
            }

            keyIndex = digit;
            // comboAppend keeps committedName as it is, so with eight letters committed the tap
            // changes nothing visible.
            comboAppend(letterMap[keyIndex][comboCycle]);
         }
         break;
      }
      case 21:
         if (Display.pollKey() == 2) {
            Display.keyCode = -20;
         }

         switch(Display.keyCode) {
         case -20:
         case 53:
            Display.playSound(654, false);
            // Confirming the notice sets value 1, adds 150 to the score and switches to scene 14.
            GameState.setValue(1, 1);
            GameState.addScore(150);
            MainCanvas.setScene(14, true);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Confirm acts on the mode id of the selected visible entry, not on its position, so the
    * filtered list still maps to the right action.
    */
   private void handleModeList()
   {
      if (Display.pollKey() == 2) {
         Display.keyCode = 53;
      } else if (Display.pollKey() == 1) {
         Display.keyCode = 8;
      }

      // A layout of 1 means an entry has already opened a sub-screen, so list keys are ignored.
      if (listLayout != 1) {
         switch(Display.keyCode) {
         case -20:
         case 53:
            Display.playSound(654, false);
            switch(visibleModes[GameState.menuIndex]) {
            case 4:
               MusicPlayer.stopMusic();
               GameState.mode = 1;
               GameState.stage = 0;
               System.out.println(new StringBuffer().append("ShD.selGameMode = ShD.GAMEMODE_CHALLENGE;: ").append(GameState.mode).toString());
               // The challenge asks for a name only if value 2 is still 0, that is, if no name has
               // ever been confirmed.
               if (GameState.getValue(2) == 0) {
                  phase = 3;
                  this.setState(20);
               } else {
                  MainCanvas.setScene(14, false);
               }
               break;
            case 5:
               MusicPlayer.stopMusic();
               GameState.mode = 0;
               MainCanvas.setScene(18, false);
               break;
            case 6:
               this.setListLayout(1);
               this.setState(8);
               break;
            case 7:
               this.setListLayout(1);
               GameState.choice = 0;
               this.setState(16);
               break;
            case 8:
               this.setListLayout(1);
               GameState.choice = 0;
               this.setState(18);
               break;
            case 9:
               this.setListLayout(1);
               this.setState(11);
               break;
            case 13:
               Display.returningFromScene = true;
               MainCanvas.setScene(17, false);
               break;
            default:
               break;
            }

            // externalMode (10, 11 or 12) has no case in the switch above, so the link entry is
            // matched here and opens state 7.
            if (visibleModes[GameState.menuIndex] == externalMode) {
               this.setState(7);
            }
            break;
         case -6:
         case 56:
            // Moving the selection resets the four item animations so the highlight plays again on
            // the new row.
            GameState.menuIndex = Display.nextIndex(GameState.menuIndex, modeCount);
            itemSprite.setAnimation(1, false);
            itemSprite.setAnimation(2, false);
            itemSprite.setAnimation(3, true);
            itemSprite.setAnimation(4, true);
            Display.playSound(-1, false);
            break;
         case -1:
         case 50:
            GameState.menuIndex = Display.prevIndex(GameState.menuIndex, modeCount);
            itemSprite.setAnimation(1, false);
            itemSprite.setAnimation(2, false);
            itemSprite.setAnimation(3, true);
            itemSprite.setAnimation(4, true);
            Display.playSound(-1, false);
         }
      }

   }

   final void update()
   {
      ++this.frameTick;
      switch(this.state) {
      case 0:
         // Each frame runs at most one load step, chosen by introStep. Starting at -40, step 3
         // runs on the 44th update, and the increment after step 10 reaches 11, so the 51st update
         // switches to state 3.
         this.titleSprite.advance(0);
         switch(introStep) {
         case 3:
            MusicPlayer.loadAll();
            break;
         case 4:
            Display.prepareAssets();
            break;
         case 5:
            Display.prepareIcons(true);
            break;
         case 6:
            Display.prepareExtras();
            break;
         case 7:
            if (Display.arrowSprite == null) {
               Display.arrowSprite = new Sprite2(Display.loadSpriteData(45, true));
            }
            break;
         case 8:
            if (Display.iconSprite == null) {
               Display.iconSprite = new Sprite2(Display.loadSpriteData(43, 3, false));
            }

            if (Display.buttonSprite == null) {
               Display.buttonSprite = new Sprite2(Display.loadSpriteData(51, false));
            }
            break;
         case 9:
            if (headerSprite == null) {
               headerSprite = new Sprite2(Display.loadSpriteData(58, false));
            }

            if (frameSprite == null) {
               frameSprite = new Sprite2(Display.loadSpriteData(59, true));
            }
            break;
         case 10:
            // The title sprite is released in the same update that switches to state 3, so render
            // never draws it after release.
            this.titleSprite.release();
            this.titleSprite = null;
            System.gc();
         }

         System.gc();
         ++introStep;
         if (introStep > 10) {
            this.setState(3);
         }
         break;
      case 1:
         // The post-increment switches to state 3 when introStep is 31, which is on the 32nd
         // update.
         if (introStep++ > 30) {
            this.setState(3);
         }
         break;
      case 4:
         return;
      case 5:
         this.countTick();
         return;
      case 7:
         boolean handled = AppStarter.processLinkKey(this.pendingCommand);
         // Zeroing the command means each key is forwarded to AppStarter only once.
         this.pendingCommand = 0;
         if (handled) {
            this.setState(5);
         }
         break;
      case 8:
      case 12:
      case 13:
         this.subMenu.update();
         return;
      case 9:
      case 16:
      case 17:
      case 18:
      case 19:
         this.subMenu.update();
         return;
      case 20:
         // The timer runs only while the field has focus; at zero the pending letter is committed.
         if (GameState.choice == 0 && comboTimer > 0) {
            --comboTimer;
            if (comboTimer == 0) {
               comboAccept();
            }
         }

         if (keyBuffer.trim().length() > 0) {
            Display.setSoftKeys(2, 3);
         } else {
            Display.setSoftKeys(2, 4);
         }
         break;
      case 1007:
         // Render in state 22 sets skipLoading, so all list assets load in this one frame and the
         // list opens right away.
         if (skipLoading) {
            this.loadAssets(5);
            this.setState(5);
            skipLoading = false;
         } else {
            // One resource per frame, keyed by loadStep; render draws loadStep against 10 as the
            // progress bar.
            switch(loadStep) {
            case 0:
               System.out.println("menu load.....");
               headerSprite = null;
               Display.releaseUnused();
               break;
            case 1:
               if (itemSprite == null) {
                  itemSprite = new Sprite2(Display.loadSpriteData(44, false));
                  itemSprite.setAnimation(1, false);
                  itemSprite.setAnimation(2, false);
                  itemSprite.setAnimation(3, true);
                  itemSprite.setAnimation(4, true);
               }
               break;
            case 2:
               if (Display.arrowSprite == null) {
                  Display.arrowSprite = new Sprite2(Display.loadSpriteData(45, false));
               }
               break;
            case 4:
               if (Display.effectSprite == null) {
                  Display.effectSprite = new Sprite2(Display.loadSpriteData(49, false));
                  Display.effectSprite.setAnimationRange(0, 4, true);
               }
               break;
            case 5:
               if (Display.buttonSprite == null) {
                  Display.buttonSprite = new Sprite2(Display.loadSpriteData(51, false));
               }
               break;
            case 6:
               if (Display.cursorSprite == null) {
                  Display.cursorSprite = new Sprite2(Display.loadSpriteData(52, false));
               }
               break;
            case 7:
               if (frameSprite == null) {
                  frameSprite = new Sprite2(Display.loadSpriteData(59, true));
               }
               break;
            case 9:
               // setState(5) sets up the list (motion table, subMenu, sound), and the state is
               // then forced back to 1007 so the bar keeps drawing for one more frame.
               this.setState(5);
               this.state = 1007;
               Display.releaseUnused();
               break;
            case 10:
               // Returns before the increment below, so loadStep is left at 0 for the next staged
               // load.
               loadStep = 0;
               this.state = 5;
               return;
            default:
               break;
            }

            ++loadStep;
         }
         break;
      default:
         break;
      }

   }

   private void countTick()
   {
      ++this.tickCount;
   }

   final void render()
   {
      // While loading, only the progress bar is drawn.
      if (this.state == 1007) {
         Display.drawProgress(loadStep, 10);
      } else {
         // States 6 to 18, apart from 7 and 17, get the backdrop panel at panelY, and the clip is
         // reset afterwards.
         if (this.state > 5 && this.state < 19 && this.state != 17 && this.state != 7) {
            if (this.state != 9 && this.state != 16 && this.state != 17) {
               if (this.state != 8 && this.state != 12 && this.state != 13) {
                  drawBackdrop(this.panelY, panelHeight - 10);
               } else {
                  drawBackdrop(this.panelY, panelHeight - 10);
               }
            } else {
               drawBackdrop(this.panelY, panelHeight - 10);
            }

            Display.graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
         }

         switch(this.state) {
         case 0:
            Display.graphics.setColor(16777215);
            Display.graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            this.titleSprite.drawFrame(Display.graphics, 0, Display.centerX, Display.centerY, Graphics.TOP | Graphics.LEFT);
            // The bar stays hidden while introStep is negative; its fill is 6 * introStep, so at
            // step 10 it fills all 60 pixels.
            if (introStep >= 0) {
               Display.graphics.setColor(6710886);
               Display.graphics.fillRect(Display.centerX - 30, Display.screenHeight - 40, 60, 5);
               Display.graphics.setColor(16729156);
               Display.graphics.fillRect(Display.centerX - 30, Display.screenHeight - 40, 6 * introStep, 5);
            }
            break;
         case 1:
            Display.backdrop.drawFrame(Display.graphics, 39, 120, 150);
            Display.drawPanel(20, 100, 200, 120, 2);
            Display.font.reset();
            Display.font.setStyle(0);
            Display.font.drawWrapped(Display.graphics, Strings.get(238), Display.centerX, Display.centerY - 40, Display.screenWidth - 40, Display.screenHeight, 3, false);
            break;
         case 3:
            Display.backdrop.drawFrame(Display.graphics, 39, 120, 150);
            Display.drawPanel(40, 50, 160, 198, 2);
            Display.font.setStyle(0);
            Display.font.drawText(Display.graphics, 44, Display.centerX, promptY, 17);
            Display.drawChoice(Display.centerX - (boxWidth >> 1), promptY + 40, boxWidth, soundChoice);
            Display.titleFont.setStyle(0);
            drawText(43, Display.centerX, 35);
            break;
         case 4:
            this.motionTable.advance();
            this.titleY = this.motionTable.getPosition(0);
            this.drawHeader(this.titleY, true);
            // frameTick % 6 < 3 makes the text blink: three frames shown, then three hidden.
            if (this.frameTick % 6 < 3) {
               Display.font.drawTextStyled(Display.graphics, 1, Display.centerX, Display.screenHeight - 30, 3, 0);
            }

            Display.font.drawTextStyled(Display.graphics, 332, Display.centerX, Display.screenHeight - 10, 3, 0);
            break;
         case 5:
            this.drawModeScreen();
            break;
         case 7:
            AppStarter.paintLink(Display.graphics);
            break;
         case 8:
         case 12:
         case 13:
            drawTitle(6);
            this.subMenu.render();
            break;
         case 9:
            this.subMenu.render();
            drawTitle(7);
            break;
         case 11:
         {
            String prompt = Strings.get(40);
            Display.font.setStyle(0);
            Display.font.drawWrapped(Display.graphics, prompt, promptX, promptY, Display.centerX + 10, 40, 17, false);
            Display.font.setStyle(0);
            Display.drawChoice(promptX - (boxWidth >> 1), promptY + boxHeight, boxWidth, GameState.choice);
            if (this.state == 11) {
               drawTitle(9);
            } else {
               drawTitle(14);
            }
            break;
         }
         case 16:
         case 17:
         case 19:
            this.subMenu.render();
            drawTitle(7);
            break;
         case 18:
            this.subMenu.render();
            drawTitle(8);
            break;
         case 20:
         {
            int width = Display.screenWidth - 60;
            Display.backdrop.drawFrame(Display.graphics, 39, 120, 150);
            Display.drawPanel(30, this.panelY, width, panelHeight, 2);
            Display.font.reset();
            Display.font.setStyle(0);
            Display.font.drawWrapped(Display.graphics, Strings.get(143), Display.centerX, this.panelY + 20, width - 10, 60, 17, false);
            Display.font.drawWrapped(Display.graphics, Strings.get(144), Display.centerX - (width >> 1) + 10, this.panelY + panelHeight - 20, width - 10, 60, 20, false);
            int inputY = Display.centerY;
            int buttonY = this.panelY + panelHeight - 60;
            // The field is as wide as 12 underscores, centred on the screen.
            int fieldWidth = Display.textFont.stringWidth("_") * 12;
            int fieldX = Display.centerX - (fieldWidth >> 1);
            int lineHeight = Display.textFont.getHeight();
            if (GameState.choice == 0) {
               Display.graphics.setColor(16777215);
               Display.graphics.drawRect(fieldX, inputY - 5, fieldWidth, lineHeight + 10);
               Display.textFont.drawStringStyled(Display.graphics, keyBuffer, Display.centerX, inputY, 17, 1);
               // The caret shows only when another letter fits and none is pending, and only on 7
               // of every 10 frames.
               if (keyBuffer.length() < 8 && comboTimer == 0 && this.frameTick % 10 > 2) {
                  // Drawn just right of the centred name: centerX plus half the name's width.
                  Display.textFont.drawStringStyled(Display.graphics, "_", Display.centerX + (Display.textFont.stringWidth(keyBuffer) >> 1), inputY, 20, 1);
               }

               Display.drawCursor(fieldX, inputY + 3, fieldWidth, Display.textFont, false);
               if (keyBuffer.trim().length() > 0) {
                  Display.font.drawStringStyled(Display.graphics, Strings.get(49), Display.centerX, buttonY, 17, 1);
               }
            } else {
               Display.textFont.drawString(Display.graphics, keyBuffer, Display.centerX, inputY, 17);
               Display.drawCursor(Display.centerX, buttonY, Strings.get(49), Display.font, true);
               Display.font.drawStringStyled(Display.graphics, Strings.get(49), Display.centerX, buttonY, 17, 2);
            }
            break;
         }
         case 21:
         {
            int width = Display.screenWidth - 60;
            int height = Display.screenHeight - 100;
            Display.backdrop.drawFrame(Display.graphics, 39, 120, 150);
            Display.drawPanel(30, 50, width, height, 2);
            String message = Strings.wrap(Strings.get(34), 150);
            Display.font.setStyle(2);
            Display.font.drawWrapped(Display.graphics, message, Display.centerX, 90, width - 10, height - 10, 17, false);
            Display.drawHint(30 + width - 15, 50 + height - 15);
            break;
         }
         case 22:
         {
            this.drawHeader(this.titleY, true);
            Display.backdrop.drawFrame(Display.graphics, 39, 120, 150);
            Display.graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            // Over 15 frames frameSprite moves from y -141 to 67; after that the screen goes to
            // state 1007 with skipLoading set, so the list opens on the next update.
            int frameY = Display.interpolate(this.frameTick, 15, -141, 67);
            this.frameSprite.drawFrame(Display.graphics, 0, Display.centerX, frameY);
            if (this.frameTick > 15) {
               skipLoading = true;
               this.setState(1007);
            }
            break;
         }
         default:
            break;
         }

         // Soft keys are drawn for state 3 and states above 4, except state 7 and while
         // LoadingScene.active is set.
         if ((this.state > 4 || this.state == 3) && this.state != 7 && !LoadingScene.active) {
            Display.drawSoftKeys();
         }
      }

   }

   /**
    * Needs headerSprite and frameSprite loaded; intro step 9 loads both.
    */
   private void drawHeader(int y, boolean highlighted)
   {
      this.headerSprite.drawModule(Display.graphics, 0, 0, 0, 0);
      this.frameSprite.drawFrame(Display.graphics, 0, Display.centerX, 67);
   }

   private static void drawTitle(int textId)
   {
      Display.titleFont.drawText(Display.graphics, textId, Display.centerX, 6, 17);
   }

   private static void drawText(int textId, int x, int y)
   {
      Display.titleFont.drawText(Display.graphics, textId, x, y, 17);
   }

   private void drawModeScreen()
   {
      Display.backdrop.drawFrame(Display.graphics, 39, 120, 150);
      this.frameSprite.drawFrame(Display.graphics, 0, Display.centerX, 67);
      // Draws the list centred at x 120, starting at y 178, with rows 28 pixels apart.
      this.drawModeList(120, 178, 28);
   }

   private void drawBackdrop(int y, int height)
   {
      Display.backdrop.drawFrame(Display.graphics, 39, 120, 150);
      Display.drawPanel(0, y, 240, height, 0);
   }

   /**
    * Draws four rows starting at scrollTop. The selected row gets a clipped banner, side
    * animations and a highlighted label, and arrows are drawn above and below the rows.
    */
   private void drawModeList(int x, int y, int rowHeight)
   {
      int selected = GameState.menuIndex;

      // keep the selected entry inside the four visible rows
      while(GameState.menuIndex <= scrollTop && scrollTop > 0) {
         // Example scrolling up: with menuIndex 3 and scrollTop 3, scrollTop drops to 2, leaving
         // the selection in the second row.
         --scrollTop;
      }

      // Example scrolling down: with modeCount 8, menuIndex 5 and scrollTop 0, scrollTop rises to
      // 3 (the limit is 8 - 4 = 4), putting the selection in the third row.
      while(GameState.menuIndex - scrollTop >= 3 && scrollTop < modeCount - 4) {
         ++scrollTop;
      }

      Display.textFont.setStyle(0);

      // Four rows are read from visibleModes; refreshModes removes at most two of the eight
      // gameModes entries, so there are always at least six.
      for(int row = 0; row < 4; ++row) {
         if (row + scrollTop == selected) {
            // The banner is 20 pixels narrower than the label's text width.
            int width = Display.textFont.textWidth(visibleModes[row + scrollTop]) - 20;
            // Subtraction binds tighter than the shift in Java, so x is (screenWidth - width) >>
            // 1, which centres the clip.
            Display.graphics.setClip(Display.screenWidth - width >> 1, 0, width, 300);

            for(int tile = 0; tile <= 3; ++tile) {
               // Four tiles at x 0, 80, 160 and 240 are drawn, and the clip trims them to the
               // banner width.
               this.itemSprite.drawFrame(Display.graphics, 6, tile * 80, y + row * rowHeight);
            }

            Display.graphics.setClip(0, 0, 240, 300);
            // When the one-shot animations 1 and 2 have finished playing, the looping 3 and 4 are
            // drawn and their frame drives the label highlight; otherwise selectedFrame -1 means
            // no highlight.
            if (this.itemSprite.isFinished(1)) {
               selectedFrame = this.itemSprite.animation.frameIndexes[3];
               this.itemSprite.drawAnimation(Display.graphics, 3, x - (width >> 1), y + row * rowHeight);
               this.itemSprite.drawAnimation(Display.graphics, 4, x + (width >> 1), y + row * rowHeight);
            } else {
               this.itemSprite.drawAnimation(Display.graphics, 1, x - (width >> 1), y + row * rowHeight);
               this.itemSprite.drawAnimation(Display.graphics, 2, x + (width >> 1), y + row * rowHeight);
               selectedFrame = -1;
            }

            Display.textFont.drawTextHighlighted(Display.graphics, visibleModes[row + scrollTop], x, y + row * rowHeight - 5, 17, selectedFrame);
         } else {
            Display.textFont.drawText(Display.graphics, visibleModes[row + scrollTop], x, y + row * rowHeight - 5, 17);
         }

         if (visibleModes[row + scrollTop] == externalMode) {
            try {
               // Labels up to 165 pixels wide take the right-arrow image and offsets; wider labels
               // take the up-arrow image.
               if (Display.textFont.textWidth(externalMode) <= 165) {
                  if (arrowImage == null) {
                     arrowImage = Image.createImage("/new_arrow_right.png");
                  }

                  AppStarter.drawImage(Display.graphics, arrowImage, x + arrowRightDx, y + row * rowHeight + arrowRightDy, 0);
               } else {
                  if (arrowImage == null) {
                     arrowImage = Image.createImage("/new_arrow_up.png");
                  }

                  AppStarter.drawImage(Display.graphics, arrowImage, x + arrowUpDx, y + row * rowHeight + arrowUpDy, 0);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      Display.arrowSprite.drawFrame(Display.graphics, 2, x, y - (rowHeight >> 1));
      Display.arrowSprite.drawFrame(Display.graphics, 3, x, y + rowHeight * 4 - (rowHeight >> 1) + 7);
      // All four item animations advance on every draw, whether or not they were drawn.
      this.itemSprite.advance(1);
      this.itemSprite.advance(2);
      this.itemSprite.advance(3);
      this.itemSprite.advance(4);
   }

   /**
    * Sets the static listLayout, restarts tickCount and starts motion tracks 0-2 for the layout;
    * layout 2 also puts the screen back into state 5.
    */
   private void setListLayout(int layout)
   {
      GameMenuScreen.listLayout = layout;
      this.tickCount = 0;
      switch(layout) {
      case 1:
         this.motionTable.start(0, this.rightSlotX, 11, 80, 80, 30);
         this.motionTable.start(1, this.rightSlotX + this.slotSpacing, 228, 80, 80, 34);
         this.motionTable.start(2, this.leftSlotX, 5, 80, 80, 35);
         break;
      case 2:
         this.state = 5;
         this.motionTable.start(0, this.rightSlotX, 34, 80, 80, 35);
         this.motionTable.start(1, this.rightSlotX + this.slotSpacing, 90, 80, 80, 35);
         this.motionTable.start(2, this.leftSlotX, 61, 80, 80, 35);
         break;
      default:
         break;
      }

   }
}
