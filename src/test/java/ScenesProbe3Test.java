import java.util.*;
import org.junit.Test;

public class ScenesProbe3Test {
    @Test public void renders() throws Exception {
        Emulator.start();
        int[] saved = GameState.saveData.clone();
        for (int id : new int[] {0, 2, 7, 8, 10}) {
            GameCanvas g = ScenesProbe2Test.open(id, 1, 0);
            if (g instanceof ShopScene) { ((ShopScene) g).jumper.hitTimer = 3; GameCanvas.invincibleTimer = 50; Emulator.frames(1); }
            if (g instanceof ChallengeScene) { Emulator.frames(30); }
            for (int s : new int[] {1007, 1000, 1001, 1005, 1008, 1009, 1002}) {
                int old = g.state; g.state = s;
                try { g.render(); g.renderFrame(); System.out.println("R3 " + id + " " + s + " ok"); } catch (Throwable t) { System.out.println("R3 " + id + " " + s + " " + t + " " + t.getStackTrace()[0]); }
                g.state = old;
            }
            // cheat over results
            Emulator.until(1002, 1500);
            System.out.println("R3 " + id + " at " + g.state + " ov " + g.overlay);
            for (int k : new int[] {42, 49, 57, 55, 51}) Emulator.press(k);
            System.out.println("R3 cheat over results: ov " + g.overlay);
            Emulator.press(49); Emulator.press(-5);
            System.out.println("R3 after cheat 1+OK: state " + g.state + " ov " + g.overlay + " cheat " + CheatScreen.cheatEntered);
            Emulator.frames(20);
            System.out.println("R3 20 frames later: state " + g.state + " ov " + g.overlay);
            CheatScreen.cheatEntered = false;
        }
        System.arraycopy(saved, 0, GameState.saveData, 0, saved.length);
    }
}
