package com.fs.arpg;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Map 1 (Xóm Khê, 30 x 30, walled round): drawn over a scrolling background, and jumps toward its edge. */
public class GameMapTest {
    private static void set(Object map, String field, Object value) throws Exception {
        Field f = GameMap.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(map, value);
    }

    /** With a background the tiles are drawn 5 px left and 3 px up when the camera is at (5, 3). */
    @Test
    public void aMapWithABackgroundKeepsTheSubTileScroll() throws Exception {
        Host.world();
        GameMap map = new GameMap("1");
        Image background = ImageCache.getInstance().loadImage((short) 4);
        set(map, "hasBackground", Boolean.TRUE);
        set(map, "backgroundImage", background);
        set(map, "bgWidth", Integer.valueOf(background.getWidth()));
        set(map, "bgHeight", Integer.valueOf(background.getHeight()));
        Image screen = Image.createImage(240, 320);
        map.render(screen.getGraphics(), 5, 3);
        Field f = GameMap.class.getDeclaredField("bufferImage");
        f.setAccessible(true);
        int[] drawn = new int[240];
        int[] buffered = new int[240];
        screen.getRGB(drawn, 0, 240, 0, 37, 240, 1); // the leaves over tiles 2-4 of row 2
        ((Image) f.get(null)).getRGB(buffered, 0, 240, 5, 40, 240, 1);
        for (int x = 0; x < 240; x++) {
            assertEquals("x " + x, buffered[x], drawn[x]);
        }
    }

    /** Facing right from tile (28, 10), the border wall of column 29 runs to the map's edge: the jump ends on it. */
    @Test
    public void aJumpTowardTheMapEdgeEndsOnTheEdge() {
        Host.world();
        GameMap map = GameState.map = new GameMap("1");
        Hero hero = GameState.player = new Hero();
        hero.loadRoleFile("role1.dat");
        hero.posX = 28 * 16 + 8;
        hero.posY = 10 * 16 + 8;
        hero.direction = 3;
        assertEquals(29 << 16 | 10, map.findNextStop());
        assertEquals(16, map.stepsToStop());
    }
}
