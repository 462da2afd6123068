package com.fs.arpg;
import org.junit.Test;
public class TmpDbgTest {
    static void press(int key) throws InterruptedException { GameState.scene.keyPressed(key); Thread.sleep(150); GameState.scene.keyReleased(key); Thread.sleep(250); }
    @Test
    public void dbg() throws Exception {
        Host.game();
        Host.await("menu", new Host.Check() { public boolean holds() { return GameState.hud != null && GameCanvas.screenCount == 1; } });
        for (int i = 0; i < 20 && GameState.hud.mode3 == 0; i++) press(-5);
        Host.await("map", new Host.Check() { public boolean holds() { return GameState.hud.mode3 == 2 && GameState.player != null && GameState.config.mapId == 1; } });
        for (int i = 0; i < 20 && GameState.menu != null; i++) press(-5);
        Thread.sleep(500);
        GameState.player.moveTo(15 * 16 + 8, 18 * 16 + 12);
        ScriptRunner s = new ScriptRunner("M1_canh");
        GameState.menu = s;
        GameScreen h = GameState.hud;
        for (int i = 0; i < 60 && !s.isFinished(); i++) {
            Thread.sleep(500);
            System.out.println("DBG op " + s.opcode + " pc " + s.pc + " idle " + s.isIdle() + " upd " + h.updatePending + " cam " + h.cameraX2 + "," + h.cameraY + " tgt " + h.clipLeft + "," + h.clipTop + " step " + h.clipRight + "," + h.clipBottom + " dlg " + h.dialogBox.isActive() + " menuOpen " + h.menuOpen + " elder " + GameMap2.getInstance().findMonster("Trưởng làng").posX + "," + GameMap2.getInstance().findMonster("Trưởng làng").posY);
            if (s.opcode == 79 || s.opcode == 8 || s.opcode == 28 || s.opcode == 30) press(-5);
        }
    }
}
