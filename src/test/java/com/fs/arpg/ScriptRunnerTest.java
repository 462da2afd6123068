package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Village scripts from /out.idx (and single ops built here) run through ScriptRunner, the HUD's dialog box and the quest list (/quest.dat). */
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
        // Each test gets a fresh hero and quest state, since scripts write to both.
        GameState.player = new Hero();
        GameState.player.init();
        MissionManager.getInstance().resetAll();
    }

    /** Draws the dialog box until it has opened, as the HUD does every frame, then presses the key on it. */
    private static void press(int keyCode) {
        // The dialog needs its opening frames drawn before a key takes effect in these tests.
        for (int i = 0; i < 20; i++) {
            GameState.hud.dialogBox.render(screen);
        }
        GameState.hud.dialogBox.handleKey(keyCode);
    }

    /** What GameScreen.updateMenuState does each frame for the running script. */
    private static void frame(ScriptRunner script) {
        // A script that waits for an answer is not idle, so frames leave it alone until the answer
        // resumes it.
        if (script.isIdle()) {
            script.run();
        }
    }

    /** A script of the one op whose arguments are written, as data/Generate.java packs one: op count, op length, opcode. */
    private static ScriptRunner script(int opcode, ByteArrayOutputStream args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Op count, then op length = 1 opcode byte + argument bytes. For example, 5 argument bytes
        // give a length of 6.
        out.writeShort(1);
        out.writeShort(1 + args.size());
        out.writeByte(opcode);
        args.writeTo(out);
        ScriptRunner script = new ScriptRunner();
        ByteReader reader = new ByteReader(bytes.toByteArray());
        // Private fields set by name: renaming reader or codeLength breaks these tests at run
        // time.
        Field field = ScriptRunner.class.getDeclaredField("reader");
        field.setAccessible(true);
        field.set(script, reader);
        field = ScriptRunner.class.getDeclaredField("codeLength");
        field.setAccessible(true);
        // Reads the op count, leaving the reader at the op length where a run expects it.
        field.setInt(script, reader.readShort());
        return script;
    }

    /** Map 2 with its hero (role1.dat) and a boar, in place of the role-less hero of newGame. */
    private static Actor mapTwo() {
        // Cleared so that the map's own hero takes the place of newGame's.
        GameState.player = null;
        return Host.battleOnMapTwo(120);
    }

    @Test
    public void opEightySevenGivesTheMonsterItsScript() throws Exception {
        Actor boar = mapTwo();
        ByteArrayOutputStream args = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(args);
        out.writeUTF("Lợn rừng");
        out.writeBoolean(true);
        out.writeShort(1);
        // The test reads slot 1 back with this script name.
        out.writeUTF("soixam_chet");
        script(87, args).run();
        assertEquals("soixam_chet", boar.getSlot(1).scriptName);
    }

    @Test
    public void heroHiddenAfterAnAnimationEndsItWithoutACrash() throws Exception {
        mapTwo();
        Hero hero = GameState.player;
        ByteArrayOutputStream args = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(args);
        out.writeBoolean(false);
        out.writeShort(1);
        out.writeUTF(hero.label); // no monster or sprite has the hero's name: op 20 falls back to him
        out.writeShort(hero.frameSet.id);
        out.writeShort(0);
        out.writeBoolean(true); // before and after: hidden when it ends
        out.writeBoolean(true);
        script(20, args).run();
        assertTrue(hero.hidden);
        // Capped at 100 updates. The listener becomes null once the animation has ended.
        for (int i = 0; i < 100 && hero.listener != null; i++) {
            hero.update();
        }
        assertNull("the animation ended", hero.listener);
    }

    @Test
    public void wellEventSetsItsCounterAndBranchesOnIt() {
        ScriptRunner well = new ScriptRunner("gieng");
        int[] blessing = {3, 1, 1, 0}; // IF 1st drink, ELSE-IF up to the 3rd, else nothing
        for (int drink = 1; drink <= 4; drink++) {
            // Reset rewinds the script to its first op. The drink stat is kept across runs, which
            // the counts of 1 to 4 show.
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
            // 56 is Canvas.KEY_NUM8. Three steps down from the first choice reach the fourth,
            // stored as index 3.
            press(56);
        }
        press(53); // "Thôi"
        frame(gate);
        assertTrue(gate.isFinished());
        assertEquals(3, GameState.getStat("Chọn phụ bản"));
        // 3 * 16 + 8 = 56, the centre of tile column 3, one column past the gate's tile at column
        // 2.
        assertEquals(3 * 16 + 8, GameState.player.posX);
    }

    @Test
    public void elderWaitsForTheYesNoAnswerAndNoResumesIt() {
        ScriptRunner elder = new ScriptRunner("truonglang");
        elder.run();
        assertTrue(GameState.hud.dialogBox.isActive());
        assertFalse(elder.isFinished());
        frame(elder);
        // A frame does not move a script on while it waits for the answer.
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
        assertFalse(quest.fulfilled);
        // The notice must be closed before the death script opens its own dialog.
        press(53); // "Diệt sói xám ..." notice

        int money = hero.money;
        int exp = hero.exp;
        ScriptRunner death = new ScriptRunner("soixam_chet"); // the wolf's death script
        death.run();
        assertEquals(1, GameState.getStat("Sói xám"));
        assertTrue("the kill counter fulfils it", quest.fulfilled);
        assertEquals(quest, GameState.hud.quest);
        // The reward is paid line by line: 500 money on the money line and 120 EXP on the EXP
        // line.
        assertEquals("paid only as its lines are read", money, hero.money);

        press(53); // quest title
        press(53); // money line
        assertEquals(money + 500, hero.money);
        press(53); // EXP line
        assertEquals(exp + 120, hero.exp);
        // The quest leaves the HUD once its last reward line is read.
        assertNull(GameState.hud.quest);
        assertFalse(GameState.hud.dialogBox.isActive());
    }
}
