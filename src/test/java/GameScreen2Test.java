import static org.junit.Assert.*;

import org.junit.Test;

public class GameScreen2Test {

    @Test
    public void probe() throws Exception {
        Emulator.start();
        int bank = GameState.getValue(3);
        GameState.setValue(3, 0);
        GameScreen2 g = (GameScreen2) Emulator.play(1, 1);
        System.err.println("PROBE state=" + g.state + " level=" + g.level + " px=" + GameScreen2.player.x + " py=" + GameScreen2.player.y + " segEnd=" + g.segmentEndX);
        for (int i = 0; i < 400 && g.overlay == null; i++) {
            Emulator.frames(1);
            if (i % 5 == 0) System.err.println("PROBE f" + i + " st=" + g.state + " lv=" + g.level + " x=" + GameScreen2.player.x + " y=" + GameScreen2.player.y + " ph=" + GameScreen2.player.phase + " coins=" + GameCanvas.coins + " inv=" + GameCanvas.invincibleTimer + " seg=" + g.segmentEndX + " items=" + count(g.items)+ " hz=" + count(g.hazards));
        }
        System.err.println("PROBE end st=" + g.state + " overlay=" + g.overlay);
        GameState.setValue(3, bank);
    }

    static int count(ActorList l) {
        int n = 0;
        l.resetToHead();
        while (l.cursor != null) { n++; if (l.cursor == l.tail) break; l.moveToNext(); }
        return n;
    }
}
