/*
 * Keeps twelve audio resources, ids 651 to 662, as Players in slots id - 651, and plays at most
 * one of them at a time. loadAll must run first: it reads every resource, chooses a content type
 * from the header bytes, and realizes and prefetches each player. play attaches the single
 * instance as a listener, so start is expected to have created it first. All state is static and
 * shared, with currentTrack naming the active track for stop, pause, resume and the listener.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements Config, PlayerListener {

    /**
     * Position that pause stores for resume; 0 means the track starts from the beginning.
     */
    private static long savedMediaTime = 0L;
    public static boolean musicEnabled = false;
    public static boolean soundEnabled = false;
    private static MusicPlayer instance = null;
    /**
     * Resource id of the track last started, or -1 when none is known to be playing.
     */
    public static int currentTrack = -1;
    public static boolean locked = false;
    private static final int FORMAT_MIDI = 0;
    private static final int FORMAT_WAV = 1;
    private static final int FORMAT_AMR = 2;
    private static byte[][] musicData = null;
    static Player[] players = null;

    public MusicPlayer() {
        instance = this;
    }

    /** Creates the listener instance that play attaches to each player (title screen select). */
    public static void start() {
        if (instance == null) {
            new MusicPlayer();
        }
    }

    /**
     * END_OF_MEDIA and ERROR both stop the current track and clear currentTrack, so a later play
     * is no longer blocked; every other event is ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (players == null) return;
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR)) {
            try {
                MusicPlayer.stopMusic();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
    }

    // track ids are resource ids 651..662, stored at index id - 651
    private static boolean isCurrentPlaying() {
        // players stays null until loadAll has run.
        if (players == null) {
            currentTrack = -1;
            return false;
        }
        if (currentTrack < 0)
            return false;
        // A track that has stopped is forgotten here.
        if (players[currentTrack - 651].getState() == Player.STARTED) {
            return true;
        }
        currentTrack = -1;
        return false;
    }

    private static int detectFormat(byte[] buf) {
        // Any buffer that matches neither header pattern is treated as MIDI.
        if (buf[0] == 82 && buf[1] == 73 && buf[2] == 70 && buf[3] == 70) {
            return FORMAT_WAV;
        }
        if (buf[0] == 35 && buf[1] == 33 && buf[2] == 65 && buf[3] == 77 && buf[4] == 82) {
            return FORMAT_AMR;
        }
        return FORMAT_MIDI;
    }

    public static void loadAll() {
        int i;
        // All twelve byte arrays are read before any player is built, and then the Display cache
        // is cleared.
        musicData = new byte[12][];
        i = 651;
        while (i < 663) {
            musicData[i - 651] = Display.loadBytes(i, false);
            ++i;
        }
        Display.clearCache();
        players = new Player[12];
        // The try surrounds the whole loop, so an exception stops player creation for that slot
        // and every later one, and those slots stay null; play checks for null.
        try {
            i = 651;
            while (i < 663) {
                int format = MusicPlayer.detectFormat(musicData[i - 651]);
                switch (format) {
                    case FORMAT_MIDI: {
                        System.out.println("MIDI");
                        players[i - 651] = Manager.createPlayer(new ByteArrayInputStream(musicData[i - 651]), "audio/midi");
                        break;
                    }
                    case FORMAT_WAV: {
                        System.out.println("WAV");
                        players[i - 651] = Manager.createPlayer(new ByteArrayInputStream(musicData[i - 651]), "audio/x-wav");
                        break;
                    }
                    case FORMAT_AMR: {
                        System.out.println("AMR");
                        players[i - 651] = Manager.createPlayer(new ByteArrayInputStream(musicData[i - 651]), "audio/amr");
                        break;
                    }
                }
                // Realize and then prefetch, waiting for REALIZED and PREFETCHED, so a
                // later start begins without load delay.
                if (players[i - 651].getState() == Player.UNREALIZED) {
                    players[i - 651].realize();
                    // Both waits spin with Thread.yield until the state changes, so loadAll blocks
                    // until every player is prefetched.
                    while (players[i - 651].getState() != Player.REALIZED) {
                        Thread.yield();
                    }
                }
                if (players[i - 651].getState() == Player.REALIZED) {
                    players[i - 651].prefetch();
                    while (players[i - 651].getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }
                ++i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopMusic() {
        MusicPlayer.stopCurrent();
    }

    public static void stopCurrent() {
        try {
            // currentTrack is cleared whether or not the player was running. If stop throws,
            // currentTrack keeps its old value.
            if (currentTrack >= 0) {
                if (players[currentTrack - 651].getState() == Player.STARTED) {
                    players[currentTrack - 651].stop();
                }
            }
            currentTrack = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reset() {
        MusicPlayer.stopCurrent();
        // Clears currentTrack even when stopCurrent threw before it could do so.
        currentTrack = -1;
    }

    public static void pause() {
        if (players != null) {
            try {
                // Cleared first so that resume restarts from 0 unless the branch below stores a
                // position.
                savedMediaTime = 0L;
                // Only tracks 657 and 658 keep their position across a pause; every other track is
                // stopped and restarts from the beginning, so currentTrack is kept for resume.
                if (currentTrack == 657 || currentTrack == 658) {
                    if (players[currentTrack - 651].getState() == Player.STARTED) {
                        savedMediaTime = players[currentTrack - 651].getMediaTime();
                        players[currentTrack - 651].stop();
                        Thread.yield();
                        return;
                    }
                }
                // A 657 or 658 track that is not STARTED falls through to here and is handled like
                // any other track.
                int track = currentTrack;
                MusicPlayer.stopCurrent();
                currentTrack = track;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void resume() {
        if (!musicEnabled) return;
        if (players != null) {
            try {
                // Example: 657 paused 2.5 s in leaves savedMediaTime at 2500000 microseconds, and
                // resume seeks there. Any other track resumes from 0.
                if (currentTrack >= 0) {
                    players[currentTrack - 651].setMediaTime(savedMediaTime);
                    players[currentTrack - 651].start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Slots 6 and 7 hold tracks 657 and 658.
     */
    private static boolean isSpecialPlaying() {
        if (players == null) return false;
        if (players[6] != null && players[6].getState() == Player.STARTED) return true;
        if (players[7] != null && players[7].getState() == Player.STARTED) return true;
        return false;
    }

    public static void play(int track, boolean loop) {
        if (track < 0) return;
        if (!musicEnabled) return;
        // While either of those plays, requests for ids below 657 are dropped; for example, 652 is
        // refused and 659 goes on to the checks below.
        if (MusicPlayer.isSpecialPlaying()) {
            if (track < 657) return;
        }
        if (track == 654) {
            // Track 654 plays only while soundEnabled is set.
            if (!soundEnabled) return;
        }
        // Stopping first means these two replace whatever is playing, where the isCurrentPlaying
        // check below would otherwise reject them.
        if (track == 659 || track == 661) {
            MusicPlayer.stopMusic();
        }
        try {
            // A request made while another track is running is dropped, not queued.
            if (MusicPlayer.isCurrentPlaying()) return;
            if (null == players) return;
            int index = track - 651;
            // a track that could not be loaded (no audio device) stays silent
            if (players[index] == null) return;
            if (loop) {
                // A loop count of -1 makes the player repeat without end.
                players[index].setLoopCount(-1);
            }
            // Removing before adding keeps a single registration of the listener when the same
            // player is started again.
            players[index].removePlayerListener(instance);
            players[index].addPlayerListener(instance);
            players[index].setMediaTime(0L);
            players[index].start();
            currentTrack = track;
            savedMediaTime = 0L;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isPlaying() {
        return MusicPlayer.isCurrentPlaying();
    }
}
