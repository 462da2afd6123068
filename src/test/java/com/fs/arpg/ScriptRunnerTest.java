package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Village scripts from /out.idx run through ScriptRunner, the HUD's dialog box and the quest list (/quest.dat). */
public class ScriptRunnerTest {
    private static Graphics screen;

    @BeforeClass
    public static void startGame() {
        Host.world();
        screen = Image.createImage(240, 320).getGraphics();
    }

    /** A new game: the hero of script op 2 (init) and every quest back to not received. */
    @Before
    public void newGame() {
        GameState.player = new Hero();
        GameState.player.init();
        MissionManager.getInstance().resetAll();
    }

    /** Draws the dialog box until it has opened, as the HUD does every frame, then presses the key on it. */
    private static void press(int keyCode) {
        for (int i = 0; i < 20; i++) {
            GameState.hud.dialogBox.render(screen);
        }
        GameState.hud.dialogBox.handleKey(keyCode);
    }

    /** What GameScreen.updateMenuState does each frame for the running script. */
    private static void frame(ScriptRunner script) {
        if (script.isIdle()) {
            script.run();
        }
    }

    @Test
    public void wellEventSetsItsCounterAndBranchesOnIt() {
        ScriptRunner well = new ScriptRunner("gieng");
        int[] blessing = {3, 1, 1, 0}; // IF 1st drink, ELSE-IF up to the 3rd, else nothing
        for (int drink = 1; drink <= 4; drink++) {
            well.reset();
            well.run();
            press(-5); // the well's message
            frame(well);
            assertTrue(well.isFinished());
            assertEquals(drink, GameState.getStat("Uống nước giếng"));
            assertEquals("drink " + drink, blessing[drink - 1], GameState.getStat("Phúc lành giếng"));
        }
    }

    @Test
    public void trialGateAnsweredThoiStepsTheHeroOffItsTile() {
        ScriptRunner gate = new ScriptRunner("phuban_cong"); // the event of tile (2, 12): it runs while he stands there
        GameState.player.label = "Văn Thanh Hòe"; // the hero's name, as the intro's op 2 gives it
        gate.run();
        for (int i = 0; i < 3; i++) {
            press(56);
        }
        press(53); // "Thôi"
        frame(gate);
        assertTrue(gate.isFinished());
        assertEquals(3, GameState.getStat("Chọn phụ bản"));
        assertEquals(3 * 16 + 8, GameState.player.posX);
    }

    @Test
    public void elderWaitsForTheYesNoAnswerAndNoResumesIt() {
        ScriptRunner elder = new ScriptRunner("truonglang");
        elder.run();
        assertTrue(GameState.hud.dialogBox.isActive());
        assertFalse(elder.isFinished());
        frame(elder);
        assertFalse("waits for the answer", elder.isIdle());

        press(56); // down to "Từ chối"
        press(53);
        assertFalse(GameState.hud.dialogBox.isActive());
        assertTrue("the answer resumes it", elder.isIdle());
        frame(elder);
        assertTrue(elder.isFinished());
        assertEquals(1, GameState.getStat("Trả lời trưởng làng"));
        assertEquals(1, GameState.getStat("Từ chối trưởng làng"));
        assertFalse(MissionManager.getInstance().getMission((short) 1).started);
    }

    @Test
    public void wolfQuestStartsCountsTheKillAndPaysItsReward() {
        Hero hero = GameState.player;
        Quest quest = MissionManager.getInstance().getMission((short) 1);
        assertTrue(quest instanceof KillMission);

        ScriptRunner elder = new ScriptRunner("truonglang");
        elder.run();
        press(53); // "Đồng ý"
        frame(elder);
        assertTrue(elder.isFinished());
        assertTrue("op 98 starts the quest", quest.started);
        assertFalse(quest.accepted);
        press(53); // "Diệt sói xám ..." notice

        int money = hero.money;
        int exp = hero.exp;
        ScriptRunner death = new ScriptRunner("soixam_chet"); // the wolf's death script
        death.run();
        assertEquals(1, GameState.getStat("Sói xám"));
        assertTrue("the kill counter fulfils it", quest.accepted);
        assertEquals(quest, GameState.hud.quest);
        assertEquals("paid only as its lines are read", money, hero.money);

        press(53); // quest title
        press(53); // money line
        assertEquals(money + 500, hero.money);
        press(53); // EXP line
        assertEquals(exp + 120, hero.exp);
        assertNull(GameState.hud.quest);
        assertFalse(GameState.hud.dialogBox.isActive());
    }
}
