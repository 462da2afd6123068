package com.fs.arpg;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A trial's end (the boss's death script, op 105 mode 2) through the rank computation, read off the results screen's stamp. */
public class TrialRankTest {
    private static final int STAMP_D_TO_S[] = {0x607080, 0x40A060, 0x4080E0, 0xE08020, 0xE02020}; // image 42's frames

    @BeforeClass
    public static void startGame() {
        Host.world();
        GameState.player = new Hero();
        GameState.player.init();
    }

    /** Plays the trial's end on difficulty 3 and draws the animated results until the stamp is down; returns the screen. */
    private static Image finish(int kills, int hits, int hp) throws Exception {
        // The same HUD serves both calls. startTrial zeroes its counters, so the second run does
        // not inherit 4 kills.
        GameScreen hud = GameState.hud;
        hud.trialStage = 3;          // op 105 mode 5
        hud.startTrial((short) 3); // op 105 mode 1: timer, kills and combo from zero
        // Kills and hits are added after startTrial, since it zeroes them.
        hud.killCount += kills; // Actor: a hasEffect monster died
        for (int i = 0; i < hits; i++) {
            hud.onHitLanded();
        }
        // HP is set before the boss's death script, which scales the score by it (hp / 300).
        GameState.player.hp = hp;
        new ScriptRunner("phuban_thang").run();
        Image screen = Image.createImage(240, 320);
        Method draw = GameScreen.class.getDeclaredMethod("drawResults", Graphics.class);
        draw.setAccessible(true);
        // Sixteen frames are taken as enough for the animated results to put the stamp down.
        for (int frame = 0; frame < 16; frame++) {
            draw.invoke(hud, screen.getGraphics());
        }
        return screen;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void fullHpAndManyKillsStampThreeSButLowHpOnlyC() throws Exception {
        // (3 * 800 + 300 s left + 12 hits * 10 + 4 kills * 500) * 300 / 300 = 4820 >= 3500: rank 6, three S stamps
        Image best = finish(4, 12, 300);
        assertEquals(3, GameState.getStat("Phụ bản cao nhất"));
        // The three stamps sit 40 pixels apart on row 244.
        for (int x : new int[] {111, 151, 191}) {
            assertEquals(STAMP_D_TO_S[4], pixel(best, x, 244));
        }
        // (2400 + 300 + 3 * 10 + 500) * 100 / 300 = 1076: rank 1, one C stamp at (162, 243)
        Image low = finish(1, 3, 100);
        assertEquals(STAMP_D_TO_S[1], pixel(low, 163, 244));
        // Both runs use difficulty 3, so a low rank does not clear the best difficulty.
        assertEquals(3, GameState.getStat("Phụ bản cao nhất")); // the best difficulty stays
    }
}
