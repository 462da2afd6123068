package com.fs.arpg;

/** The billing adapter instance GameCanvas.initGame creates as GameState.screen. */
public final class Map extends Platform {
}
