package com.fs.arpg;
import org.junit.Test;
public class TmpDbgTest {
    @Test
    public void dbg() throws Exception {
        Host.game();
        Host.await("menu", new Host.Check() { public boolean holds() { return GameState.hud != null && GameCanvas.screenCount == 1; } });
        for (int i = 0; i < 20 && GameState.hud.mode3 == 0; i++) { GameState.scene.keyPressed(-5); Thread.sleep(150); GameState.scene.keyReleased(-5); Thread.sleep(250);}
        Host.await("map", new Host.Check() { public boolean holds() { return GameState.hud.mode3 == 2 && GameState.player != null && GameState.config.mapId == 1; } });
        Thread.sleep(4000);
        Actor a = GameMap2.getInstance().findMonster("Trưởng làng");
        System.out.println("DBG elder " + a.posX + "," + a.posY + " en=" + a.enabled + " vis2=" + a.visible2 + " locked=" + a.locked + " img=" + a.image + " anim=" + a.animation + " state=" + a.state + " hero " + GameState.player.posX + "," + GameState.player.posY);
        java.lang.reflect.Field f = DepthSortedList.class.getDeclaredField("head"); f.setAccessible(true);
        for (DepthBucket b = (DepthBucket) f.get(GameState.pendingTask); b != null; b = b.next) for (Sprite sp = b.sprites; sp != null; sp = sp.parent) System.out.println("DBG list " + b.key + " " + sp + " " + (sp instanceof SpriteEntity ? ((SpriteEntity) sp).label : ""));
        System.out.println("DBG hp " + a.showingHpBar + " ai " + a.aiState + " summon " + a.summon + " img " + a.image.getWidth() + "x" + a.image.getHeight());
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(240, 320);
        a.draw(im.getGraphics(), 0, 0);
        int[] px = new int[1]; im.getRGB(px, 0, 1, 56, 110, 1, 1); System.out.println("DBG px " + Integer.toHexString(px[0]));
        javax.microedition.lcdui.Image scr = javax.microedition.lcdui.Image.createImage(240, 320);
        GameState.hud.render(scr.getGraphics());
        int[] all = new int[240 * 320]; scr.getRGB(all, 0, 240, 0, 0, 240, 320);
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, 240, 320, all, 0, 240); javax.imageio.ImageIO.write(bi, "png", new java.io.File("/tmp/dbg.png"));
        Rect r = new Rect(); a.queryTo(r); System.out.println("DBG rect " + r.left + "," + r.top + "," + r.right + "," + r.bottom + " seq " + a.sequenceId + " fr " + a.frameNum + " clip " + a.clip.left + "," + a.clip.top+","+a.clip.right+","+a.clip.bottom + " cam " + GameState.hud.cameraX2 + "," + GameState.hud.cameraY);
    }
}
