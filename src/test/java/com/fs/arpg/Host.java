package com.fs.arpg;

import org.microemu.app.Headless;

/** Starts MicroEmulator headless on the large 240x320 device, as the README's start command does. */
final class Host {
    private static boolean started;

    private Host() {
    }

    /** The device alone, for tests that draw without the game. */
    static synchronized void device() {
        start(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml"});
    }

    /** GameMidlet by class name with the JAD's properties; returns once the MIDlet has started. */
    static synchronized void game() {
        start(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", "arpg.jad", "com.fs.arpg.GameMidlet"});
    }

    private static void start(String[] args) {
        if (!started) {
            Headless.main(args);
            started = true;
        }
    }

    /** The device and the game's own start-up (GameCanvas.initGame) with a HUD, no screen pushed. */
    static void world() {
        device();
        GameCanvas.initGame();
        GameState.hud = new GameScreen();
    }

    /** The game started and its main menu up (loading done, a fresh HUD). */
    static void mainMenu() throws InterruptedException {
        game();
        await("the main menu", new Check() {
            public boolean holds() {
                return GameState.hud != null && GameCanvas.screenCount == 1 && GameState.hud.screenState == 0;
            }
        });
    }

    /** A new game from the main menu, on the first map with its intro message read. */
    static void newGame() throws InterruptedException {
        mainMenu();
        for (int i = 0; i < 20 && GameState.hud.screenState == 0; i++) {
            press(-5); // "New game" (and the overwrite question of an earlier save)
        }
        await("the first map", new Check() {
            public boolean holds() {
                return GameState.hud.screenState == 2 && GameState.player != null && GameState.map.mapId == 1;
            }
        });
        for (int i = 0; i < 20 && GameState.runningScript != null; i++) {
            press(-5); // the intro message
        }
        Thread.sleep(500);
    }

    /**
     * Map 2 as its entering script sets it up (ops 11, 2, 3, 5, 87): the hero at (48, 160) with the battle clock
     * running, and a hostile level-1 boar of role11.dat at (boarX, 160), which is returned.
     */
    static Actor battleOnMapTwo(int boarX) {
        world();
        GameState.map = new GameMap("2");
        Hero hero = GameState.player = new Hero();
        hero.label = "Văn Thanh Hòe";
        hero.loadRoleFile("role1.dat");
        hero.init();
        hero.moveTo(48, 160);
        GameState.hud.lastSaveTime = 1;
        GameMap2 world = GameMap2.getInstance();
        Actor boar = new Actor();
        boar.setTemplate(world.getTemplate((short) 11));
        boar.label = "Lợn rừng";
        boar.level = 1;
        boar.state = 2;
        boar.restartAnimation();
        boar.loadStats();
        world.addMonster(boar);
        boar.placeAt(boarX, 160);
        boar.setHomePosition(boarX, 160);
        boar.enemy = true;
        return boar;
    }

    /** One battle frame as GameScreen runs it (updateWorld, then the hits), with the key bit held (-1: none). */
    static void battleFrame(int key) {
        GameState.hud.keyState.pressed = key < 0 ? 0 : 1 << key;
        GameState.player.updateLogic();
        GameState.actorLayer.update();
        GameMap2 world = GameMap2.getInstance();
        world.prepare();
        for (int i = 0; i < world.actorsByLabel.size(); i++) {
            world.actors[i].updateLogic();
        }
        GameState.groundLayer.update();
        world.update();
        GameState.topLayer.update();
        world.updateHits();
        GameCanvas.frameTicks++;
        GameCanvas.playTicks++;
    }

    /** A key held over a frame or two and let go, as a player presses it, then a short pause. */
    static void press(int key) throws InterruptedException {
        GameState.canvas.keyPressed(key);
        Thread.sleep(150);
        GameState.canvas.keyReleased(key);
        Thread.sleep(250);
    }

    /** Waits until the condition holds, failing after ten seconds. */
    static void await(String what, Check check) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (check.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    interface Check {
        boolean holds();
    }
}
