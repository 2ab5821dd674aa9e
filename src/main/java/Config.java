// Settings shared by the main canvas, the menus and the sound player.
interface Config {

    // Save slot that opens challenge mode in the mode list even without saved progress; nothing
    // sets it, so challenge mode opens with the first cleared story day (or the cheat).
    int challengeKey = 4;
}
