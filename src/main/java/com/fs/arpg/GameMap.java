/*
 * Holds one loaded tile map and everything tied to it. That covers two 16-pixel tile layers drawn
 * through a wrapping off-screen buffer, per-tile types for walls, traps, warps and jumps, scripts
 * keyed by tile, placed entities, item drops that fly to the hero, and a small best-first path
 * search. loadMap fills the layers, types and animated objects from the map pack and clears the
 * shared static buffer; render then keeps that buffer in step with the camera and copies it to the
 * 240x320 screen. moveEntity, computeSlide and isPathClear clip each move against type-3 tiles,
 * the only type isWalkable rejects. save writes the name, scripts and entities, and load rebuilds
 * them by reloading the map first.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{
    /**
     * Numeric map id: the named constructor parses it from the map name, and load reads it back
     * from the save stream.
     */
    public int mapId;

    /**
     * Map size in tiles; loadMap reads both as unsigned bytes, so each lies between 0 and 255.
     */
    private int mapHeight = 0;
    private int mapWidth = 0;
    /**
     * mapWidth * mapHeight, the length of every per-tile array (both layers, tileTypes and
     * pathMark).
     */
    private int tileCount = 0;
    /**
     * Base tile sheet, drawn first for every tile.
     */
    private Image tilesImage;
    /**
     * One int per tile: sheet column << 16 | sheet row << 8 | a third byte that drawTile passes on
     * to DrawUtil.drawAligned.
     */
    private int[] tileAttrs;
    /**
     * Second tile sheet, drawn over the base layer; in background mode it is the only tile layer
     * drawn.
     */
    private Image overlayImage;
    /**
     * Same packing as tileAttrs, for the overlay sheet.
     */
    private int[] overlayAttrs;
    /**
     * Tile type per tile. Type 3 is a wall, type 4 marks a spawn point, 5 plus a direction a warp,
     * 10 a trap and 11 plus a direction a jump; type 0 is the default for tiles the map file does
     * not list.
     */
    private byte[] tileTypes;
    /**
     * tileX << 16 | tileY of each type-4 tile, in the order the map file lists them.
     */
    private int[] spawnPoints;
    /**
     * Map size in pixels (tiles * 16), used by computeSlide to clamp its probes.
     */
    int pixelWidth;
    int pixelHeight;
    // key: tileX << 8 | tileY
    public ShortKeyMap tileScripts;
    /**
     * Non-null only between stashScripts and unstashScripts; it then holds the map's real script
     * table while tileScripts holds a temporary one.
     */
    private ShortKeyMap stashedScripts;
    /**
     * Static, so it belongs to whichever map rendered last; false makes the next render rebuild
     * the whole buffer with resetView.
     */
    private static boolean cameraReady = false;
    /**
     * Graphics and image of the off-screen tile buffer; created once and shared by every map until
     * unload drops the image.
     */
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    /**
     * Tiles the buffer holds: 21 rows and 16 columns, one more than the screen needs in each
     * direction.
     */
    private static int viewRows;
    private static int viewCols;
    /**
     * Buffer size in pixels: 16 * 16 = 256 wide and 21 * 16 = 336 high.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Where the buffer wraps: the buffer column (or row) in pixels, always a multiple of 16, that
     * holds the map tile at the left (or top) edge of the buffered area.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Camera offset in pixels from the wrap origin; render keeps the 240x320 view inside the
     * buffer, so each stays between 0 and 16.
     */
    private int subOffsetX;
    private int subOffsetY;
    /**
     * Camera position from the previous render, used to find how far the camera moved.
     */
    private int lastCamX;
    private int lastCamY;

    /**
     * Start index of each column in the column-major tile arrays: tile (x, y) sits at
     * columnOffsets[x] + y, so on a map 20 tiles high tile (2, 5) is at 45.
     */
    private short[] columnOffsets;

    /**
     * Set by expandNode when it reaches the tile marked -101; it ends the search loop and makes
     * later expandNode calls return at once.
     */
    private boolean pathFound;
    /**
     * Index of the open node with the smallest distance to the target; it also starts the parent
     * walk once the search ends.
     */
    private int pathHead;
    // per tile: -101 target, -100 start, 50 + node index once opened
    private byte[] pathMark;
    // per node: x << 16 | y << 8 | parent node
    private int[] pathNodes;
    // per node: next open node << 24 | previous open node << 16
    // | distance to target << 8
    private int[] pathCosts;
    /**
     * Target tile of the current search, used by expandNode for the Manhattan distance.
     */
    private int targetX;
    private int targetY;

    /**
     * Background image size and its horizontal scroll in pixels; bgScroll grows by one per render
     * and wraps at bgWidth.
     */
    private int bgWidth;
    private int bgHeight;
    private int bgScroll;
    /**
     * Nodes recorded in the current search. At most 20 rounds of four neighbours means at most 80,
     * which matches the length of pathNodes and pathCosts.
     */
    private int pathCount;

    /**
     * One pack reader shared by all maps; loadMap opens the map's stream from it by the map name.
     */
    private static ResourcePack mapLoader = new ResourcePack("/map.idx", "/map.pkg");
    /**
     * Read from the map file; when true, render uses the scrolling-background path instead of the
     * wrapping buffer.
     */
    private boolean hasBackground;
    private Image backgroundImage;
    // icon x << 24 | icon y << 16 | rising ticks << 8 | tick counter
    private int[] dropStates;
    // x << 16 | y
    private int[] dropPositions;
    // item id << 16 | drift x << 8 | drift y
    private int[] dropData;
    /**
     * Number of live drops and the slot of the oldest one, in a ring of 50 slots.
     */
    private int dropCount;
    private int dropHead;

    // posX << 16 | posY | sequence << 32
    private long[] entries;
    /**
     * Sprites created by addEntity, parallel to entries; both hold at most 20 and are not grown.
     */
    private Sprite[] entities;
    private int entityCount;
    /**
     * Name used both to open the map in the pack and as the saved key for reloading it.
     */
    private String mapName;

    /**
     * Builds an empty map with drop and entity storage only; no tiles are loaded, so load must run
     * before the map is used.
     */
    public GameMap()
    {
        this.dropStates = new int[50];
        this.dropPositions = new int[50];
        this.dropData = new int[50];
        this.entries = new long[20];
        this.entities = new Sprite[20];
    }

    /**
     * Loads the named map at once; the name must parse as an integer, or parseInt throws before
     * anything is loaded.
     */
    public GameMap(final String mapName)
    {
        this.dropStates = new int[50];
        this.dropPositions = new int[50];
        this.dropData = new int[50];
        this.entries = new long[20];
        this.entities = new Sprite[20];
        this.mapName = mapName;
        mapId = Integer.parseInt(mapName);
        this.loadMap(mapName);
    }

    /**
     * Records the entity for saving as posX << 16 | posY | sequence << 32, then creates, registers
     * and positions a sprite for it. Each call uses the next of the 20 slots.
     */
    public final void addEntity(final short posX, final short posY,
            final byte sequence)
    {
        this.entries[this.entityCount] = (long) posX << 16 | posY
                | (long) (sequence & 0xFF) << 32;
        final Sprite sprite = new Sprite();
        // Every entity sprite is registered under the same id, 107.
        ObjectRegistry.getInstance().register((short) 107, sprite);
        sprite.sequenceId = sequence;
        sprite.posX = posX;
        sprite.posY = posY;
        // Called after the sequence and position are set, so the animation starts from the new
        // sequence.
        sprite.resetAnimation();
        this.entities[this.entityCount++] = sprite;
    }

    /**
     * Draws and then advances each entity, but does nothing at all while a script is running and
     * not finished, so entities neither show nor animate during scripts.
     */
    public final void drawEntities(final Graphics graphics, final int cameraX,
            final int cameraY)
    {
        if (GameState.runningScript != null && !GameState.runningScript.isFinished())
        {
            return;
        }
        for (int i = 0; i < this.entityCount; ++i)
        {
            this.entities[i].draw(graphics, cameraX, cameraY);
            this.entities[i].update();
        }
    }

    /**
     * Reads a count and then that many packed longs, re-adding each through addEntity. It replaces
     * entries but leaves entityCount as it is, so load resets the count before calling it.
     */
    private void readEntities(final DataInputStream inputStream)
            throws IOException
    {
        this.entries = new long[20];
        final short count = inputStream.readShort();
        for (int i = 0; i < count; ++i)
        {
            // The fields come back out of the same bit ranges that addEntity packs them into: x
            // from bits 16 to 31, y from bits 0 to 15 and the sequence from bit 32 up.
            final long entry = inputStream.readLong();
            this.addEntity((short) (entry >> 16 & 0xFFFF),
                    (short) (entry & 0xFFFF), (byte) (entry >> 32 & 0xFFFF));
        }
    }

    // drop items
    public final void addDrop(final short itemId, final int posX,
            final int posY, final int iconX, final int iconY)
    {
        // With all 50 slots taken, the new drop is dropped silently.
        if (this.dropCount >= 50)
        {
            return;
        }
        // Each drop rises for a random number of frames and gets its own horizontal drift.
        // drawDrops adds (ticks << 3) + 4 to driftY, so with a driftY of -20 the icon moves 16 px
        // up, then 8 up, then 0, then falls.
        final int risingTicks = GameState.randomRange(4, 6);
        final byte driftX = (byte) GameState.randomRange(-8, 8);
        final byte driftY = (byte) GameState.randomRange(-20, -20);
        // Writes just past the newest drop: with dropHead 48 and dropCount 3 the new drop goes
        // into slot 1.
        final int index = (this.dropHead + this.dropCount) % 50;
        this.dropStates[index] = 0;
        this.dropPositions[index] = 0;
        this.dropData[index] = 0;
        this.dropStates[index] = iconX << 24 | iconY << 16 | risingTicks << 8;
        this.dropPositions[index] = posX << 16 | posY;
        // Keeps the item id in the top half and the two drift bytes in the low 16 bits; drawDrops
        // reads them back as signed bytes.
        this.dropData[index] = itemId << 16
                | ((driftX & 0xFF) << 8 | driftY & 0xFF) & 0xFFFF;
        ++this.dropCount;
    }

    /**
     * Draws and moves every live drop, then collects ready drops from the head of the ring. Each
     * drop has three phases by its tick counter: drift and fall while ticks < risingTicks, rest
     * for one frame at ticks == risingTicks, then fly towards the hero.
     */
    public final void drawDrops(final Graphics graphics, final int cameraX,
            final int cameraY)
    {
        if (this.dropCount == 0)
        {
            return;
        }
        final Hero hero = GameState.player;
        final GameScreen hud = GameState.hud;
        for (int end = this.dropHead + this.dropCount, i = this.dropHead; i < end; ++i)
        {
            final int slot = i % 50;
            // Unpacks the slot: icon position in the item sheet, the rising length, the frame
            // counter, the draw position and the two signed drift bytes.
            int iconX = this.dropStates[slot] >>> 24;
            int iconY = this.dropStates[slot] >> 16 & 0xFF;
            int risingTicks = this.dropStates[slot] >> 8 & 0xFF;
            int ticks = this.dropStates[slot] & 0xFF;
            int drawX = this.dropPositions[slot] >> 16 & 0xFFFF;
            int drawY = this.dropPositions[slot] & 0xFFFF;
            int driftX = (byte) (this.dropData[slot] >> 8);
            int driftY = (byte) this.dropData[slot];
            // The border image is drawn 8 px lower than the icon and is never moved itself; it
            // simply follows the drop's position.
            graphics.drawImage(Item.borderImage, drawX - cameraX,
                    drawY - cameraY + 8, 0);
            DrawUtil.drawClipped(graphics, Item.image, drawX - cameraX,
                    drawY - cameraY, iconX, iconY, 16, 16);
            if (ticks < risingTicks)
            {
                // rising and drifting after the drop
                int fall = (ticks << 3) + 4;
                int nextX = drawX + driftX;
                int nextY = drawY + (driftY + fall);
                this.dropPositions[slot] = 0;
                this.dropStates[slot] = 0;
                this.dropPositions[slot] = nextX << 16 | nextY;
            }
            else if (ticks > risingTicks)
            {
                // flying towards the hero
                int nextX = drawX + (hero.posX - drawX - 8 >> 1);
                int nextY = drawY + (hero.posY - drawY >> 1);
                this.dropPositions[slot] = 0;
                this.dropPositions[slot] = nextX << 16 | nextY;
                // Close enough to the hero: ticks jumps to risingTicks + 20, and the increment
                // below makes the drop ready for collection this frame.
                if (Math.abs(hero.posX - nextX) < 11
                        && Math.abs(hero.posY - nextY) < 6)
                {
                    ticks = risingTicks + 20;
                }
            }
            // Even a drop that never reaches the hero becomes ready once ticks passes risingTicks
            // + 20. With risingTicks 5 that happens when ticks reaches 26.
            ++ticks;
            this.dropStates[slot] = iconX << 24 | iconY << 16 | risingTicks << 8
                    | ticks & 0xFF;
        }
        // Only the head slot is tested, so drops are collected in the order they were added, and a
        // ready drop waits behind an older one. A cleared slot has state 0, so 0 > 0 + 20 ends the
        // loop when the ring empties.
        int headState = this.dropStates[this.dropHead];
        TextTable texts = TextTable.getInstance();
        while ((headState & 0xFF) > (headState >> 8 & 0xFF) + 20)
        {
            String message;
            int itemId;
            // Item ids above 1000 are money worth id - 1000; id 1050 gives 50, or 100 when
            // Platform.mode3 is set.
            if ((itemId = this.dropData[this.dropHead] >> 16) > 1000)
            {
                int money = itemId - 1000;
                if (Platform.mode3)
                {
                    money <<= 1;
                }
                GameState.player.money += money;
                StringBuffer sb = new StringBuffer();
                texts.appendChars((short) 24, sb);
                texts.appendChars((short) 83, sb);
                sb.append(money);
                message = sb.toString();
            }
            else
            {
                Item item = GameState.getItem((short) itemId);
                StringBuffer sb = new StringBuffer();
                texts.appendChars((short) 24, sb);
                sb.append(item.name);
                // Combat buffs are applied at once through the shared Buff and never enter the
                // inventory; the message then gets a fixed note appended. Any other item goes to
                // the hero, followed by a HUD refresh and a mission check.
                if (Buff.isCombatBuff((short) itemId))
                {
                    Buff.shared.template = item;
                    Buff.shared.use();
                    sb.append(", \u0111\u00e3 t\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng");
                }
                else
                {
                    hero.addItem((short) itemId);
                    GameState.hud.resetObjects();
                    MissionManager.getInstance().tickAll();
                }
                message = sb.toString();
            }
            hud.addMessage(message.toCharArray());
            // Clears the slot so that a later head test on an empty ring stops the loop, then
            // advances the head with wrap-around.
            this.dropStates[this.dropHead] = 0;
            if (++this.dropHead >= 50)
            {
                this.dropHead = 0;
            }
            headState = this.dropStates[this.dropHead];
            --this.dropCount;
        }
    }

    /**
     * Keys the script by tileX << 8 | tileY, so tile (3, 7) uses key 775. While scripts are
     * stashed, placements go into the stashed table, the one unstashScripts will restore.
     */
    public final void placeScript(final ScriptRunner script, final int tileX,
            final int tileY)
    {
        final short key = (short) ((tileX << 8) | tileY);
        if (stashedScripts != null)
        {
            stashedScripts.put(key, script);
            return;
        }
        tileScripts.put(key, script);
    }

    /**
     * Takes pixel coordinates and converts them to the tile key: pixel (56, 120) is tile (3, 7),
     * key 775.
     */
    public final ScriptRunner scriptAt(final int posX, final int posY)
    {
        return (ScriptRunner) tileScripts
                .get((short) ((posX >> 4 << 8) | (posY >> 4)));
    }

    /**
     * Swaps in an empty table and keeps the current one aside. It must be paired with
     * unstashScripts, because calling that without a stash leaves tileScripts null.
     */
    public final void stashScripts()
    {
        stashedScripts = tileScripts;
        tileScripts = new ShortKeyMap(20);
    }

    /**
     * Throws away the temporary table and its contents and restores the stashed one.
     */
    public final void unstashScripts()
    {
        tileScripts.clear();
        tileScripts = stashedScripts;
        stashedScripts = null;
    }

    // the map's animated objects, in the depth lists while it is the current map
    private Sprite[] objects;

    /** Takes the map's animated objects out of the depth lists, before a script loads another map. */
    final void removeObjects()
    {
        // The null check in the loop condition makes this a no-op for a map that never loaded
        // objects. Each sprite is removed from all three layers, since loadMap may have put it in
        // any of them.
        for (int i = 0; this.objects != null && i < this.objects.length; ++i)
        {
            GameState.actorLayer.removeSprite(this.objects[i]);
            GameState.topLayer.removeSprite(this.objects[i]);
            GameState.groundLayer.removeSprite(this.objects[i]);
        }
    }

    /**
     * Reads the map from the pack in this order: a skipped string and byte, width, height, base
     * sheet id and layer, overlay sheet id and layer, animated objects, listed tile types, a
     * skipped byte and the background flag. Any exception stops reading and is swallowed, leaving
     * the map only partly loaded.
     */
    private void loadMap(final String path)
    {
        try
        {
            DataInputStream inputStream;
            (inputStream = mapLoader.openStream(path)).readUTF();
            inputStream.read();
            this.mapWidth = (inputStream.read() & 0xFF);
            this.mapHeight = (inputStream.read() & 0xFF);
            // Column x starts at x * mapHeight; every tile lookup in this class goes through this
            // table.
            this.columnOffsets = new short[this.mapWidth];
            for (int i = 0; i < this.mapWidth; ++i)
            {
                this.columnOffsets[i] = (short) (this.mapHeight * i);
            }
            this.tileCount = this.mapWidth * this.mapHeight;
            this.pixelWidth = this.mapWidth << 4;
            this.pixelHeight = this.mapHeight << 4;
            final short tilesId = inputStream.readShort();
            ImageCache images = ImageCache.getInstance();
            this.tilesImage = images.loadImage(tilesId);
            this.tileAttrs = new int[this.tileCount];
            // The layers are read column by column, matching the column-major index.
            this.readTileLayer(inputStream, this.tileAttrs);
            this.overlayImage = images.loadImage(inputStream.readShort());
            this.overlayAttrs = new int[this.tileCount];
            this.readTileLayer(inputStream, this.overlayAttrs);
            // animated objects
            final short count = inputStream.readShort();
            final ObjectRegistry registry = ObjectRegistry.getInstance();
            this.objects = new Sprite[count];
            for (int j = 0; j < count; ++j)
            {
                final Sprite sprite = new Sprite();
                this.objects[j] = sprite;
                registry.register(inputStream.readShort(), sprite);
                sprite.sequenceId = inputStream.readShort();
                sprite.resetAnimation();
                final int tileX = inputStream.read() & 0xFF;
                final int tileY = inputStream.read() & 0xFF;
                // Objects stand at the horizontal centre and bottom edge of their tile: tile (3,
                // 5) gives position (56, 96).
                sprite.posX = (short) ((tileX << 4) + 8);
                sprite.posY = (short) (tileY + 1 << 4);
                // Layer byte: 0 is the actor layer, 1 the top layer and 2 the ground layer. Any
                // other value leaves the sprite out of every layer, though it is still kept in
                // objects.
                switch (inputStream.readByte())
                {
                case 0:
                    GameState.actorLayer.insertSprite(sprite);
                    break;
                case 1:
                    GameState.topLayer.insertSprite(sprite);
                    break;
                case 2:
                    GameState.groundLayer.insertSprite(sprite);
                    break;
                default:
                    break;
                }
            }
            // tile types
            this.tileTypes = new byte[this.tileCount];
            final short typeCount = inputStream.readShort();
            int pointCount = 0;
            final int[] points = new int[20];
            // Only the listed tiles get a type; all others stay 0 and are walkable. Type-4 tiles
            // are also collected as spawn points, up to the 20 slots of points.
            for (int k = 0; k < typeCount; ++k)
            {
                final int tileX = inputStream.read() & 0xFF;
                final int tileY = inputStream.read() & 0xFF;
                final int tile = this.columnOffsets[tileX] + tileY;
                this.tileTypes[tile] = (byte) inputStream.read();
                if (this.tileTypes[tile] == 4)
                {
                    points[pointCount++] = tileX << 16 | tileY;
                }
            }
            this.spawnPoints = new int[pointCount];
            System.arraycopy(points, 0, this.spawnPoints, 0, pointCount);
            this.tileScripts = new ShortKeyMap(20);
            inputStream.read();
            // Image 4 serves as the background, so any copy of it left from the previous map is
            // released before the flag decides whether to load it again.
            images.release((short) 4);
            hasBackground = inputStream.readBoolean();
            if (hasBackground)
            {
                this.backgroundImage = images.loadImage((short) 4);
                this.bgWidth = this.backgroundImage.getWidth();
                this.bgHeight = this.backgroundImage.getHeight();
            }
            else
            {
                images.releaseImage(this.backgroundImage);
                this.backgroundImage = null;
            }
            try
            {
                inputStream.close();
            }
            catch (final Exception ex)
            {
            }
            // The buffer is static and created only on the first load or after unload; later loads
            // reuse it, clear it to black and set cameraReady false so the next render redraws it
            // fully.
            if (bufferImage == null)
            {
                // one tile more than the 240x320 screen in each direction
                final int margin = 1;
                bufferWidth = ((viewCols = 15 + margin) << 4);
                bufferHeight = ((viewRows = 20 + margin) << 4);
                bufferGraphics = (bufferImage = Image.createImage(bufferWidth,
                        bufferHeight)).getGraphics();
            }
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            cameraReady = false;
            offsetX = 0;
            offsetY = 0;
            // Fresh search state for the new map size: one mark per tile and room for 80 nodes.
            pathMark = new byte[tileCount];
            pathCosts = new int[80];
            pathNodes = new int[80];
        }
        catch (final Exception ex2)
        {
        }
    }

    /**
     * Releases both tile sheets and drops both layer arrays; the map cannot be drawn again until
     * it is reloaded.
     */
    final void releaseImages()
    {
        ImageCache.getInstance().releaseImage(this.tilesImage);
        ImageCache.getInstance().releaseImage(this.overlayImage);
        this.tilesImage = null;
        this.tileAttrs = null;
        this.overlayImage = null;
        this.overlayAttrs = null;
    }

    /**
     * Also drops the shared buffer image, so the next loadMap creates a new one.
     */
    final void unload()
    {
        this.releaseImages();
        bufferImage = null;
    }

    /**
     * True when the player's tile type is 11 plus the player's direction, for example type 12
     * while facing direction 1. Positions off the map return false.
     */
    final boolean onJumpTile()
    {
        // jump tiles are 11 + the direction the player faces
        final int tileX = GameState.player.posX >> 4;
        final int tileY = GameState.player.posY >> 4;
        final int direction = GameState.player.direction;
        if (tileX < 0 || tileY < 0 || tileX >= this.mapWidth
                || tileY >= this.mapHeight)
        {
            return false;
        }
        if (this.tileTypes[this.columnOffsets[tileX] + tileY] >= 11
                && direction + 11 == this.tileTypes[this.columnOffsets[tileX]
                        + tileY])
        {
            return true;
        }
        return false;
    }

    /**
     * Reads three bytes per tile, column by column, packing them as byte0 << 16 | byte1 << 8 |
     * byte2.
     */
    private void readTileLayer(final DataInputStream stream,
            final int[] tileArray) throws IOException
    {
        for (int x = 0; x < this.mapWidth; x++)
        {
            for (int y = 0; y < this.mapHeight; y++)
            {
                tileArray[this.columnOffsets[x] + y] = (stream.read() & 0xFF) << 16
                        | (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
            }
        }
    }

    /**
     * Draws one 16x16 cell from the given sheet at a buffer position. Tiles off the map are
     * skipped, and any exception during drawing is swallowed.
     */
    private void drawTile(final Graphics g, final int tileX, final int tileY,
            final int drawX, final int drawY, final Image tileset,
            final int[] tileArray)
    {
        if (tileX < 0 || tileY < 0 || tileX >= this.mapWidth
                || tileY >= this.mapHeight)
        {
            return;
        }
        try
        {
            final int tileInfo = tileArray[this.columnOffsets[tileX] + tileY];
            final int sheetX = tileInfo >> 16 & 0xFF;
            final int sheetY = tileInfo >> 8 & 0xFF;
            // A sheet coordinate of 255 means no tile: the base layer paints the cell black, while
            // the overlay leaves the base tile visible.
            if (sheetX == 255 || sheetY == 255)
            {
                if (tileArray == this.tileAttrs)
                {
                    g.setColor(0x000000);
                    g.fillRect(drawX, drawY, 16, 16);
                }
                return;
            }
            final int x = sheetX << 4;
            final int y = sheetY << 4;
            DrawUtil.drawAligned(g, tileset, x, y, 16, 16,
                    tileInfo & 0xFF, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            // Resets the clip to the whole buffer, so the next tile drawn into it starts
            // unclipped.
            g.setClip(0, 0, bufferWidth, bufferHeight);
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Base layer first, then the overlay on top of it.
     */
    private void drawLayers(final Graphics g, final int tileX, final int tileY,
            final int drawX, final int drawY)
    {
        this.drawTile(g, tileX, tileY, drawX, drawY, this.tilesImage,
                this.tileAttrs);
        this.drawTile(g, tileX, tileY, drawX, drawY, this.overlayImage,
                this.overlayAttrs);
    }

    /**
     * Redraws the whole buffer from the camera's tile and restarts the wrap at 0, keeping only the
     * pixel remainder in the sub-offsets. Camera (37, 50) starts at tile (2, 3) with subOffsetX 5
     * and subOffsetY 2.
     */
    private void resetView(final int cameraLeft, final int cameraTop)
    {
        final int tileX = cameraLeft >> 4;
        final int tileY = cameraTop >> 4;
        int drawX = 0;
        for (int maxCol = tileX + GameMap.viewCols, col = tileX; col < maxCol; ++col)
        {
            int drawY = 0;
            // Columns and rows past the map's edge are not drawn, so they keep whatever the buffer
            // held before.
            if (col >= this.mapWidth)
            {
                break;
            }
            for (int maxRow = tileY + GameMap.viewRows, row = tileY; row < maxRow; ++row)
            {
                if (row >= this.mapHeight)
                {
                    break;
                }
                this.drawLayers(GameMap.bufferGraphics, col, row, drawX, drawY);
                drawY += 16;
            }
            drawX += 16;
        }
        this.subOffsetX = cameraLeft - (tileX << 4);
        this.subOffsetY = cameraTop - (tileY << 4);
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Draws the map for a camera whose top-left pixel is (posX, posY). It has two paths: a
     * scrolling background with only the overlay tiles, or the wrapping buffer of both layers.
     */
    public final void render(final Graphics graphics, final int posX,
            final int posY)
    {
        if (hasBackground)
        {
            // scrolling background
            final int left = -((posX + this.bgScroll) % this.bgWidth);
            for (int top = 0; top < 320; top += this.bgHeight)
            {
                for (int pageLeft = left; pageLeft < 240; pageLeft += this.bgWidth)
                {
                    GameMap.bufferGraphics.drawImage(this.backgroundImage,
                            pageLeft, top, 0);
                }
            }
            final int tileX = posX >> 4;
            final int tileY = posY >> 4;

            int drawX = 0;
            for (int maxCol = tileX + GameMap.viewCols, col = tileX; col < maxCol; ++col)
            {
                int drawY = 0;
                if (col >= this.mapWidth)
                {
                    break;
                }
                for (int maxRow = tileY + GameMap.viewRows, row = tileY; row < maxRow; ++row)
                {
                    if (row >= this.mapHeight)
                    {
                        break;
                    }
                    // Only the overlay layer is drawn over the background, and it is redrawn in
                    // full every frame.
                    this.drawTile(GameMap.bufferGraphics, col, row, drawX,
                            drawY, this.overlayImage, this.overlayAttrs);
                    drawY += 16;
                }
                drawX += 16;
            }
            // The buffer starts at the camera's tile, so it is drawn shifted up and left by the
            // camera's pixel offset within that tile.
            final int maskOffsetX = posX & 0xF;
            final int maskOffsetY = posY & 0xF;
            DrawUtil.drawClipped(graphics, GameMap.bufferImage, 0, 0,
                    maskOffsetX, maskOffsetY,
                    GameMap.bufferWidth - maskOffsetX,
                    GameMap.bufferHeight - maskOffsetY);
            graphics.drawImage(GameMap.bufferImage, -maskOffsetX, -maskOffsetY, 0);
            if (++this.bgScroll >= this.bgWidth)
            {
                this.bgScroll = 0;
            }
            return;
        }

        // the buffer wraps around; only the newly exposed tile row or
        // column is redrawn when the camera moves by at most one tile
        if (!GameMap.cameraReady)
        {
            this.resetView(posX, posY);
            GameMap.cameraReady = true;
        }
        else
        {
            final int deltaX = Math.abs(posX - this.lastCamX);
            final int deltaY = Math.abs(posY - this.lastCamY);
            if (deltaX != 0 && deltaY != 0)
            {
                this.resetView(posX, posY);
            }
            else if (deltaX > 16 || deltaY > 16)
            {
                this.resetView(posX, posY);
            }
            else if (deltaX != 0 || deltaY != 0)
            {
                // First and last map tile column and row currently on screen; a new column or row
                // comes from one of these.
                final int startCol = posX >> 4;
                final int startRow = posY >> 4;
                final int endCol = posX + 240 >> 4;
                final int endRow = posY + 320 >> 4;
                if (posX > this.lastCamX)
                {
                    final int deltaPixels = posX - this.lastCamX;
                    // The view still fits inside the 256-pixel buffer, so only the sub-offset
                    // moves.
                    if (this.subOffsetX + deltaPixels + 240 <= bufferWidth)
                    {
                        this.subOffsetX += deltaPixels;
                    }
                    else
                    {
                        // The leftmost buffer column, at the old offsetX, receives map column
                        // endCol and becomes the rightmost. With subOffsetX 14 and a 4-pixel step,
                        // 14 + 4 + 240 = 258 is too wide, so a column is drawn, offsetX grows by
                        // 16 and subOffsetX becomes 2.
                        int newOffsetX = this.offsetX + 16;
                        if (newOffsetX >= bufferWidth)
                        {
                            newOffsetX -= bufferWidth;
                        }
                        final int originalOffsetX = this.offsetX;
                        final int subRow = this.subOffsetY >> 4;
                        final int wrapRow = this.offsetY >> 4;

                        // The buffer's rows are wrapped too. Buffer rows from 0 up to wrapRow hold
                        // the later map rows, starting at startRow - subRow + viewRows - wrapRow.
                        // The rows from wrapRow on hold map rows starting at startRow - subRow,
                        // the row at the vertical wrap origin. With wrapRow 0, the first loop
                        // draws nothing.
                        int drawY = 0;
                        for (int count = wrapRow, row = startRow - subRow
                                + GameMap.viewRows - wrapRow; count-- > 0; row++)
                        {
                            this.drawLayers(GameMap.bufferGraphics, endCol, row,
                                    originalOffsetX, drawY);
                            drawY += 16;
                        }
                        for (int count2 = GameMap.viewRows
                                - wrapRow, row = startRow
                                - subRow; count2-- > 0; row++)
                        {
                            this.drawLayers(GameMap.bufferGraphics, endCol, row,
                                    originalOffsetX, drawY);
                            drawY += 16;
                        }
                        this.subOffsetX = this.subOffsetX + deltaPixels - 16;
                        this.offsetX = newOffsetX;
                    }
                }
                else if (posX < this.lastCamX)
                {
                    final int deltaPixels = this.lastCamX - posX;
                    if (this.subOffsetX - deltaPixels >= 0)
                    {
                        this.subOffsetX -= deltaPixels;
                    }
                    else
                    {
                        // Moving left, the wrap origin steps back one column, and map column
                        // startCol is drawn into that freed buffer column.
                        int newOffsetX = this.offsetX - 16;
                        if (newOffsetX < 0)
                        {
                            newOffsetX += bufferWidth;
                        }
                        final int subRow = this.subOffsetY >> 4;
                        final int originalOffsetX = newOffsetX;
                        final int wrapRow = this.offsetY >> 4;

                        int drawY = 0;
                        for (int count = wrapRow, row = startRow - subRow
                                + GameMap.viewRows - wrapRow; count-- > 0; row++)
                        {
                            this.drawLayers(GameMap.bufferGraphics, startCol,
                                    row, originalOffsetX, drawY);
                            drawY += 16;
                        }
                        for (int count2 = GameMap.viewRows
                                - wrapRow, row = startRow
                                - subRow; count2-- > 0; row++)
                        {
                            if (row >= this.mapHeight)
                            {
                                break;
                            }
                            this.drawLayers(GameMap.bufferGraphics, startCol,
                                    row, originalOffsetX, drawY);
                            drawY += 16;
                        }
                        this.subOffsetX = this.subOffsetX - deltaPixels + 16;
                        this.offsetX = newOffsetX;
                    }
                }
                else if (posY < this.lastCamY)
                {
                    final int deltaPixels = this.lastCamY - posY;
                    if (this.subOffsetY - deltaPixels >= 0)
                    {
                        this.subOffsetY -= deltaPixels;
                    }
                    else
                    {
                        // Moving up, the origin steps back one row and map row startRow is drawn
                        // into it, split at wrapCol the same way columns are split at wrapRow.
                        int newOffsetY = this.offsetY - 16;
                        if (newOffsetY < 0)
                        {
                            newOffsetY += bufferHeight;
                        }
                        final int subCol = this.subOffsetX >> 4;
                        final int wrapCol = this.offsetX >> 4;
                        int drawX = 0;
                        for (int count3 = wrapCol, col = startCol - subCol
                                + GameMap.viewCols - wrapCol; count3-- > 0; col++)
                        {
                            this.drawLayers(GameMap.bufferGraphics, col,
                                    startRow, drawX, newOffsetY);
                            drawX += 16;
                        }
                        for (int count4 = GameMap.viewCols
                                - wrapCol, col = startCol
                                - subCol; count4-- > 0; col++)
                        {
                            this.drawLayers(GameMap.bufferGraphics, col,
                                    startRow, drawX, newOffsetY);
                            drawX += 16;
                        }
                        this.subOffsetY = this.subOffsetY - deltaPixels + 16;
                        this.offsetY = newOffsetY;
                    }
                }
                else if (posY > this.lastCamY)
                {
                    final int deltaPixels = posY - this.lastCamY;
                    if (this.subOffsetY + deltaPixels + 320 <= bufferHeight)
                    {
                        this.subOffsetY += deltaPixels;
                    }
                    else
                    {
                        // Moving down, map row endRow replaces the top buffer row at the old
                        // offsetY, and the origin moves down one row.
                        int newOffsetY = this.offsetY + 16;
                        if (newOffsetY >= bufferHeight)
                        {
                            newOffsetY -= bufferHeight;
                        }
                        final int originalOffsetY = this.offsetY;
                        final int subCol = this.subOffsetX >> 4;
                        final int wrapCol = this.offsetX >> 4;

                        int drawX = 0;
                        for (int count = wrapCol, col = startCol - subCol
                                + GameMap.viewCols - wrapCol; count-- > 0; col++)
                        {
                            this.drawLayers(GameMap.bufferGraphics, col, endRow,
                                    drawX, originalOffsetY);
                            drawX += 16;
                        }
                        for (int count2 = GameMap.viewCols
                                - wrapCol, col = startCol
                                - subCol; count2-- > 0; col++)
                        {
                            this.drawLayers(GameMap.bufferGraphics, col, endRow,
                                    drawX, originalOffsetY);
                            drawX += 16;
                        }
                        this.subOffsetY = this.subOffsetY + deltaPixels - 16;
                        this.offsetY = newOffsetY;
                    }
                }
            }
        }
        // copy the wrapped buffer to the screen in up to four parts
        final int camX = this.offsetX + this.subOffsetX;
        final int camY = this.offsetY + this.subOffsetY;
        // maskX and maskY are the width and height available before the buffer's right and bottom
        // edges. With camX 200, maskX is 56: buffer x 200 to 255 fills screen x 0 to 55, and
        // buffer x 0 to 183 fills the remaining 184 columns.
        int maskX = GameMap.bufferWidth - camX;
        if (maskX > 240)
        {
            maskX = 240;
        }
        int maskY = GameMap.bufferHeight - camY;
        if (maskY > 320)
        {
            maskY = 320;
        }
        if (maskX > 0 && maskY > 0)
        {
            DrawUtil.drawClipped(graphics, GameMap.bufferImage, 0, 0,
                    camX, camY, maskX, maskY);
        }
        if (maskX > 0 && 320 - maskY > 0)
        {
            DrawUtil.drawClipped(graphics, GameMap.bufferImage, 0, maskY,
                    camX, 0, maskX, 320 - maskY);
        }
        if (240 - maskX > 0 && maskY > 0)
        {
            DrawUtil.drawClipped(graphics, GameMap.bufferImage, maskX, 0, 0,
                    camY, 240 - maskX, maskY);
        }
        if (240 - maskX > 0 && 320 - maskY > 0)
        {
            DrawUtil.drawClipped(graphics, GameMap.bufferImage, maskX, maskY, 0,
                    0, 240 - maskX, 320 - maskY);
        }
        // Stored last, so the next render measures its move from this frame's camera.
        this.lastCamX = posX;
        this.lastCamY = posY;
    }

    /**
     * Only the player stops in front of scripted tiles, and only while no script is running or the
     * current one has finished.
     */
    private boolean stopsAtScript(final Mover mover, final int posX,
            final int posY)
    {
        return mover == GameState.player && this.scriptAt(posX, posY) != null
                && (GameState.runningScript == null || GameState.runningScript.isFinished());
    }

    /**
     * Moves a mover towards (toX, toY) along one direction, clipped against walls and scripted
     * tiles, then places it on the top or actor layer. A target tile off the map leaves the mover
     * unplaced and unchanged.
     */
    public final void moveEntity(final Mover mover, final int direction,
            final int fromX, final int fromY, int toX, int toY,
            final boolean onTopLayer)
    {
        final int targetCol = toX >> 4;
        final int targetRow = toY >> 4;
        if (targetCol < 0 || targetCol >= this.mapWidth || targetRow < 0
                || targetRow >= this.mapHeight)
        {
            return;
        }
        final Rect rect = new Rect();
        // A mover with a carrier ignores walls and is only clamped into the carrier's bounds,
        // taken relative to the carrier's position.
        if (mover.hasCarrier())
        {
            final Mover ridden = mover.carrier;
            ridden.fillBounds(rect);
            rect.translate(ridden.posX, ridden.posY);
            if (!rect.isEmpty() && !rect.contains(toX, toY))
            {
                // keep the target inside the parent's bounds
                int clampedX = toX < rect.left ? rect.left : toX;
                toX = clampedX > rect.right ? rect.right : clampedX;
                int clampedY = toY > rect.bottom ? rect.bottom : toY;
                toY = clampedY < rect.top ? rect.top : clampedY;
            }
            if (onTopLayer)
            {
                GameState.topLayer.place(mover, toX, toY);
                return;
            }
            GameState.actorLayer.place(mover, toX, toY);
            return;
        }
        // a negative speed moves the entity backwards
        int adjustedDirection = direction;
        // With negative speed the mover travels against its direction, so up and down (0 and 1),
        // and left and right (2 and 3), are swapped for the wall checks.
        if (mover.speed < 0)
        {
            switch (direction)
            {
            case 0:
                adjustedDirection = 1;
                break;
            case 1:
                adjustedDirection = 0;
                break;
            case 2:
                adjustedDirection = 3;
                break;
            case 3:
                adjustedDirection = 2;
                break;
            default:
                break;
            }
        }
        switch (adjustedDirection)
        {
        case 0:
        {
            final int col = fromX >> 4;
            final int row = fromY >> 4;
            final int endRow = toY >> 4;
            // Standing exactly on a column boundary (fromX a multiple of 16), the mover straddles
            // two columns; if either is blocked at the target row it stays put and may slide.
            if (fromX - (col << 4) == 0
                    && (!this.isWalkable(fromX - 1 >> 4, endRow)
                            || !this.isWalkable(col, endRow)))
            {
                mover.nextX = fromX;
                mover.nextY = fromY;
                this.computeSlide(mover);
                break;
            }
            // Walks up from the current row, at most one row more than the move spans, stopping
            // below a wall or on a scripted tile.
            final int steps = Math.abs(row - endRow) + 1;
            int stopRow = row;
            // advance until a wall or a script blocks the way
            for (int i = 0; i < steps && this.isWalkable(col, stopRow - 1)
                    && !this.stopsAtScript(mover, col << 4, stopRow << 4); stopRow--, i++)
            {
            }
            // Keeps the mover 4 px below the top of the last free row. From y 100 (row 6) towards
            // y 90, with row 5 free and row 4 a wall, stopRow becomes 5 and the limit 84 lets y 90
            // through; with row 5 a wall, the limit is 100.
            final int minPosY = (stopRow << 4) + 4;
            int py = toY;
            if (py < minPosY)
            {
                py = minPosY;
            }
            // A walking mover (state 1) that made no progress tries to slide around the corner
            // instead.
            if (py == fromY && mover.state == 1)
            {
                mover.nextX = toX;
                mover.nextY = py;
                this.computeSlide(mover);
                break;
            }
            mover.nextX = toX;
            mover.nextY = py;
            break;
        }
        case 1:
        {
            final int col = fromX >> 4;
            final int row = fromY >> 4;
            final int endRow = toY >> 4;
            if (fromX - (col << 4) == 0
                    && (!this.isWalkable(fromX - 1 >> 4, endRow)
                            || !this.isWalkable(col, endRow)))
            {
                mover.nextX = fromX;
                mover.nextY = fromY;
                this.computeSlide(mover);
                break;
            }
            final int steps = Math.abs(row - endRow) + 1;
            // Moving down, the last free row ends at (stopRow << 4) - 1, so the mover can reach
            // the bottom pixel of that row but not the next.
            int stopRow = row + 1;
            for (int i = 0; i < steps && this.isWalkable(col, stopRow)
                    && !this.stopsAtScript(mover, col << 4, stopRow - 1 << 4); stopRow++, i++)
            {
            }
            final int maxPosY = (stopRow << 4) - 1;
            int py = toY;
            if (py > maxPosY)
            {
                py = maxPosY;
            }
            if (py == fromY && mover.state == 1)
            {
                mover.nextX = toX;
                mover.nextY = py;
                this.computeSlide(mover);
                break;
            }
            mover.nextX = toX;
            mover.nextY = py;
            break;
        }
        case 2:
        {
            final int col = fromX >> 4;
            final int row = fromY >> 4;
            final int endCol = toX >> 4;
            if (fromY - (row << 4) == 0
                    && (!this.isWalkable(endCol, fromY - 1 >> 4)
                            || !this.isWalkable(endCol, row)))
            {
                mover.nextX = fromX;
                mover.nextY = fromY;
                this.computeSlide(mover);
                break;
            }
            final int steps = Math.abs(col - endCol) + 1;
            int stopCol = col;
            for (int i = 0; i < steps && this.isWalkable(stopCol - 1, row)
                    && !this.stopsAtScript(mover, stopCol << 4, row << 4); stopCol--, i++)
            {
            }
            // Horizontal moves keep a 5-pixel margin from the blocking column, on the left here
            // and on the right in the next case.
            final int minPosX = (stopCol << 4) + 5;
            int px = toX;
            if (px < minPosX)
            {
                px = minPosX;
            }
            if (px == fromX && mover.state == 1)
            {
                mover.nextX = px;
                mover.nextY = toY;
                this.computeSlide(mover);
                break;
            }
            mover.nextX = px;
            mover.nextY = toY;
            break;
        }
        case 3:
        {
            final int col = fromX >> 4;
            final int row = fromY >> 4;
            final int endCol = toX >> 4;
            if (fromY - (row << 4) == 0
                    && (!this.isWalkable(endCol, fromY - 1 >> 4)
                            || !this.isWalkable(endCol, row)))
            {
                mover.nextX = fromX;
                mover.nextY = fromY;
                this.computeSlide(mover);
                break;
            }
            final int steps = Math.abs(col - endCol) + 1;
            int stopCol = col + 1;
            for (int i = 0; i < steps && this.isWalkable(stopCol, row)
                    && !this.stopsAtScript(mover, stopCol - 1 << 4, row << 4); stopCol++, i++)
            {
            }
            final int maxPosX = (stopCol << 4) - 5;
            int px = toX;
            if (px > maxPosX)
            {
                px = maxPosX;
            }
            if (px == fromX && mover.state == 1)
            {
                mover.nextX = px;
                mover.nextY = toY;
                this.computeSlide(mover);
                break;
            }
            mover.nextX = px;
            mover.nextY = toY;
            break;
        }
        default:
            break;
        }
        final int nextX = mover.nextX;
        final int nextY = mover.nextY;

        // trap tiles fire at most every 500 ms
        if (this.tileTypes[this.columnOffsets[nextX >> 4] + (nextY >> 4)] == 10
                && (mover.lastTrapTime == 0L
                        || GameCanvas.lastTick - mover.lastTrapTime > 500L))
        {
            mover.lastTrapTime = GameCanvas.lastTick;
            GameState.hud.addEvent(nextX, nextY);
        }

        if (onTopLayer)
        {
            GameState.topLayer.place(mover, nextX, nextY);
            return;
        }
        GameState.actorLayer.place(mover, nextX, nextY);
    }

    // lets a walking entity slide around a blocked corner
    private void computeSlide(final Mover mover)
    {
        int packed;
        if (mover.state != 1)
        {
            packed = 0;
        }
        else if (mover.posX != mover.nextX
                && (mover.direction == 2 || mover.direction == 3))
        {
            packed = 0;
        }
        else if (mover.posY != mover.nextY
                && (mover.direction == 0 || mover.direction == 1))
        {
            packed = 0;
        }
        else
        {
            final int px = mover.posX;
            final int py = mover.posY;
            final int tileX = px >> 4;
            final int tileY = py >> 4;
            if (tileX > 0 && tileY > 0 && tileX < this.mapWidth - 1
                    && tileY < this.mapHeight - 1)
            {
                int minPy = py - mover.speed;
                if (minPy < 0)
                {
                    minPy = 0;
                }
                int maxPy = py + mover.speed;
                if (maxPy > this.pixelHeight)
                {
                    maxPy = this.pixelHeight;
                }
                int minPx = px - mover.speed;
                if (minPx < 0)
                {
                    minPx = 0;
                }
                int maxPx = px + mover.speed;
                if (maxPx > this.pixelWidth)
                {
                    maxPx = this.pixelWidth;
                }
                final boolean upClear = this.isPathClear(mover.posX, mover.posY,
                        px, minPy, 0)
                        && GameMap2.getInstance().isClear(px, minPy);
                final boolean downClear = this.isPathClear(mover.posX,
                        mover.posY, px, maxPy, 1)
                        && GameMap2.getInstance().isClear(px, maxPy);
                final boolean leftClear = this.isPathClear(mover.posX,
                        mover.posY, minPx, py, 2)
                        && GameMap2.getInstance().isClear(minPx, py);
                final boolean rightClear = this.isPathClear(mover.posX,
                        mover.posY, maxPx, py, 3)
                        && GameMap2.getInstance().isClear(maxPx, py);
                int cornerX = 0;
                int cornerY = 0;
                switch (mover.direction)
                {
                case 0:
                {
                    // Facing up, it slides left if the left probe is clear and the tile up-left is
                    // free, or right under the same test on the right; right wins when both pass.
                    final boolean diagonalA = this.isWalkable(tileX - 1, tileY - 1);
                    final boolean diagonalB = this.isWalkable(tileX + 1, tileY - 1);
                    if (leftClear && diagonalA)
                    {
                        cornerX = mover.posX - mover.speed;
                        cornerY = mover.posY;
                    }
                    if (rightClear && diagonalB)
                    {
                        cornerX = mover.posX + mover.speed;
                        cornerY = mover.posY;
                    }
                    break;
                }
                case 1:
                {
                    final boolean diagonalA = this.isWalkable(tileX - 1, tileY + 1);
                    final boolean diagonalB = this.isWalkable(tileX + 1, tileY + 1);
                    if (leftClear && diagonalA)
                    {
                        cornerX = mover.posX - mover.speed;
                        cornerY = mover.posY;
                    }
                    if (rightClear && diagonalB)
                    {
                        cornerX = mover.posX + mover.speed;
                        cornerY = mover.posY;
                    }
                    break;
                }
                case 2:
                {
                    // Facing left or right, it tests down first and up second, so up wins when
                    // both the vertical probe and its diagonal are free.
                    final boolean diagonalA = this.isWalkable(tileX - 1, tileY + 1);
                    final boolean diagonalB = this.isWalkable(tileX - 1, tileY - 1);
                    if (downClear && diagonalA)
                    {
                        cornerY = mover.posY + mover.speed;
                        cornerX = mover.posX;
                    }
                    if (upClear && diagonalB)
                    {
                        cornerY = mover.posY - mover.speed;
                        cornerX = mover.posX;
                    }
                    break;
                }
                case 3:
                {
                    final boolean diagonalA = this.isWalkable(tileX + 1, tileY - 1);
                    final boolean diagonalB = this.isWalkable(tileX + 1, tileY + 1);
                    if (downClear && diagonalB)
                    {
                        cornerY = mover.posY + mover.speed;
                        cornerX = mover.posX;
                    }
                    if (upClear && diagonalA)
                    {
                        cornerY = mover.posY - mover.speed;
                        cornerX = mover.posX;
                    }
                    break;
                }
                default:
                    break;
                }
                // Packs the slide target into 16 bits each; 0 means no side was free and the mover
                // stays where moveEntity left it.
                packed = cornerX << 16 | cornerY;
            }
            else
            {
                packed = 0;
            }
        }
        if (packed == 0)
        {
            // no sliding
            return;
        }
        mover.nextX = packed >> 16;
        mover.nextY = packed & 0xFFFF;
    }

    /**
     * Checks every tile from the start tile to the end tile along one axis, inclusive, for
     * direction 0 to 3; any other direction counts as clear. Only the start's column (for vertical
     * moves) or row (for horizontal moves) is checked.
     */
    private boolean isPathClear(final int ax, final int ay, final int bx,
            final int by, final int dir)
    {
        final int startX = ax >> 4;
        final int startY = ay >> 4;
        final int endX = bx >> 4;
        final int endY = by >> 4;

        switch (dir)
        {
        case 0:
            for (int row = endY; row <= startY; row++)
            {
                if (!this.isWalkable(startX, row))
                {
                    return false;
                }
            }
            break;
        case 1:
            for (int row = startY; row <= endY; row++)
            {
                if (!this.isWalkable(startX, row))
                {
                    return false;
                }
            }
            break;
        case 2:
            for (int col = endX; col <= startX; col++)
            {
                if (!this.isWalkable(col, startY))
                {
                    return false;
                }
            }
            break;
        case 3:
            for (int col = startX; col <= endX; col++)
            {
                if (!this.isWalkable(col, startY))
                {
                    return false;
                }
            }
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * True when the player's tile type is 5 plus the player's direction, for example 8 while
     * facing direction 3. Positions off the map return false.
     */
    public final boolean onWarpTile()
    {
        // warp tiles are 5 + the direction the player faces
        final int tileX = GameState.player.posX >> 4;
        final int tileY = GameState.player.posY >> 4;
        final int direction = GameState.player.direction;
        if (tileX < 0 || tileY < 0 || tileX >= this.mapWidth
                || tileY >= this.mapHeight)
        {
            return false;
        }
        if (this.tileTypes[this.columnOffsets[tileX] + tileY] >= 5
                && direction + 5 == this.tileTypes[this.columnOffsets[tileX]
                        + tileY])
        {
            return true;
        }
        return false;
    }

    /**
     * Steps from the player's tile in the facing direction across consecutive wall tiles, then one
     * tile past the first non-wall tile. It returns x << 16 | y. Facing right from (4, 7) with
     * walls at x 5 and 6 gives x 8.
     */
    public final int findNextStop()
    {
        int x = GameState.player.posX >> 4;
        int y = GameState.player.posY >> 4;
        final int direction = GameState.player.direction;
        do
        {
            if (direction == 0)
            {
                --y;
            }
            if (direction == 1)
            {
                ++y;
            }
            if (direction == 2)
            {
                --x;
            }
            if (direction == 3)
            {
                ++x;
            }
            if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight)
            {
                // Leaving the map returns the nearest tile on the map's edge instead.
                return Math.min(Math.max(x, 0), this.mapWidth - 1) << 16 | Math.min(Math.max(y, 0), this.mapHeight - 1);
            }
        }
        while (this.tileTypes[this.columnOffsets[x] + y] == 3);
        switch (direction)
        {
        case 0:
            --y;
            break;
        case 1:
            ++y;
            break;
        case 2:
            --x;
            break;
        case 3:
            ++x;
            break;
        default:
            break;
        }
        return x << 16 | y;
    }

    /**
     * Counts the same walk in pixels. From (4, 7) facing right with walls at x 5 and 6, tiles 5, 6
     * and 7 count 3; tile 8 adds one if walkable, giving 64. Leaving the map returns the steps so
     * far times 16.
     */
    public final int stepsToStop()
    {
        int x = GameState.player.posX >> 4;
        int y = GameState.player.posY >> 4;
        final int direction = GameState.player.direction;
        int steps = 0;
        do
        {
            if (direction == 0)
            {
                --y;
            }
            if (direction == 1)
            {
                ++y;
            }
            if (direction == 2)
            {
                --x;
            }
            if (direction == 3)
            {
                ++x;
            }
            if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight)
            {
                return steps << 4;
            }
            ++steps;
        }
        while (this.tileTypes[this.columnOffsets[x] + y] == 3);
        switch (direction)
        {
        case 0:
            --y;
            break;
        case 1:
            ++y;
            break;
        case 2:
            --x;
            break;
        case 3:
            ++x;
            break;
        default:
            break;
        }
        if (this.isWalkable(x, y))
        {
            ++steps;
        }
        return steps << 4;
    }

    /**
     * Off-map tiles are not walkable; on the map, every type except 3 is.
     */
    public final boolean isWalkable(final int col, final int row)
    {
        if (col < 0 || row < 0 || col >= this.mapWidth
                || row >= this.mapHeight)
        {
            return false;
        }
        if (this.tileTypes[this.columnOffsets[col] + row] != 3)
        {
            return true;
        }
        return false;
    }

    /**
     * Writes the name, the id, each active script as its tile key and script name, the stashed
     * scripts (a count of 0 when there is no stash) and each entity's packed long; load reads them
     * back in the same order.
     */
    public final void save(final DataOutputStream outputStream)
            throws IOException
    {
        outputStream.writeUTF(mapName);
        outputStream.writeShort(mapId);
        final int scriptCount = tileScripts.size();
        outputStream.writeShort(scriptCount);
        for (int i = 0; i < scriptCount; ++i)
        {
            outputStream.writeShort(tileScripts.keyAt(i));
            outputStream.writeUTF(
                    ((ScriptRunner) tileScripts.valueAt(i)).scriptName);
        }
        if (stashedScripts == null)
        {
            outputStream.writeShort(0);
        }
        else
        {
            final int stashedCount = stashedScripts.size();
            outputStream.writeShort(stashedCount);
            for (int i = 0; i < stashedCount; ++i)
            {
                outputStream.writeShort(stashedScripts.keyAt(i));
                outputStream.writeUTF(
                        ((ScriptRunner) stashedScripts.valueAt(i)).scriptName);
            }
        }
        // entities
        outputStream.writeShort(this.entityCount);
        for (int j = 0; j < this.entityCount; ++j)
        {
            outputStream.writeLong(this.entries[j]);
        }
    }

    /**
     * Reads what save wrote and rebuilds the map, starting with a full reload, so all layers and
     * objects come from the pack again. loadMap replaces tileScripts, and it is cleared again
     * before the saved scripts go in.
     */
    public final void load(final DataInputStream inputStream)
            throws IOException
    {
        this.entries = new long[20];
        this.entities = new Sprite[20];
        this.entityCount = 0;
        this.mapName = inputStream.readUTF();
        this.mapId = inputStream.readShort();
        this.loadMap(this.mapName);
        this.tileScripts.clear();
        this.stashedScripts = null;
        // Tiles that saved the same script name share one new ScriptRunner. The table is cleared
        // before the stash is read, so active and stashed scripts never share an instance.
        final Hashtable scriptsByName = new Hashtable();
        final short scriptCount = inputStream.readShort();
        for (int i = 0; i < scriptCount; ++i)
        {
            final short tileKey = inputStream.readShort();
            final String scriptName = inputStream.readUTF();
            ScriptRunner script = (ScriptRunner) scriptsByName
                    .get(scriptName);
            if (script == null)
            {
                scriptsByName.put(scriptName,
                        script = new ScriptRunner(scriptName));
            }
            this.tileScripts.put(tileKey, script);
        }
        scriptsByName.clear();
        final short stashedCount = inputStream.readShort();
        // A saved count of 0 leaves stashedScripts null, so an empty stash comes back as no stash.
        if (stashedCount != 0)
        {
            this.stashedScripts = new ShortKeyMap();
            for (int j = 0; j < stashedCount; ++j)
            {
                final short tileKey = inputStream.readShort();
                final String scriptName = inputStream.readUTF();
                ScriptRunner script = (ScriptRunner) scriptsByName
                        .get(scriptName);
                if (script == null)
                {
                    scriptsByName.put(scriptName,
                            script = new ScriptRunner(scriptName));
                }
                this.stashedScripts.put(tileKey, script);
            }
        }
        this.readEntities(inputStream);
    }

    /**
     * Returns the first step from one tile towards another: 0 up, 1 down, 2 left, 3 right (the
     * numbering moveEntity uses) or 10 for no step. The nearest flag picks a straight greedy step;
     * otherwise a best-first search of at most 20 rounds runs.
     */
    public final int findPathDirection(final Actor actor, final int fromX,
            final int fromY, final int toX, final int toY, boolean nearest)
    {
        if (fromX == toX && toY == fromY)
        {
            return 10;
        }
        if (nearest)
        {
            // step straight towards the target, preferring the current direction
            int horizontal = 10;
            if (fromX != toX)
            {
                if (fromX < toX)
                {
                    horizontal = 3;
                }
                else
                {
                    horizontal = 2;
                }
            }
            int vertical = 10;
            if (fromY != toY)
            {
                if (fromY < toY)
                {
                    vertical = 1;
                }
                else
                {
                    vertical = 0;
                }
            }
            // A current direction that still reduces the distance is kept. Otherwise the vertical
            // step is taken when no horizontal one is needed, and the horizontal step in all other
            // cases. From (5, 5) to (8, 2) facing down, the result is 3.
            if (actor.direction != horizontal && actor.direction != vertical)
            {
                if (horizontal == 10)
                {
                    if (vertical == 10)
                    {
                        return 10;
                    }
                    return vertical;
                }
                if (vertical != 10 && horizontal == actor.direction)
                {
                    return vertical;
                }
                return horizontal;
            }
            return actor.direction;
        }
        targetX = toX;
        targetY = toY;

        // Marks the target -101 for expandNode to detect and the start -100, so the start is never
        // opened as a node.
        this.setPathMark(toX, toY, -101);
        this.setPathMark(fromX, fromY, -100);
        this.pathFound = false;

        int nodeX = fromX;
        int nodeY = fromY;
        // The first round expands the start itself with parent -1; each later round pops the
        // open-list head, the node nearest the target by Manhattan distance, and expands its four
        // neighbours.
        for (int graphSize = 0; graphSize < 20 && !this.pathFound; graphSize++)
        {
            int parent;
            if (graphSize == 0)
            {
                parent = -1;
            }
            else
            {
                // take the open node closest to the target
                parent = this.pathHead;
                final byte next = this.nextOpen(this.pathHead);
                nodeX = this.nodeX(this.pathHead);
                nodeY = this.nodeY(this.pathHead);
                this.setPrevOpen(this.pathHead, -1);
                this.setNextOpen(this.pathHead, -1);
                if (next >= 0)
                {
                    this.setPrevOpen(next, -1);
                    this.pathHead = next;
                }
                else
                {
                    this.pathHead = 0;
                }
            }
            this.expandNode(nodeX, nodeY - 1, parent);
            this.expandNode(nodeX, nodeY + 1, parent);
            this.expandNode(nodeX - 1, nodeY, parent);
            this.expandNode(nodeX + 1, nodeY, parent);
        }

        // follow the parents back to the first step
        int node = this.pathHead;
        byte x = 0;
        byte y = 0;
        for (; node != -1; node = (byte) this.pathNodes[node])
        {
            x = this.nodeX(node);
            y = this.nodeY(node);
        }
        // Clears every mark this search set, over all 80 node slots, so the next search starts
        // with all tiles at 0.
        this.setPathMark(fromX, fromY, 0);
        this.setPathMark(toX, toY, 0);
        for (int i = 0; i < this.pathCosts.length; i++)
        {
            this.setPathMark(this.nodeX(i), this.nodeY(i), 0);
        }
        this.pathHead = 0;
        this.pathCount = 0;
        // A first step at tile (0, 0) is treated as no result.
        if (x == 0 && y == 0)
        {
            return 10;
        }
        if (fromX > x)
        {
            return 2;
        }
        if (fromX < x)
        {
            return 3;
        }
        if (fromY > y)
        {
            return 0;
        }
        if (fromY < y)
        {
            return 1;
        }
        return 10;
    }

    /**
     * Opens one neighbour tile unless it is off the map, a wall or already marked. It records the
     * tile at index pathCount with its parent and Manhattan distance to the target, and links it
     * into the open list sorted by that distance. Reaching the target sets pathFound but still
     * records it as a node.
     */
    private boolean expandNode(int x, int y, int parent)
    {
        if (this.pathFound)
        {
            return true;
        }
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
        {
            return false;
        }
        if (tileTypes[this.columnOffsets[x] + y] == 3)
        {
            return false;
        }
        if (this.getPathMark(x, y) == -101)
        {
            pathFound = true;
        }
        // skip tiles already opened
        if (getPathMark(x, y) != 0 && getPathMark(x, y) != -101)
        {
            return false;
        }

        final int distance = Math.abs(x - this.targetX)
                + Math.abs(y - this.targetY);

        this.setPathMark(x, y, pathCount + 50);
        this.pathNodes[pathCount] = ((x & 0xFF) << 16) | ((y & 0xFF) << 8)
                | (parent & 0xFF);
        // Both list links start at 0xFF, read back as -1 (no neighbour), with the distance in bits
        // 8 to 15.
        this.pathCosts[pathCount] = 0xFFFF0000 | ((distance & 0xFF) << 8);

        final int node = pathCount;

        // insert into the open list, sorted by distance to the target
        if (this.pathHead != 0 || node != this.pathHead)
        {
            int current = this.pathHead;
            byte cost;
            if ((cost = this.nodeCost(current)) < distance)
            {
                boolean reachedEnd = false;
                // Walks past nodes whose distance is no larger than the new one, so equal
                // distances keep their arrival order. Running off the end appends the node after
                // the last one.
                while (cost <= distance)
                {
                    final byte next;
                    if ((next = this.nextOpen(current)) < 0)
                    {
                        reachedEnd = true;
                        break;
                    }
                    cost = this.nodeCost(next);
                    current = next;
                }
                int previous = 0;
                if (!reachedEnd && this.prevOpen(current) != -1
                        && this.nextOpen(this.prevOpen(current)) != -1)
                {
                    previous = this.prevOpen(current);
                }
                if (reachedEnd)
                {
                    previous = current;
                }
                this.setNextOpen(previous, node);
                this.setPrevOpen(node, previous);
                if (!reachedEnd)
                {
                    this.setPrevOpen(current, node);
                    this.setNextOpen(node, current);
                }
                if (!reachedEnd && current == this.pathHead)
                {
                    this.pathHead = node;
                }
            }
            else
            {
                // new head
                this.setNextOpen(node, current);
                this.setPrevOpen(current, node);
                this.pathHead = node;
            }
        }

        pathCount++;
        return false;
    }

    /**
     * Search mark of a tile: 0 for untouched, -101 for the target, -100 for the start, or 50 plus
     * the node index stored as a byte.
     */
    private byte getPathMark(int x, int y)
    {
        final int tileIndex = this.columnOffsets[x] + y;
        return this.pathMark[tileIndex];
    }

    private void setPathMark(int x, int y, int value)
    {
        final int tileIndex = this.columnOffsets[x] + y;
        this.pathMark[tileIndex] = (byte) value;
    }

    /**
     * The node's tile coordinates, from bits 16 to 23 and 8 to 15 of pathNodes, read as signed
     * bytes.
     */
    private byte nodeX(int node)
    {
        return (byte) (this.pathNodes[node] >> 16);
    }

    private byte nodeY(int node)
    {
        return (byte) (this.pathNodes[node] >> 8);
    }

    // sets the next open node (bits 24-31)
    private void setNextOpen(int node, int value)
    {
        // Clears bits 24 to 31, then stores the low byte of the value, so -1 is stored as 0xFF.
        this.pathCosts[node] &= 0x00FFFFFF;
        this.pathCosts[node] |= (value & 0xFF) << 24;
    }

    // next open node
    private byte nextOpen(int node)
    {
        return (byte) (this.pathCosts[node] >> 24);
    }

    // previous open node
    private byte prevOpen(int node)
    {
        return (byte) (this.pathCosts[node] >> 16);
    }

    // sets the previous open node (bits 16-23)
    private void setPrevOpen(int node, int prevNode)
    {
        // Same as setNextOpen, but for bits 16 to 23.
        this.pathCosts[node] &= ~0x00FF0000;
        this.pathCosts[node] |= (prevNode & 0xFF) << 16;
    }

    /**
     * Manhattan distance from the node to the target, as recorded by expandNode.
     */
    private byte nodeCost(int node)
    {
        return (byte) (this.pathCosts[node] >> 8);
    }
}
