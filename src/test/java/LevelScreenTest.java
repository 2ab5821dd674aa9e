import static org.junit.Assert.*;

import org.junit.Test;

public class LevelScreenTest {

    @Test
    public void probe() throws Exception {
        Emulator.start();
        int bank = GameState.getValue(3);
        GameState.setValue(3, 0);
        long t0 = System.currentTimeMillis();
        LevelScreen g = (LevelScreen) Emulator.play(5, 1);
        System.err.println("PROBE state=" + g.state + " level=" + g.level + " t=" + (System.currentTimeMillis() - t0));
        int i;
        for (i = 0; i < 2000 && g.overlay == null; i++) {
            Emulator.frames(1);
            if (i % 25 == 0) System.err.println("PROBE f" + i + " st=" + g.state + " lv=" + g.level + " px=" + g.playerX + " cam=" + g.cameraX + "/" + g.cameraXAlt + " coins=" + GameCanvas.coins + " score=" + g.score + " enemies=" + g.enemyCount + " mode=" + g.scrollMode);
        }
        System.err.println("PROBE end f=" + i + " st=" + g.state + " overlay=" + g.overlay + " t=" + (System.currentTimeMillis() - t0));
        GameState.setValue(3, bank);
    }
}
