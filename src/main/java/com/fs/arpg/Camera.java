package com.fs.arpg;

public final class Camera {

    long keyTimestamp;
    int pressed;

    private long lastPressTime;

    // Maps a key code to its bit index, or -1 for unknown keys.
    public static int keyToIndex(int keyCode) {
        switch (keyCode) {
        case -5:
            return 0x0E;
        case -2:
            return 0x0D;
        case -4:
            return 0x0C;
        case -1:
            return 0x0B;
        case 42:
            return 0x0F;
        case 35:
            return 0x10;
        case -3:
            return 0x0A;
        case -6:
            return 0x11;
        case -7:
            return 0x12;
        case 48:
            return 0x00;
        case 49:
            return 0x01;
        case 50:
            return 0x02;
        case 51:
            return 0x03;
        case 52:
            return 0x04;
        case 53:
            return 0x05;
        case 54:
            return 0x06;
        case 55:
            return 0x07;
        case 56:
            return 0x08;
        case 57:
            return 0x09;
        default:
            return -1;
        }
    }

    // Clears the pressed keys and sets the bit of the given key.
    public final void pressKey(int keyCode) {
        int keyIdx = keyToIndex(keyCode);
        if (keyIdx < 0) {
            return;
        }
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
