// The story days: the one being played and the highest one open.
final class SelectGame {

    static int selectedStoryDay;

    static int unlockedDay;

    /**
     * Clearing the highest open day opens the next one (day 11 is the last); the day's flags are
     * cleared so the next pick starts afresh.
     */
    static void completeDay() {
        // Replaying an earlier day opens nothing.
        if (selectedStoryDay == unlockedDay && unlockedDay < 11) {
            unlockedDay++;
        }
        // Saved every time, even when the day did not change.
        GameState.setValue(GameConstants.SLOT_UNLOCKED_DAY, unlockedDay);
        GameState.resetProgress();
    }
}
