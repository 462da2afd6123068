package com.fs.arpg;

import org.junit.Test;

/** temporary (items helper): drives enchant, level check, cards and prints the state */
public class ItemsDebugTmp {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    private static void press(int key) throws InterruptedException {
        GameState.scene.keyPressed(key);
        Thread.sleep(120);
        GameState.scene.keyReleased(key);
        Thread.sleep(200);
    }

    static Object f(String name) throws Exception {
        java.lang.reflect.Field fl = GameScreen.class.getDeclaredField(name);
        fl.setAccessible(true);
        return fl.get(GameState.hud);
    }

    static String dt() throws Exception {
        java.lang.reflect.Field fl = DialogBox.class.getDeclaredField("text");
        fl.setAccessible(true);
        char[] c = (char[]) fl.get(GameState.hud.dialogBox);
        return c == null ? null : new String(c);
    }

    static void state(String what) throws Exception {
        GameScreen h = GameState.hud;
        Hero p = GameState.player;
        System.out.println("DBG " + what + ": money " + p.money + " atk " + p.attack + " hp " + p.hp + "/" + p.maxHp
                + " active " + f("active") + " menuMode " + f("menuMode") + " dlg " + h.dialogBox.isActive() + " pend " + h.dialogBox.pendingAction
                + " dtext " + dt() + " menu " + (GameState.menu == null ? null : GameState.menu.scriptName + "@" + GameState.menu.pc)
                + " inMenu " + h.inMenu + " menuOpen " + f("menuOpen") + " refreshed " + f("refreshed") + " forge " + f("forgeMode") + " tut " + f("confirmForge") + " paused2 " + f("paused2") + " platform " + GameState.screen.isShowing());
    }

    static int shots;
    static void shot(String name) throws Exception {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        synchronized (GameState.hud) { GameState.hud.render(g); }
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, rgb, 0, 240);
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/items/dbg/" + (shots++) + "-" + name + ".png"));
    }

    static void close() throws Exception {
        for (int i = 0; i < 6 && GameState.hud.dialogBox.isActive(); i++) { Thread.sleep(300); press(FIRE); }
    }

    @Test
    public void dump() throws Exception {
        Host.game();
        Host.await("menu", new Host.Check() { public boolean holds() { return GameState.hud != null && GameCanvas.screenCount == 1; } });
        for (int i = 0; i < 20 && GameState.hud.mode3 == 0; i++) { press(FIRE); Thread.sleep(250); }
        Host.await("map", new Host.Check() { public boolean holds() { return GameState.hud.mode3 == 2 && GameState.player != null && GameState.config.mapId == 1; } });
        Thread.sleep(1500);
        for (int i = 0; i < 10 && GameState.menu != null; i++) press(FIRE);
        Thread.sleep(500);
        Hero p = GameState.player;
        // cards page
        p.addItem((short) 1);
        press(LSOFT); state("menu"); press(DOWN); state("down1"); press(DOWN); state("down2"); press(FIRE); state("cards"); shot("cards");
        press(DOWN); state("card1"); shot("card1");
        press(FIRE); Thread.sleep(500); state("card1 equipped"); shot("card_eq");
        close();
        press(RSOFT); press(RSOFT);
        System.out.println("DBG end atk " + p.attack + " def " + p.defense + " maxhp " + p.maxHp + " card " + (p.equipped[5] == null ? null : new String(p.equipped[5].template.name)));
    }
}
