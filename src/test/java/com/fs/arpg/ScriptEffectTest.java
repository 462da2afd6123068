/*
 * Draws a play-once script effect many more times than it has frames, through GameScreen's
 * drawScriptEffects reached by reflection, and checks that it stops on its last frame.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A script's map effect (op 51) as the HUD draws it every frame. */
public class ScriptEffectTest {
    @Test
    public void anEffectToPlayOnceStopsOnItsLastFrame() throws Exception {
        Host.battleOnMapTwo(200);
        Sprite burst = new Sprite(); // op 51: animation 38, sequence 0 (4 frames), played once
        ObjectRegistry.getInstance().register((short) 38, burst);
        burst.restart();
        GameState.hud.setEffect(burst, "burst", false, false, true);
        Method draw = GameScreen.class.getDeclaredMethod("drawScriptEffects", Graphics.class);
        // Turns off access checks so the test can call drawScriptEffects directly.
        draw.setAccessible(true);
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 40; i++) {
            draw.invoke(GameState.hud, g);
        }
        // Forty draws are far more than four frames need, so the effect must have stopped on index
        // 3, its last frame.
        assertEquals(3, burst.frameNum);
    }
}
