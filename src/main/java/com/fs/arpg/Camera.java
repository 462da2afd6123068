/*
 * Turns device key codes into bit indices and keeps the pressed key as a bitmask in pressed, which
 * isPressed tests by bit index rather than by key code.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Canvas;

public final class Camera {

    long keyTimestamp;
    int pressed;

    private long lastPressTime;

    // Maps a key code to its bit index, or -1 for unknown keys.
    public static int keyToIndex(int keyCode) {
        // Digit keys map to their own digit (KEY_NUM7 gives 7); the negative codes, star and pound
        // map to 10 through 18, so every index fits in the int mask.
        switch (keyCode) {
        case -5:
            return 0x0E;
        case -2:
            return 0x0D;
        case -4:
            return 0x0C;
        case -1:
            return 0x0B;
        case Canvas.KEY_STAR:
            return 0x0F;
        case Canvas.KEY_POUND:
            return 0x10;
        case -3:
            return 0x0A;
        case -6:
            return 0x11;
        case -7:
            return 0x12;
        case Canvas.KEY_NUM0:
            return 0x00;
        case Canvas.KEY_NUM1:
            return 0x01;
        case Canvas.KEY_NUM2:
            return 0x02;
        case Canvas.KEY_NUM3:
            return 0x03;
        case Canvas.KEY_NUM4:
            return 0x04;
        case Canvas.KEY_NUM5:
            return 0x05;
        case Canvas.KEY_NUM6:
            return 0x06;
        case Canvas.KEY_NUM7:
            return 0x07;
        case Canvas.KEY_NUM8:
            return 0x08;
        case Canvas.KEY_NUM9:
            return 0x09;
        default:
            return -1;
        }
    }

    // Clears the pressed keys and sets the bit of the given key.
    public final void pressKey(int keyCode) {
        int keyIdx = keyToIndex(keyCode);
        // An unknown key returns here and leaves any earlier pressed bit untouched.
        if (keyIdx < 0) {
            return;
        }
        // Clearing first leaves exactly one bit after a known key: pressKey(-5) ends with pressed
        // equal to 1 << 14, which is 0x4000.
        pressed = 0;
        if ((pressed & (1 << keyIdx)) != 0) {
            return;
        }
        pressed |= (1 << keyIdx);
        System.currentTimeMillis();
    }

    public final boolean isPressed(int bit) {
        if ((pressed & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    public final void clearKeys() {
        pressed = 0;
    }
}
