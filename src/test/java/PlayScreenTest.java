import static org.junit.Assert.*;

import org.junit.Test;

public class PlayScreenTest {

    static int target(PlayScreen g, boolean items) {
        int best = -1;
        for (int i = 0; i < 60; i++) {
            if (!g.entityActive[i] || g.entityState[i] != 0) continue;
            boolean item = g.entityType[i] == 4;
            if (item != items || g.entityType[i] == 5) continue;
            if (g.entityY[i] < g.screenY - 10) continue;
            if (best < 0 || g.entityY[i] < g.entityY[best]) best = i;
        }
        return best;
    }

    static void step(PlayScreen g, int tx) {
        if (g.phase == 2) {
            int dx = g.screenX - g.posX, dy = g.screenY - g.posY, want = tx - g.posX;
            if (dy > 0 && (Math.abs(want) < 12 ? Math.abs(dx) <= 6 : (dx > 8) == (want > 0) && Math.abs(dx) > 8)) {
                Emulator.press(-5);
                return;
            }
        }
        Emulator.frames(1);
    }

    @Test
    public void probe() throws Exception {
        Emulator.start();
        int bank = GameState.getValue(3);
        GameState.setValue(3, 0);
        long t0 = System.currentTimeMillis();
        PlayScreen g = (PlayScreen) Emulator.play(9, 1);
        Emulator.press(-5);
        int i;
        for (i = 0; i < 1500 && g.overlay == null; i++) {
            int t = target(g, i < 300);
            step(g, t < 0 ? 120 : g.entityX[t]);
            if (i % 20 == 0) System.err.println("PROBE f" + i + " st=" + g.state + " lv=" + g.level + " ph=" + g.phase + " sx=" + g.screenX + " sy=" + g.screenY + " tgt=" + (t<0?"-":g.entityX[t]+","+g.entityY[t]+" type"+g.entityType[t]) + " coins=" + GameCanvas.coins + " piv=" + g.posX + "," + g.posY + " ang=" + g.angle + " rev=" + g.reversed);
        }
        System.err.println("PROBE end f=" + i + " st=" + g.state + " overlay=" + g.overlay + " t=" + (System.currentTimeMillis() - t0));
        GameState.setValue(3, bank);
    }
}
