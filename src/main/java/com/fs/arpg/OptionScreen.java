package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/** Follows the logo splash: hands over to the main menu and its loading screen. */
public final class OptionScreen extends BaseScreen {
    public OptionScreen() {
        visible = true;
    }

    public final void render(Graphics g) {
        DrawUtil.fillScreen(g, 0);
    }

    public final void update() {
        // Pops itself first so the menu takes its place; loading starts only after the menu is
        // pushed.
        GameCanvas.popScreen();
        MenuScreen menu = new MenuScreen();
        GameCanvas.pushScreen(menu);
        menu.startLoading();
    }
}
