package com.fs.arpg;

import org.microemu.app.Headless;

/** Starts MicroEmulator headless (large 240x320 device) once per test run. */
final class Host {
    private static boolean started;

    private Host() {
    }

    static synchronized void device() {
        if (!started) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml"});
            started = true;
        }
    }
}
