import java.util.*;
import org.junit.Test;

public class ScenesProbe2Test {
    static GameCanvas open(int id, int mode, int row) throws Exception {
        Emulator.start(); Emulator.toMainMenu();
        GameState.mode = mode; GameState.currentStage = id;
        if (mode == 0) { GameState.loadGameInfo(row); SelectGame.selectedStoryDay = row/4; }
        MainCanvas.setScene(id, false);
        GameCanvas g = (GameCanvas) MainCanvas.currentScene;
        for (int i = 0; i < 80 && g.state != 1001; i++) Emulator.press(-5);
        return g;
    }
    static void hold(int key, int n) { Emulator.canvas.keyPressed(key); Emulator.frames(n); Emulator.canvas.keyReleased(key); Emulator.frames(1); }

    @Test public void shop() throws Exception {
        Emulator.start();
        int[] saved = GameState.saveData.clone();
        ShopScene g = (ShopScene) open(2, 1, 0);
        Emulator.press(-1); System.out.println("SHOP after UP y=" + g.jumper.y + " st=" + g.jumper.state);
        Emulator.frames(20); System.out.println("SHOP landed y=" + g.jumper.y + " st=" + g.jumper.state);
        Emulator.press(53); System.out.println("SHOP after 5 y=" + g.jumper.y);
        Emulator.frames(20);
        Emulator.press(50); System.out.println("SHOP after 2 y=" + g.jumper.y);
        Emulator.frames(20);
        Emulator.press(-5); System.out.println("SHOP after SEL y=" + g.jumper.y);
        Emulator.frames(20);
        int n = 0, maxLvl = 1;
        while (n < 2000 && g.state == 1001) {
            boolean jump = false;
            g.objects.resetToHead();
            while (g.objects.cursor != null) {
                Sprite o = g.objects.cursor;
                int dx = o.x - g.jumper.x;
                if (o.id == 1 && dx > 0 && dx < 8 + 3 * g.speed) jump = true;
                if (g.objects.cursor == g.objects.tail) break; g.objects.moveToNext();
            }
            if (jump && g.jumper.state == 0) Emulator.press(-1); else Emulator.frames(1);
            n++; maxLvl = Math.max(maxLvl, g.level);
        }
        System.out.println("SHOP jumper strategy frames=" + n + " state=" + g.state + " coins=" + GameCanvas.coins + " score=" + g.score + " lvl=" + maxLvl);
        Emulator.until(1002, 100);
        System.out.println("SHOP end state " + g.state + " ov " + g.overlay);
        // continue with bank
        g = (ShopScene) open(2, 1, 0);
        GameState.setValue(3, 6000);
        int f = 0; while (f < 500 && g.state == 1001) { Emulator.frames(1); f++; }
        System.out.println("SHOP with bank: after " + f + " frames state=" + g.state + " bank=" + GameState.getScore());
        // story
        GameState.setValue(18, 5); for (int i = 0; i < 4; i++) { GameState.setValue(19+i, 0); GameState.setValue(23+i, 0); }
        g = (ShopScene) open(2, 0, 14);
        System.out.println("SHOP story level=" + g.level + " req=" + GameState.requiredDays);
        n = 0;
        while (n < 3000 && g.state == 1001 || g.state == 1000 && n < 3000) {
            if (g.state == 1000) { Emulator.press(-5); continue; }
            boolean jump = false;
            g.objects.resetToHead();
            while (g.objects.cursor != null) {
                Sprite o = g.objects.cursor;
                int dx = o.x - g.jumper.x;
                if (o.id == 1 && dx > 0 && dx < 8 + 3 * g.speed) jump = true;
                if (o.id == 2 && dx > 0 && dx < 30 + 3 * g.speed && dx > 3*g.speed) jump = true;
                if (g.objects.cursor == g.objects.tail) break; g.objects.moveToNext();
            }
            if (jump && g.jumper.state == 0) Emulator.press(-1); else Emulator.frames(1);
            n++;
        }
        System.out.println("SHOP story frames=" + n + " state=" + g.state + " coins=" + GameCanvas.coins + " score=" + g.score);
        f = 0; while (f < 80 && MainCanvas.currentScene == g) { Emulator.frames(1); f++; }
        System.out.println("SHOP story after " + f + " scene " + MainCanvas.currentScene.getClass().getName() + " dayCleared=" + GameState.getValue(19 + 14 % 4));
        Emulator.frames(40);
        System.arraycopy(saved, 0, GameState.saveData, 0, saved.length);
    }

    @Test public void coins() throws Exception {
        Emulator.start();
        int[] saved = GameState.saveData.clone();
        ChallengeScene g = (ChallengeScene) open(8, 1, 0);
        int x0 = g.cursorX, y0 = g.cursorY;
        Emulator.press(-1); Emulator.press(-3); System.out.println("COIN cursor " + x0 + "," + y0 + " -> " + g.cursorX + "," + g.cursorY);
        Emulator.press(-2); Emulator.press(-4); System.out.println("COIN cursor back " + g.cursorX + "," + g.cursorY);
        int n = 0, maxLvl = 1, launchedSeen = 0;
        while (n < 3000 && g.state == 1001) {
            // nearest flying coin
            LaunchScene best = null; int bd = 1 << 30;
            g.launched.resetToHead();
            while (g.launched.cursor != null) {
                LaunchScene c = (LaunchScene) g.launched.cursor;
                if (c.state == 2) { launchedSeen++; int d = Math.abs(c.x - g.cursorX) + Math.abs(c.y - 10 - g.cursorY); if (d < bd) { bd = d; best = c; } }
                if (g.launched.cursor == g.launched.tail) break; g.launched.moveToNext();
            }
            if (best == null) Emulator.frames(1);
            else if ((best.x - g.cursorX) * (best.x - g.cursorX) + (best.y - 10 - g.cursorY) * (best.y - 10 - g.cursorY) < 625) Emulator.press(-5);
            else if (Math.abs(best.x - g.cursorX) > Math.abs(best.y - 10 - g.cursorY)) Emulator.press(best.x > g.cursorX ? -4 : -3);
            else Emulator.press(best.y - 10 > g.cursorY ? -2 : -1);
            n++; maxLvl = Math.max(maxLvl, g.level);
        }
        System.out.println("COIN strategy frames=" + n + " state=" + g.state + " coins=" + GameCanvas.coins + " score=" + g.score + " lvl=" + maxLvl + " launchedSeen=" + launchedSeen);
        Emulator.until(1002, 100);
        System.arraycopy(saved, 0, GameState.saveData, 0, saved.length);
    }

    @Test public void title() throws Exception {
        Emulator.start();
        int[] saved = GameState.saveData.clone();
        for (int id : new int[] {0, 7}) {
        TitleScene g = (TitleScene) open(id, 1, 0);
        int x0 = g.cursorX, y0 = g.cursorY;
        Emulator.press(-1); Emulator.press(-3); System.out.println("TITLE" + id + " cursor " + x0 + "," + y0 + " -> " + g.cursorX + "," + g.cursorY + " items " + g.itemsLeft + " time " + g.progress);
        int n = 0, maxLvl = 1;
        while (n < 3000 && g.state == 1001) {
            int bi = -1, bd = 1 << 30;
            for (int i = 0; i < g.targetCount; i++) if (g.targetVisible[i]) { int d = Math.abs(g.targetX[i] - g.cursorX) + Math.abs(g.targetY[i] - g.cursorY); if (d < bd) { bd = d; bi = i; } }
            if (bi < 0) { Emulator.frames(1); }
            else if (Math.abs(g.targetX[bi] - g.cursorX) > 5) Emulator.press(g.targetX[bi] > g.cursorX ? -4 : -3);
            else Emulator.press(g.targetY[bi] > g.cursorY ? -2 : -1);
            n++; maxLvl = Math.max(maxLvl, g.level);
        }
        System.out.println("TITLE" + id + " strategy frames=" + n + " state=" + g.state + " coins=" + GameCanvas.coins + " score=" + g.score + " lvl=" + maxLvl);
        Emulator.until(1002, 100);
        }
        System.arraycopy(saved, 0, GameState.saveData, 0, saved.length);
    }

    @Test public void ring() throws Exception {
        Emulator.start();
        int[] saved = GameState.saveData.clone();
        RingPhysics g = (RingPhysics) open(10, 1, 0);
        int h = RingPhysics.ring.points[0].height, d = RingPhysics.ring.points[5].height;
        Emulator.frames(1);
        System.out.println("RING p0 " + h + " -> " + RingPhysics.ring.points[0].height + "; p5 " + d + " -> " + RingPhysics.ring.points[5].height + " spin " + g.spin);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append(RingPhysics.ring.points[i].height).append(',').append(RingPhysics.ring.points[i].depth).append(' ');
        System.out.println("RING pts " + sb);
        int s0 = g.spin; Emulator.press(-5); System.out.println("RING spin " + s0 + " -> " + g.spin);
        int n = 0; while (n < 2000 && g.state == 1001) { if (n % 8 == 0) Emulator.press(53); else Emulator.frames(1); n++; }
        System.out.println("RING pressing every 8: frames=" + n + " state=" + g.state + " coins=" + GameCanvas.coins + " score=" + g.score + " lvl=" + g.level);
        n = 0; while (n < 2000 && g.state == 1001) { Emulator.frames(1); n++; }
        System.out.println("RING idle: frames=" + n + " state=" + g.state);
        Emulator.until(1002, 100);
        System.out.println("RING end " + g.state + " ov " + g.overlay);
        System.arraycopy(saved, 0, GameState.saveData, 0, saved.length);
    }
}
