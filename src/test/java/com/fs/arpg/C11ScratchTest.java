package com.fs.arpg;

import org.junit.Test;

public class C11ScratchTest {
    @Test
    public void chase() {
        Host.device();
        GameCanvas.initGame();
        GameState.hud = new GameScreen();
        GameState.config = new GameMap("2");
        Hero hero = GameState.player = new Hero();
        hero.label = "Văn Thanh Hòe";
        hero.loadRoleFile("role1.dat");
        hero.init();
        hero.moveTo(136, 172);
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
        boar.placeAt(184, 204);
        boar.setPosition(184, 204);
        boar.friendly = true;
        System.out.println("triggers " + boar.template.triggers.length + " enabled " + boar.enabled + " pause " + boar.template.pauseStep);
        for (int i = 0; i < 40; i++) {
            boar.updateLogic();
            boar.update();
            GameCanvas.spawnCount++;
            System.out.println(i + " " + boar.posX + "," + boar.posY + " st " + boar.state + " att " + boar.attacking + " fr " + boar.attackFrame + " dir " + boar.direction + " sp " + boar.speed);
        }
    }
}
