package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Purchase offers of script op 61 through the billing adapter (GameState.screen, a Map) and the `unnamed` SDK stand-in:
 * unpaid they are refused and play goes on; only the test itself sets a flag to paid.
 */
public class OfferTest {
    /**
     * One 240x320 target shared by every test; only dialog and pop-up drawing goes to it, and
     * nothing reads its pixels.
     */
    private static Graphics screen;

    @BeforeClass
    public static void startGame() {
        Host.world();
        screen = Image.createImage(240, 320).getGraphics();
    }

    @Before
    public void newGame() {
        GameState.player = new Hero();
        GameState.player.init();
    }

    @After
    public void unpaid() {
        // JUnit fixes no test order, so the paid flags set by one test are cleared after each
        // test. Otherwise a later offer test would skip its offer.
        Platform.gameUnlocked = false;
        Platform.chestBreakerUnlocked = false;
    }

    /** The offer's yes / no dialog, drawn until it has opened, then "yes" (preselected). */
    private static void acceptOffer() {
        DialogBox dialog = GameState.hud.dialogBox;
        assertTrue("the offer is asked", dialog.isActive());
        // Twenty frames are taken as enough for the dialog's opening to finish before the key is
        // pressed.
        for (int i = 0; i < 20; i++) {
            dialog.render(screen);
        }
        // 53 is Canvas.KEY_NUM5.
        dialog.handleKey(53);
        assertFalse(dialog.isActive());
    }

    @Test
    public void fullGameOfferIsRefusedAndTheGateStaysClosed() {
        Platform billing = GameState.screen;
        assertTrue(billing instanceof Map);
        ScriptRunner gate = new ScriptRunner("congthanh");
        gate.run();
        // Unpaid, the script stops at the offer instead of running to its end.
        assertFalse("waits for the purchase", gate.isIdle());

        acceptOffer();
        assertTrue("the purchase pop-up opens", billing.isShowing());
        billing.render(screen);
        billing.handleKey(-5); // the pop-up's answer: not paid
        assertFalse(billing.isShowing());

        // Only the pop-up's answer makes the script idle again. A run before that would leave it
        // waiting.
        assertTrue("the answer resumes the script", gate.isIdle());
        gate.run();
        assertTrue(gate.isFinished());
        assertFalse(Platform.gameUnlocked);
        // Refused: the key stat stays 0 and the script takes its closed branch, counted once.
        assertEquals(0, GameState.getStat("mokhoa"));
        assertEquals(1, GameState.getStat("Cổng thành đóng"));
        assertEquals(0, GameState.getStat("Cổng thành mở"));
    }

    @Test
    public void chestBreakerOfferIsRefusedByTheSdkStandIn() {
        Platform billing = GameState.screen;
        ScriptRunner chest = new ScriptRunner("ruong_go"); // the chest with no key in the bag: its offer
        chest.run();
        acceptOffer();
        assertTrue(billing.isShowing());

        // the SDK has no network: its answer to the offer comes back through the game's EventHandler, unpaid
        assertFalse(GameState.screenManager.isEnabled());
        // The handler is called directly with event code 0, standing in for the SDK's callback.
        new TaskRunner(billing, 5).onEvent(new unnamed.Event(0), 0);
        assertFalse(billing.isShowing());

        // A second run after the answer reaches the chest's locked message.
        chest.run();
        assertTrue("the chest says it is locked", GameState.hud.dialogBox.isActive());
        assertFalse(Platform.chestBreakerUnlocked);
        assertFalse(Platform.gameUnlocked);
        assertEquals(0, GameState.getStat("mokhoa"));
        // Item 110 is never added when the offer is refused.
        assertEquals("not looted", 0, GameState.player.getItemCount((short) 110));
    }

    @Test
    public void paidFullGameSkipsTheOfferAndOpensTheGate() {
        Platform.gameUnlocked = true; // set by this test only
        ScriptRunner gate = new ScriptRunner("congthanh");
        // Paid, one run finishes the script with no wait for a dialog or pop-up.
        gate.run();
        assertTrue(gate.isFinished());
        assertFalse("no offer is asked", GameState.hud.dialogBox.isActive());
        assertFalse(GameState.screen.isShowing());
        assertEquals(1, GameState.getStat("mokhoa"));
        assertEquals(1, GameState.getStat("Cổng thành mở"));
        assertEquals(0, GameState.getStat("Cổng thành đóng"));
    }
}
