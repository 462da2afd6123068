package com.fs.arpg;

import org.junit.Test;

/** temporary (items helper): drives the shop, bag and chest and prints the state */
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

    static void state(String what) throws Exception {
        GameScreen h = GameState.hud;
        Hero p = GameState.player;
        System.out.println("DBG " + what + ": money " + p.money + " atk " + p.attack + " hp " + p.hp + "/" + p.maxHp + " inv " + p.getInventorySize()
                + " refreshed " + f("refreshed") + " active " + f("active") + " menuMode " + f("menuMode") + " sellMode " + f("sellMode")
                + " cursor " + f("cursorIndex") + " dlg " + h.dialogBox.isActive() + " pend " + h.dialogBox.pendingAction
                + " dtext " + dt() + " menu " + (GameState.menu == null ? null : GameState.menu.scriptName + "@" + GameState.menu.pc)
                + " inMenu " + h.inMenu + " platform " + GameState.screen.isShowing());
    }

    static String dt() throws Exception {
        java.lang.reflect.Field fl = DialogBox.class.getDeclaredField("text");
        fl.setAccessible(true);
        char[] c = (char[]) fl.get(GameState.hud.dialogBox);
        return c == null ? null : new String(c);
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
        state("start");
        Hero p = GameState.player;
        p.posX = 9 * 16 + 8; p.posY = 4 * 16 + 12; p.direction = 0;
        Thread.sleep(300);
        press(FIRE);
        Thread.sleep(500);
        state("talk");
        for (int i = 0; i < 6 && !(Boolean) f("refreshed"); i++) { press(FIRE); Thread.sleep(300); state("talk" + i); }
        // shop open: fire enters the grid; item 0 = potion 9
        press(FIRE); state("grid");
        press(FIRE); state("qty");
        press(RIGHT); state("qty+");
        press(FIRE); state("bought potions");
        close();
        for (int i = 0; i < 10; i++) press(RIGHT);
        state("at sword?");
        press(FIRE); state("sword qty");
        press(FIRE); state("sword bought");
        close();
        press(LEFT); state("key?");
        press(FIRE); press(FIRE); state("key bought");
        close();
        press(RIGHT); press(RIGHT); state("armour?");
        press(FIRE); state("armour qty");
        press(FIRE); state("no money");
        Thread.sleep(800);
        press(FIRE); state("after yes");
        Thread.sleep(500); state("after yes2");
        for (int i = 0; i < 4 && GameState.screen.isShowing(); i++) { press(RSOFT); state("platform back"); }
        close();
        press(RSOFT); state("grid left");
        press(RIGHT); state("sell page");
        press(FIRE); state("sell grid");
        press(FIRE); state("sell qty");
        press(FIRE); state("sell ask");
        Thread.sleep(800);
        press(FIRE); state("sold");
        close();
        press(RSOFT); press(RSOFT); state("shop closed");
        Thread.sleep(500); state("shop closed2");
        // bag: equip the sword
        press(LSOFT); press(DOWN); press(FIRE); state("bag");
        press(FIRE); press(FIRE); state("popup");
        press(FIRE); state("equipped");
        System.out.println("DBG eq0 " + (p.equipped[0] == null ? null : new String(p.equipped[0].template.name)));
        // potion: tab 1
        p.hp = 200;
        press(RSOFT); press(RIGHT); press(FIRE); state("tab1");
        press(FIRE); state("popup potion");
        press(FIRE); state("used");
        press(RSOFT); press(RSOFT); press(RSOFT); state("menu closed");
        // chest
        p.posX = 3 * 16 + 8; p.posY = 5 * 16 + 12; p.direction = 0;
        Thread.sleep(300);
        p.posY = 80;
        System.out.println("DBG hero at " + p.posX + "," + p.posY);
        press(FIRE); state("chest");
        for (int i = 0; i < 8; i++) { press(FIRE); state("chest" + i); }
        System.out.println("DBG sprites " + GameMap2.getInstance().spriteCount + " key " + p.getItemCount((short) 130) + " gem " + p.getItemCount((short) 110));
    }
}
