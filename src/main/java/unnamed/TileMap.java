/*
 * Renders an isometric tile map and answers cell queries for movement, path search and screen
 * picking. Each local cell holds four bytes in tileData, and small accessors decode their bit
 * fields. getLevel and isWalkable instead read the nine blocks held by TileWindow, in absolute
 * cell coordinates. The constructor loads the tile-record table and part images and must run
 * before paint, since it also allocates tileData and window. Each paint positions the view on the
 * controlled object and lets ScrollBuffer (given this object as renderer) paint its buffer;
 * drawRegion, entities and object labels are then drawn over it. findPath runs a bounded A* search
 * over the block data, and pickTile maps a screen point back to a cell by triangle tests.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.Game;

public final class TileMap
{
    /**
     * The constructor sets both to TileWindow.tileSize; mapCols is the row length in the multiply
     * form of the cell index, (gridX * mapCols + gridY) * dataStride.
     */
    public static int mapCols = 0;
    public static int mapRows = 0;
    /**
     * Diamond size in pixels; every isometric conversion divides by these, and setData resets them
     * to 40 and 20.
     */
    public static int tileWidth = 40;
    public static int tileHeight = 20;
    /**
     * Pixels a cell is lifted per height level, so a cell of height 3 draws 15 pixels higher.
     */
    public static int heightStep = 5;
    /**
     * Four bytes per cell. Bytes 0 and 1 form a big-endian word: bit 15 visibility, bit 14
     * passable, bits 12-13 animation frame, bits 10-11 type, bits 0-9 tile index. Byte 2 is the
     * detail tile index; byte 3 holds the flag in bits 6-7, decor in bit 5 and height in bits 0-4.
     */
    private static byte[] tileData;
    public static int dataStride = 4;
    /**
     * findPath packs a cell into one int key as x * worldWidth + y, so y must stay below this
     * value for the key to decode back into the same cell.
     */
    public static int worldWidth = 1600;
    private static Image[] tileImages;
    /**
     * The painters place cells using originX, while toGridX, toGridY, toScreenX and pickTile use
     * worldOriginX.
     */
    public static int originX = 0;
    public static int worldOriginX = 0;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static String mapVersion = "1";
    public static String statusText = "";
    public static int checksum = 7668;
    /**
     * Parallel to objectNames: entry i holds the gridX at [i][0] and the gridY at [i][1] where
     * paint draws objectNames[i] as a label.
     */
    public static short[][] objectPositions;
    public static String[] objectNames;
    public static byte zoneIndex;
    /**
     * Record data after the resource header: a table of tileLimit big-endian int offsets, followed
     * by records addressed as offset + dataOffset.
     */
    private static byte[] resourceBytes;
    /**
     * Maps a 2-bit transform code 0..3 to a Sprite transform; drawTileGroup indexes it with the
     * XORed code.
     */
    private int[] transforms;
    public static TileWindow window;
    /**
     * When set, the next paint resets ScrollBuffer and clears the flag; the static block starts it
     * true, so the first paint always resets.
     */
    public static boolean needsRebuild;
    /**
     * Lift of the controlled object's own cell, subtracted from viewY so the view rises with the
     * ground under the player.
     */
    private static int heightOffset;
    private static int frameCounter;
    /**
     * Number of tile records; painters clamp larger tile indexes to tileLimit - 1 so readOffset
     * stays inside the table.
     */
    private static short tileLimit;
    /**
     * Byte length of the offset table (4 bytes per record), where record data begins.
     */
    private static int dataOffset;
    /**
     * Scratch for pickTile: packedCorners holds one cell per probe, and cornerCosts holds two
     * triangle costs per probe.
     */
    private static int[] packedCorners;
    private static int[] cornerCosts;
    
    public TileMap() {
        this.transforms = new int[] { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };
        try {
            // The header is a short record count and a short image count; every remaining byte is
            // record data. A failed read is swallowed, which leaves tileLimit at 0.
            final InputStream is = this.getClass().getResourceAsStream("/refe.refx");
            final DataInputStream dis = new DataInputStream(is);
            TileMap.tileLimit = dis.readShort();
            // Each offset entry takes 4 bytes, so 100 records put the record data 400 bytes in.
            TileMap.dataOffset = TileMap.tileLimit << 2;
            TileMap.tileImages = new Image[dis.readShort()];
            TileMap.resourceBytes = new byte[dis.available()];
            dis.readFully(TileMap.resourceBytes);
            dis.close();
            is.close();
        }
        catch (Exception ex) {}
        // loadImages fills the array sized by the header read above.
        this.loadImages();
        TileMap.window = new TileWindow();
        ScrollBuffer.setRenderer(this);
        // The local buffer is a square of tileSize cells per side at 4 bytes each; a tileSize of
        // 32 gives 4096 bytes.
        final int res = TileWindow.tileSize * TileWindow.tileSize;
        TileMap.tileData = new byte[res * TileMap.dataStride];
        final int size = TileWindow.tileSize;
        TileMap.mapRows = size;
        TileMap.mapCols = size;
        // Shifts the grid so that cell (0, mapRows) lands at x 0: tileWidth * (0 - mapRows) / 2 +
        // originX is 0.
        TileMap.originX = TileMap.tileWidth * TileMap.mapRows >> 1;
        TileMap.viewWidth = Screen.screenWidth;
        TileMap.viewHeight = Screen.screenHeight;
    }
    
    public final void paint(final Graphics g, final int centerX, final int centerY) {
        // On screens wider or taller than 320 pixels, the scroll buffer is reset on every frame,
        // not only after needsRebuild.
        if (TileMap.needsRebuild || Screen.screenWidth > 320 || Screen.screenHeight > 320) {
            ScrollBuffer.reset();
            TileMap.needsRebuild = false;
        }
        // A player cell of height 4 gives 20 pixels; viewY is lowered by that amount, so the
        // raised player stays centred.
        TileMap.heightOffset = TileMap.heightStep * getHeight(Game.canvas.controlled.gridX, Game.canvas.controlled.gridY);
        // The view follows the controlled object only in state 4; in other states the previous
        // viewX and viewY stay.
        if (Game.state == 4) {
            TileMap.window.follow(Game.canvas.controlled.x, Game.canvas.controlled.y);
            TileMap.viewX = centerX - (TileMap.viewWidth >> 1);
            TileMap.viewY = centerY - (TileMap.viewHeight >> 1) - TileMap.heightOffset;
            ScrollBuffer.scrollTo(TileMap.viewX, TileMap.viewY);
        }
        g.setColor(0);
        g.fillRect(0, 0, TileMap.viewWidth, TileMap.viewHeight);
        // Extends the lower edge by 32 height steps (160 pixels at step 5), so raised cells lying
        // below the view but drawn up into it are included.
        final int bottomY = TileMap.viewY + (TileMap.heightStep << 5);
        // These invert the projection at the view corners. gridX grows towards the lower right and
        // gridY towards the lower left, so minGridX comes from the top-left corner, maxGridX from
        // the bottom-right, minGridY from the top-right and maxGridY from the bottom-left.
        int minGridX = (TileMap.viewY + (TileMap.viewX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        final int maxGridX = (bottomY + TileMap.viewHeight + (TileMap.viewX + TileMap.viewWidth - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        int minGridY = (TileMap.viewY - (TileMap.viewX + TileMap.viewWidth - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        final int maxGridY = (bottomY + TileMap.viewHeight - (TileMap.viewX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        // The buffer is painted first so drawRegion's cells and the entities land on top of it.
        ScrollBuffer.paint(g);
        this.drawRegion(g, minGridX, minGridY, maxGridX, maxGridY);
        TileMap.frameCounter++;
        // Entities use a 32-pixel margin below the view rather than the 160-pixel margin used for
        // tiles.
        final int entityMaxX = (TileMap.viewY + 32 + TileMap.viewHeight + (TileMap.viewX + TileMap.viewWidth - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        final int entityMaxY = (TileMap.viewY + 32 + TileMap.viewHeight - (TileMap.viewX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        for (int i = minGridX; i <= maxGridX; ++i) {
            for (int j = minGridY; j <= maxGridY; ++j) {
                // Only cells within half of TileWindow.tileSize of the player are held in tileData,
                // so cells outside that window are skipped.
                if (i >= Game.canvas.controlled.gridX - (TileWindow.tileSize >> 1) + 1) {
                    if (j >= Game.canvas.controlled.gridY - (TileWindow.tileSize >> 1) + 1) {
                        // Once j passes the window's upper edge, the rest of this column is
                        // outside it too, so the inner loop ends.
                        if (j > Game.canvas.controlled.gridY + (TileWindow.tileSize >> 1) - 1) {
                            break;
                        }
                        if (i > Game.canvas.controlled.gridX + (TileWindow.tileSize >> 1) - 1) {
                            break;
                        }
                        if (i < entityMaxX && j < entityMaxY && hasDecor(i, j)) {
                            // Every entity is scanned for each decor cell, so the cost grows with
                            // decor cells times entity count.
                            for (int count = EntityManager.getEntityCount(), k = 0; k < count; ++k) {
                                final GameObject entity;
                                if ((entity = EntityManager.getEntity(k)).isActive() && i == entity.gridX && j == entity.gridY) {
                                    entity.draw(g);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Labels are drawn only for objects whose cell lies in the grid range: 20 pixels right of
        // the cell's screen point and 50 above it, raised by the cell's height.
        if (TileMap.objectPositions != null) {
            for (int length = TileMap.objectPositions.length, index = 0; index < length; ++index) {
                if (TileMap.objectPositions[index][0] >= minGridX) {
                    if (TileMap.objectPositions[index][0] <= maxGridX) {
                        if (TileMap.objectPositions[index][1] >= minGridY) {
                            if (TileMap.objectPositions[index][1] <= maxGridY) {
                                main.Loader.drawText(g, TileMap.objectNames[index], (TileMap.tileWidth * (TileMap.objectPositions[index][0] - TileMap.objectPositions[index][1]) >> 1) + TileMap.originX - TileMap.viewX + 20, toScreenY(TileMap.objectPositions[index][0], TileMap.objectPositions[index][1]) - TileMap.viewY - 50 - getHeight(TileMap.objectPositions[index][0], TileMap.objectPositions[index][1]) * TileMap.heightStep, 0, 40667, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws the cells under a world rectangle starting at (worldX, worldY) into g at (x, y),
     * clipped to width by height. It draws only cells whose visibility bit is set, which are the
     * cells drawRegion skips.
     */
    public final void paintArea(final Graphics g, final int x, final int y, final int worldX, final int worldY, final int width, final int height) {
        // Backing off five cells along gridX moves the start 100 pixels left and 50 up (with 40 by
        // 20 tiles), so rows begin outside the rectangle.
        int startGridX = (worldY + (worldX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight - 5;
        int startGridY = (worldY - (worldX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        g.setColor(0);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
        // baseX and baseY give the start cell's world position; rowX and rowY translate it into
        // g's coordinates relative to worldX and worldY.
        final int baseX = (TileMap.tileWidth * (startGridX - startGridY) >> 1) + TileMap.originX - (TileMap.tileWidth >> 1);
        final int baseY = TileMap.tileHeight * (startGridX + startGridY) >> 1;
        final int rowX = x - (worldX - baseX) + (TileMap.tileWidth >> 1);
        int rowY = y - (worldY - baseY) + TileMap.tileHeight;
        // The twelve extra rows and columns cover the backed-off start and raised cells that reach
        // into the rectangle.
        for (int j = 0; j < height / TileMap.tileHeight + 12; ++j) {
            for (int k = 0; k < width / TileMap.tileWidth + 12; ++k) {
                // Each row pairs two staggered cells. The l = 1 cell is one step back in gridY,
                // half a tile right and up, and is drawn first so the l = 0 cell in front overlaps
                // it.
                for (int l = 1; l >= 0; --l) {
                    final int gridX = startGridX + k;
                    // Raising gridX and lowering gridY together keeps screen y fixed and moves x
                    // by one full tile width per k.
                    final int gridY = startGridY - k - l;
                    if (gridX >= 0) {
                        if (gridY >= 0) {
                            // Accepts only gridX from controlled.gridX - tileSize/2 + 1 up to
                            // controlled.gridX + tileSize/2 - 2, and the same range for gridY; for
                            // tileSize 32 that is -15 through +14.
                            if (gridX >= Game.canvas.controlled.gridX - (TileWindow.tileSize >> 1) + 1) {
                                if (gridY >= Game.canvas.controlled.gridY - (TileWindow.tileSize >> 1) + 1) {
                                    if (gridX < Game.canvas.controlled.gridX + (TileWindow.tileSize >> 1) - 1) {
                                        if (gridY < Game.canvas.controlled.gridY + (TileWindow.tileSize >> 1) - 1) {
                                            int tileIndex;
                                            if ((tileIndex = getTileIndex(gridX, gridY)) >= TileMap.tileLimit) {
                                                tileIndex = TileMap.tileLimit - 1;
                                            }
                                            int tileDetail;
                                            if ((tileDetail = getTileDetail(gridX, gridY)) >= TileMap.tileLimit) {
                                                tileDetail = TileMap.tileLimit - 1;
                                            }
                                            final int drawX = rowX + k * TileMap.tileWidth + l * (TileMap.tileWidth >> 1);
                                            final int drawY = rowY - l * (TileMap.tileHeight >> 1) - getHeight(gridX, gridY) * TileMap.heightStep;
                                            // Cells are kept within a two-tile margin around the
                                            // rectangle; the clip trims whatever spills over.
                                            if (drawX > x - 2 * TileMap.tileWidth) {
                                                if (drawX < x + width + 2 * TileMap.tileWidth) {
                                                    if (drawY > y - 2 * TileMap.tileHeight) {
                                                        if (drawY < y + height + 2 * TileMap.tileHeight && isVisible(gridX, gridY)) {
                                                            // The detail tile goes beneath the main tile and
                                                            // uses the byte-3 flag as its transform. Here both
                                                            // use frame 0, so animated tiles show their first
                                                            // frame.
                                                            if (tileDetail != 0) {
                                                                drawTileGroup(g, tileDetail, drawX, drawY, 0, getTileFlag(gridX, gridY));
                                                            }
                                                            drawTileGroup(g, tileIndex, drawX, drawY, 0, getTileType(gridX, gridY));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The next row advances both grid coordinates, which moves the start one tileHeight
            // straight down.
            rowY += TileMap.tileHeight;
            ++startGridX;
            ++startGridY;
        }
        // Restores the full-view clip for later drawing.
        g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
    }
    
    /**
     * Converts the screen point to a cell using worldOriginX. A step is allowed with noClip, when
     * staying on the same cell, or when the target is passable and at most two levels higher. From
     * height 3, a target of height 5 passes and 6 fails; any drop passes.
     */
    public static final boolean canPass(final int screenX, final int screenY, final int fromX, final int fromY) {
        final short gridX = toGridX(screenX, screenY);
        final short gridY = toGridY(screenX, screenY);
        return Game.canvas.controlled.noClip || (gridX == fromX && gridY == fromY) || (getHeight(gridX, gridY) - getHeight(fromX, fromY) <= 2 && isPassable(gridX, gridY));
    }
    
    /**
     * Reads height from the 3x3 blocks of 32x32 cells around mapState. Outside them it returns 31,
     * the largest height, so findPath's climb test fails there.
     */
    private static final int getLevel(final int x, final int y) {
        // Blocks start one block before mapState, so a mapState.x of 2 gives a blockX of 32.
        final int blockX = PacketHandler.mapState.x - 1 << 5;
        final int blockY = PacketHandler.mapState.y - 1 << 5;
        int block;
        // Blocks are numbered 3 * column + row: offsets of 40 in x and 70 in y give 3 * 1 + 2 = 5.
        if ((block = 3 * (x - blockX >> 5) + (y - blockY >> 5)) > 8 || block < 0) {
            return 31;
        }
        // Cell offset inside the block at 4 bytes per cell; the +3 selects the height byte.
        final int index = (((x - blockX) % TileWindow.tileSize << 5) + (y - blockY) % TileWindow.tileSize << 2) + 3;
        final byte[] array;
        if (index >= (array = TileWindow.tileData[block]).length || index < 0) {
            return 31;
        }
        return array[index] & 0x1F;
    }
    
    /**
     * Tests bit 6 of byte 0 (bit 14 of the word, the passable bit) using the same block layout as
     * getLevel; it returns false outside the nine blocks.
     */
    public static final boolean isWalkable(final int x, final int y) {
        final int blockX = PacketHandler.mapState.x - 1 << 5;
        final int blockY = PacketHandler.mapState.y - 1 << 5;
        final int block = 3 * (x - blockX >> 5) + (y - blockY >> 5);
        final int cellX = (x - blockX) % TileWindow.tileSize;
        final int cellY = (y - blockY) % TileWindow.tileSize;
        if (block > 8 || block < 0) {
            return false;
        }
        final byte[] array;
        final int index;
        return (index = (cellX << 5) + cellY << 2) < (array = TileWindow.tileData[block]).length && index >= 0 && (array[index] & 0x40) >> 6 != 0;
    }
    
    /**
     * Inverts the projection. The point worldOriginX + 40, y 60 gives gridX (60 + 20) / 20 = 4 and
     * gridY (60 - 20) / 20 = 2. Division truncates toward zero, so slightly negative sums map to 0
     * rather than -1.
     */
    public static final short toGridX(final int x, final int y) {
        return (short)((y + (x - TileMap.worldOriginX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight);
    }
    
    public static final short toGridY(final int x, final int y) {
        return (short)((y - (x - TileMap.worldOriginX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight);
    }
    
    /**
     * Bits 10-11 of the word give the main tile's transform code 0..3, and 0 when out of range.
     */
    private static int getTileType(final int gridX, final int gridY) {
        final int index;
        if ((index = ((gridX << 5) + gridY << 2) + TileWindow.offsetX) < TileMap.tileData.length && index >= 0) {
            final byte b = TileMap.tileData[index];
            final byte b2 = TileMap.tileData[(gridX * TileMap.mapCols + gridY) * TileMap.dataStride + 1 + TileWindow.offsetX];
            return (((short)((b & 0xFF) << 8) | (b2 & 0xFF)) & 0xC00) >> 10;
        }
        return 0;
    }
    
    /**
     * Bits 6-7 of byte 3 give the detail tile's transform code, and 0 when out of range.
     */
    private static int getTileFlag(final int gridX, final int gridY) {
        final int index;
        if ((index = ((gridX << 5) + gridY << 2) + TileWindow.offsetX + 3) < TileMap.tileData.length && index >= 0) {
            return (TileMap.tileData[index] & 0xC0) >> 6;
        }
        return 0;
    }
    
    /**
     * Returns the detail tile index 0..255, where 0 means no detail; out-of-range cells also give
     * 0.
     */
    private static int getTileDetail(final int gridX, final int gridY) {
        final int index;
        if ((index = ((gridX << 5) + gridY << 2) + TileWindow.offsetX + 2) < TileMap.tileData.length && index >= 0) {
            return TileMap.tileData[index] & 0xFF;
        }
        return 0;
    }
    
    /**
     * noClip always passes; otherwise the result is bit 14 of the word, and out-of-range cells are
     * blocked.
     */
    public static final boolean isPassable(final int gridX, final int gridY) {
        if (Game.canvas.controlled.noClip) {
            return true;
        }
        final int cell;
        if ((cell = (gridX << 5) + gridY << 2) + TileWindow.offsetX < TileMap.tileData.length && cell + TileWindow.offsetX >= 0) {
            final byte b = TileMap.tileData[cell + TileWindow.offsetX + 0];
            final byte b2 = TileMap.tileData[cell + TileWindow.offsetX + 1];
            return (((short)((b & 0xFF) << 8) | (b2 & 0xFF)) & 0x4000) >> 14 != 0;
        }
        return false;
    }
    
    /**
     * Same test as isPassable but without TileWindow.offsetX added to the cell index.
     */
    public static final boolean isPassableRaw(final int gridX, final int gridY) {
        if (Game.canvas.controlled.noClip) {
            return true;
        }
        final int cell;
        if ((cell = (gridX << 5) + gridY << 2) < TileMap.tileData.length && cell >= 0) {
            final byte b = TileMap.tileData[cell + 0];
            final byte b2 = TileMap.tileData[cell + 1];
            return (((short)((b & 0xFF) << 8) | (b2 & 0xFF)) & 0x4000) >> 14 != 0;
        }
        return false;
    }
    
    /**
     * Returns height 0..31 from the low five bits of byte 3, and 0 for cells outside the buffer.
     */
    public static final byte getHeight(final int gridX, final int gridY) {
        final int index;
        if ((index = ((gridX << 5) + gridY << 2) + TileWindow.offsetX + 3) < TileMap.tileData.length && index >= 0) {
            return (byte)(TileMap.tileData[index] & 0x1F);
        }
        return 0;
    }
    
    /**
     * Returns the main tile index from the low ten bits of the word (0..1023), and 0 when out of
     * range.
     */
    private static int getTileIndex(final int gridX, final int gridY) {
        final int index;
        if ((index = ((gridX << 5) + gridY << 2) + TileWindow.offsetX) < TileMap.tileData.length && index >= 0) {
            final short high = (short)TileMap.tileData[index];
            final short low = (short)TileMap.tileData[index + 1];
            return (((short)((high & 0xFF) << 8) | (low & 0xFF)) & 0x3FF);
        }
        return 0;
    }
    
    /**
     * Same decode as getTileIndex, but indexed without TileWindow.offsetX.
     */
    public static final int getTileIndexRaw(final int gridX, final int gridY) {
        final int index;
        if ((index = (gridX << 5) + gridY << 2) < TileMap.tileData.length && index >= 0) {
            final short high = (short)TileMap.tileData[0 + index];
            final byte low = TileMap.tileData[1 + index];
            return (((short)((high & 0xFF) << 8) | (low & 0xFF)) & 0x3FF);
        }
        return 0;
    }
    
    /**
     * Writes value into the low five bits of byte 2 for each cell in [x, x + width) by [y, y +
     * height), keeping the top three bits. value must fit in five bits because it is ORed in. The
     * rectangle must lie inside tileData, since no index is range-checked here.
     */
    public static final void fillTileType(final int x, final int y, final int width, final int height, final byte value) {
        for (int j = x; j < x + width; ++j) {
            for (int i = y; i < y + height; ++i) {
                final byte current = TileMap.tileData[(j * TileMap.mapCols + i) * TileMap.dataStride + 2 + TileWindow.offsetX];
                TileMap.tileData[(j * TileMap.mapCols + i) * TileMap.dataStride + 2 + TileWindow.offsetX] = (byte)(current & 0xFFFFFFE0 | value);
            }
        }
    }
    
    /**
     * Bit 5 of byte 3 marks cells where paint and drawRegion look for entities to draw.
     */
    private static boolean hasDecor(final int gridX, final int gridY) {
        final int index;
        if ((index = ((gridX << 5) + gridY << 2) + TileWindow.offsetX + 3) < TileMap.tileData.length && index >= 0) {
            return (TileMap.tileData[index] & 0x20) >> 5 != 0;
        }
        return false;
    }
    
    /**
     * Bit 15 of the word. Unlike the other readers, it returns true for cells outside the buffer.
     */
    private static boolean isVisible(final int gridX, final int gridY) {
        if ((gridX * TileMap.mapCols + gridY) * TileMap.dataStride + TileWindow.offsetX < TileMap.tileData.length && (gridX * TileMap.mapCols + gridY) * TileMap.dataStride + TileWindow.offsetX >= 0) {
            final byte b = TileMap.tileData[(gridX * TileMap.mapCols + gridY) * TileMap.dataStride + TileWindow.offsetX + 0];
            final byte b2 = TileMap.tileData[(gridX * TileMap.mapCols + gridY) * TileMap.dataStride + TileWindow.offsetX + 1];
            return (((short)((b & 0xFF) << 8) | (b2 & 0xFF)) & 0x8000) >> 15 != 0;
        }
        return true;
    }
    
    /**
     * Sets or clears bit 5 of byte 3: 0x83 with flag true becomes 0xA3. Out-of-range cells are
     * ignored.
     */
    public static final void setDecorFlag(final int gridX, final int gridY, final boolean flag) {
        final int index;
        if ((index = ((gridX << 5) + gridY << 2) + TileWindow.offsetX + 3) < TileMap.tileData.length && index >= 0) {
            final byte current = TileMap.tileData[index];
            TileMap.tileData[index] = (byte)(current & 0xFFFFFFDF | (flag ? 1 : 0) << 5);
        }
    }
    
    /**
     * Reads the big-endian int at entry index * 4 of the offset table; index must be below
     * tileLimit.
     */
    private static int readOffset(final int index) {
        return (TileMap.resourceBytes[index << 2] & 0xFF) << 24 | (TileMap.resourceBytes[(index << 2) + 1] & 0xFF) << 16 | (TileMap.resourceBytes[(index << 2) + 2] & 0xFF) << 8 | (TileMap.resourceBytes[(index << 2) + 3] & 0xFF);
    }
    
    // Follows animation entries (kind != 0) by frame until a plain group of image parts is reached, then draws it.
    private void drawTileGroup(final Graphics g, int tile, final int x, final int y, final int frame, final int flags) {
        while (true) {
            // Record layout at offset + dataOffset: byte 0 kind, bytes 2-3 two span values read by
            // drawRegion, byte 4 count, then the payload from byte 5.
            final int offset = readOffset(tile);
            final byte kind = TileMap.resourceBytes[offset + TileMap.dataOffset];
            final byte count = TileMap.resourceBytes[offset + TileMap.dataOffset + 4];
            final int base = offset + TileMap.dataOffset + 4 + 1;
            // Kind 0 holds count parts of 5 bytes each: a big-endian image index, signed x and y
            // offsets, and a transform code.
            if (kind == 0) {
                for (int j = 0; j < count; ++j) {
                    // The cell flags are XORed into the part's own transform, and the result
                    // indexes transforms, so it must stay in 0..3.
                    final int transform = flags ^ TileMap.resourceBytes[base + j * 5 + 4];
                    int partX = TileMap.resourceBytes[base + j * 5 + 2];
                    final byte partY = TileMap.resourceBytes[base + j * 5 + 3];
                    final short imageIndex = (short)((TileMap.resourceBytes[base + j * 5 + 0] & 0xFF) << 8 | (TileMap.resourceBytes[base + j * 5 + 1] & 0xFF));
                    final Image image = TileMap.tileImages[imageIndex];
                    final int width = image.getWidth();
                    final int height = image.getHeight();
                    // Mirrored codes flip the part about the anchor: a partX of 5 with width 20
                    // becomes -25, covering -25..-5 instead of 5..25.
                    if ((transform & 0x1) != 0x0) {
                        partX = -partX - width;
                    }
                    Resources.drawImage(g, image, 0, 0, width, height, this.transforms[transform], partX + x, partY + y);
                }
                return;
            }
            // An animation whose frame is beyond its count draws nothing.
            if (frame >= count) {
                return;
            }
            // Other kinds hold count big-endian tile ids, one per frame. The chosen id is drawn on
            // the next pass with the same frame number.
            tile = (short)((TileMap.resourceBytes[base + (frame << 1)] & 0xFF) << 8 | (TileMap.resourceBytes[base + (frame << 1) + 1] & 0xFF));
        }
    }
    
    /**
     * Draws, column by column over [fromX, toX] by [fromY, toY], the cells whose visibility bit is
     * clear, plus entities on decor cells. It recurses to repaint cells in front of wide tiles.
     * frameCounter rises on every call, recursive ones included.
     */
    private final void drawRegion(final Graphics g, final int fromX, final int fromY, final int toX, final int toY) {
        TileMap.frameCounter++;
        final int entityMaxX = (TileMap.viewY + 32 + TileMap.viewHeight + (TileMap.viewX + TileMap.viewWidth - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        final int entityMaxY = (TileMap.viewY + 32 + TileMap.viewHeight - (TileMap.viewX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        for (int j = fromX; j <= toX; ++j) {
            for (int i = fromY; i <= toY; ++i) {
                if (j >= Game.canvas.controlled.gridX - (TileWindow.tileSize >> 1) + 1) {
                    if (i >= Game.canvas.controlled.gridY - (TileWindow.tileSize >> 1) + 1) {
                        if (i > Game.canvas.controlled.gridY + (TileWindow.tileSize >> 1) - 1) {
                            break;
                        }
                        if (j > Game.canvas.controlled.gridX + (TileWindow.tileSize >> 1) - 1) {
                            break;
                        }
                        int tileIndex = getTileIndex(j, i);
                        if (tileIndex >= TileMap.tileLimit) {
                            tileIndex = TileMap.tileLimit - 1;
                        }
                        // View-relative position of the cell: (4, 2) with originX 640 and viewX
                        // 600 gives drawX 40 * 2 / 2 + 640 - 600 = 80, and drawY is 20 * 6 / 2 +
                        // 20 - viewY minus the lift.
                        final int drawX = (TileMap.tileWidth * (j - i) >> 1) + TileMap.originX - TileMap.viewX;
                        final int drawY = (TileMap.tileHeight * (j + i) >> 1) + TileMap.tileHeight - TileMap.viewY - getHeight(j, i) * TileMap.heightStep;
                        // An empty main tile still draws its detail. The next cell in the column
                        // then decides the rest: the column stops when that row reaches toY, or
                        // when the next tile's span is below 2.
                        if (tileIndex == 0) {
                            final int nextY = i + 1;
                            if (nextY >= toY) {
                                break;
                            }
                            final int nextIndex = Math.min(getTileIndex(j, nextY), TileMap.tileLimit - 1);
                            final int detail = getTileDetail(j, i);
                            if (detail != 0) {
                                this.drawTileGroup(g, detail, drawX, drawY, 0, getTileFlag(j, i));
                            }
                            if (nextIndex == 0) {
                                continue;
                            }
                            final int nextOffset = readOffset(nextIndex);
                            final byte nextSpanA = TileMap.resourceBytes[nextOffset + TileMap.dataOffset + 2];
                            final byte nextSpanB = TileMap.resourceBytes[nextOffset + TileMap.dataOffset + 3];
                            final int nextType = getTileType(j, nextY);
                            // The span is read from the next tile's record, with the byte chosen
                            // by that cell's type.
                            if (((nextType != 0 && nextType != 2) ? nextSpanA : nextSpanB) < 2) {
                                break;
                            }
                        }
                        // hidden is true when bit 15 is clear, and only then is the tile drawn
                        // here; set cells are left to paintArea.
                        final boolean hidden = !isVisible(j, i);
                        final int offset = readOffset(tileIndex);
                        final byte kind = TileMap.resourceBytes[offset + TileMap.dataOffset];
                        final byte frameCount = TileMap.resourceBytes[offset + TileMap.dataOffset + 4];
                        final int tileType = getTileType(j, i);
                        final byte spanA = TileMap.resourceBytes[offset + TileMap.dataOffset + 2];
                        final byte spanB = TileMap.resourceBytes[offset + TileMap.dataOffset + 3];
                        if (hidden) {
                            int frame = 0;
                            // Only kind 1 records advance a frame; every other kind draws frame 0.
                            if (kind == 1) {
                                // advance the animation frame stored in bits 12-13 of the tile word
                                final int index = ((j << 5) + i << 2) + TileWindow.offsetX;
                                frame = (index < TileMap.tileData.length && index >= 0) ? (TileMap.tileData[(j * TileMap.mapCols + i) * TileMap.dataStride + TileWindow.offsetX] & 0x30) >> 4 : 0;
                                // With frameCount 3 and a stored frame of 2, the frame becomes 3
                                // and wraps to 0. Each time drawRegion reaches the cell, it
                                // advances by one.
                                if (++frame >= frameCount) {
                                    frame = 0;
                                }
                                int stored = frame;
                                if (stored > 3) {
                                    stored = 0;
                                }
                                if (stored < 0) {
                                    stored = 3;
                                }
                                // Writes the frame into bits 12-13 of the word and keeps the other
                                // 14 bits.
                                if (index < TileMap.tileData.length && index >= 0) {
                                    final byte high = TileMap.tileData[index + 0];
                                    final byte low = TileMap.tileData[index + 1];
                                    final short packed = (short)((((short)((high & 0xFF) << 8) | (low & 0xFF)) & 0xFFFFCFFF) | stored << 12);
                                    TileMap.tileData[index + 0] = (byte)(packed >> 8);
                                    TileMap.tileData[index + 1] = (byte)packed;
                                }
                            }
                            final int detail = getTileDetail(j, i);
                            if (detail != 0) {
                                this.drawTileGroup(g, detail, drawX, drawY, frame, getTileFlag(j, i));
                            }
                            this.drawTileGroup(g, tileIndex, drawX, drawY, frame, tileType);
                        }
                        // Entities are drawn right after their cell, so they cover tiles drawn
                        // earlier and are covered by tiles drawn later.
                        if (j < entityMaxX && i < entityMaxY && hasDecor(j, i)) {
                            for (int count = EntityManager.getEntityCount(), k = 0; k < count; ++k) {
                                final GameObject entity;
                                if ((entity = EntityManager.getEntity(k)).isActive() && j == entity.gridX && i == entity.gridY) {
                                    entity.draw(g);
                                }
                            }
                        }
                        if (hidden) {
                            final byte span = (tileType != 0 && tileType != 2) ? spanB : spanA;
                            if (span <= 1) {
                                continue;
                            }
                            // Repaints the span - 1 columns left of this one, from the next row to
                            // toY, so those cells are drawn again over this wide tile. Span 3 at
                            // (10, 5) redraws columns 8 and 9 from row 6.
                            this.drawRegion(g, j - span + 1, i + 1, j - 1, toY);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Installs the caller's array itself, so the caller's later writes show up in drawing. It
     * resets the tile metrics and recomputes originX from the current mapRows, and it always
     * returns true.
     */
    public static final boolean setData(final byte[] tileData) {
        TileMap.tileData = tileData;
        TileMap.tileWidth = 40;
        TileMap.tileHeight = 20;
        TileMap.heightStep = 5;
        TileMap.originX = TileMap.tileWidth * TileMap.mapRows >> 1;
        return true;
    }
    
    /**
     * Loads only empty slots, so a repeated call fills just the gaps; a failed load prints its
     * trace and leaves the slot null. The png format is set only while the loop runs.
     */
    private static void loadImages() {
        Resources.setFormat("png");
        for (int i = 0; i < TileMap.tileImages.length; ++i) {
            try {
                if (TileMap.tileImages[i] == null) {
                    TileMap.tileImages[i] = Resources.loadImage("p" + i + ".png");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Resources.clearFormat();
    }
    
    /**
     * Cell (4, 2) gives worldOriginX + 40 * 2 / 2 = worldOriginX + 40.
     */
    public static int toScreenX(final int gridX, final int gridY) {
        return (TileMap.tileWidth * (gridX - gridY) >> 1) + TileMap.worldOriginX;
    }
    
    /**
     * Cell (4, 2) gives 20 * 6 / 2 + 10 = 70, half a tile below the diamond's top at 60.
     */
    public static int toScreenY(final int gridX, final int gridY) {
        return (TileMap.tileHeight * (gridX + gridY) >> 1) + (TileMap.tileHeight >> 1);
    }
    
    /**
     * Linear scan returning the first segment with this index, or null. Because it is called per
     * neighbour, search cost grows with the open list's size.
     */
    private static Segment findNodeById(final Vector vector, final int id) {
        Segment segment = null;
        for (int size = vector.size(), i = 0; i < size; ++i) {
            if ((segment = (Segment)vector.elementAt(i)).index == id) {
                return segment;
            }
        }
        return null;
    }
    
    /**
     * The same linear scan, applied to the closed list.
     */
    private static Segment findNodeInList(final Vector vector, final int id) {
        Segment segment = null;
        for (int size = vector.size(), i = 0; i < size; ++i) {
            if ((segment = (Segment)vector.elementAt(i)).index == id) {
                return segment;
            }
        }
        return null;
    }
    
    /**
     * Returns the smallest end, with the earliest entry winning ties. It needs a non-empty vector,
     * which findPath guarantees by calling it only while open has elements.
     */
    private static Segment findCheapestNode(final Vector vector) {
        Segment best = (Segment)vector.elementAt(0);
        for (int size = vector.size(), i = 0; i < size; ++i) {
            final Segment segment;
            if ((segment = (Segment)vector.elementAt(i)).end < best.end) {
                best = segment;
            }
        }
        return best;
    }
    
    // A* search between two cells; returns the path from the goal back towards the start (start excluded).
    public static final Vector findPath(final int fromX, final int fromY, final int toX, final int toY, final boolean requestRemote) {
        // Cell (3, 7) packs to 3 * 1600 + 7 = 4807.
        final int start = fromX * TileMap.worldWidth + fromY;
        final int goal = toX * TileMap.worldWidth + toY;
        final Vector open = new Vector<Segment>();
        final Vector closed = new Vector<Segment>();
        final Vector path = new Vector<Segment>();
        open.addElement(new Segment(start, 0, 0));
        int steps = 0;
        boolean found = false;
        // steps is tested before it is incremented, so at most 501 nodes are expanded.
        while (open.size() != 0 && steps++ <= 500) {
            final Segment current = findCheapestNode(open);
            // The node moves to closed before expansion, so when the goal is reached it is the
            // last closed entry, which the path walk relies on.
            open.removeElement(current);
            closed.addElement(current);
            if (current.index == goal) {
                found = true;
                break;
            }
            // k runs through 2, 4, 6, 8: the four orthogonal neighbours
            for (int k = 1; k < 9; ++k) {
                if (k % 2 == 1) {
                    ++k;
                }
                // k 2 gives (0, -1), 4 gives (-1, 0), 6 gives (1, 0) and 8 gives (0, 1). Because
                // the key is x * worldWidth + y, dy moves the first coordinate and dx the second.
                final int dx = (k - 1) % 3 - 1;
                final int dy = (k - 1) / 3 - 1;
                final int neighbour = current.index + TileMap.worldWidth * dy + dx;
                final int currentX = current.index / TileMap.worldWidth;
                final int currentY = current.index % TileMap.worldWidth;
                final int nextX = neighbour / TileMap.worldWidth;
                final int nextY = neighbour % TileMap.worldWidth;
                // The same rule as canPass, applied to block data: noClip, the same cell, or a
                // climb of at most 2 onto a walkable cell. Closed cells are skipped.
                if ((Game.canvas.controlled.noClip || (nextX == currentX && nextY == currentY) || (getLevel(nextX, nextY) - getLevel(currentX, currentY) <= 2 && isWalkable(nextX, nextY))) && findNodeInList(closed, neighbour) == null) {
                    final Segment node;
                    if ((node = findNodeById(open, neighbour)) == null) {
                        // Manhattan distance times 10: goal (10, 5) from neighbour (7, 9) is (4 +
                        // 3) * 10 = 70.
                        final int estimate = (Math.abs(goal % TileMap.worldWidth - neighbour % TileMap.worldWidth) + Math.abs(goal / TileMap.worldWidth - neighbour / TileMap.worldWidth)) * 10;
                        final Segment segment;
                        if (Math.abs(dx) == Math.abs(dy)) {
                            // The second argument is the cost so far and the third the estimate;
                            // the new node links back to current.
                            segment = new Segment(neighbour, current.start + 14, estimate);
                        }
                        else {
                            segment = new Segment(neighbour, current.start + 10, estimate);
                        }
                        segment.next = current;
                        open.addElement(segment);
                    }
                    else {
                        final int diff = node.index - current.index;
                        int cost;
                        if (diff != current.index - TileMap.worldWidth - 1 && diff != current.index - TileMap.worldWidth + 1 && diff != current.index + TileMap.worldWidth - 1 && diff != current.index + TileMap.worldWidth + 1) {
                            cost = current.start + 10;
                        }
                        else {
                            cost = current.start + 14;
                        }
                        // A cheaper route re-parents the open node and recomputes end from the new
                        // start.
                        if (node.start > cost) {
                            node.next = current;
                            node.start = cost;
                            node.end = node.start + node.length;
                        }
                    }
                }
            }
        }
        // When start equals goal the path is empty, and no request or message is issued.
        if (found && start != goal) {
            final Segment last = (Segment)closed.elementAt(closed.size() - 1);
            path.addElement(last);
            // Follows parent links from the goal until reaching start.
            for (Segment next = last.next; next.index != start; next = next.next) {
                path.addElement(next);
            }
        }
        else if (requestRemote && !found) {
            Game.net.send((byte)0, (short)778, toX + ":" + toY);
        }
        else if (!found) {
            Game.showMessage("Định tuyến từ xa mục tiêu quá xa, chọn \"Send\" hay một lần nữa \"định tuyến\"", 5);
            Game.canvas.controlled.clearPath();
        }
        return path;
    }
    
    // Finds the tile under a screen point, packed as gridX << 16 | gridY.
    public static int pickTile(final int x, final int y) {
        // Probes 16 cells, each one tileHeight lower on screen, because a raised cell further down
        // the grid is drawn higher and may cover the point.
        for (int i = 0; i < 16; ++i) {
            final int probeY = y + i * TileMap.tileHeight;
            final int gridX = toGridX(x, probeY);
            final int gridY = toGridY(x, probeY);
            final int lift = TileMap.heightStep * getHeight(gridX, gridY);
            final int halfWidth = TileMap.tileWidth >> 1;
            final int halfHeight = TileMap.tileHeight >> 1;
            // The cell's diamond, lifted by its height, is split into an upper triangle (top, left
            // and right corners) and a lower one (left, right and bottom corners).
            final int[][] upper = new int[3][2];
            final int[][] lower = new int[3][2];
            upper[0][0] = halfWidth * (gridX - gridY) + TileMap.worldOriginX;
            upper[0][1] = halfHeight * (gridX + gridY) - lift - halfHeight;
            lower[0][0] = (upper[1][0] = upper[0][0] - halfWidth);
            lower[0][1] = (upper[1][1] = upper[0][1] + halfHeight);
            lower[1][0] = (upper[2][0] = upper[0][0] + halfWidth);
            lower[1][1] = (upper[2][1] = upper[0][1] + halfHeight);
            lower[2][0] = upper[0][0];
            lower[2][1] = upper[0][1] + TileMap.tileHeight;
            TileMap.cornerCosts[i * 2 + 0] = triangleArea(x, y, upper);
            TileMap.cornerCosts[i * 2 + 1] = triangleArea(x, y, lower);
            TileMap.packedCorners[i] = (gridX << 16 | gridY);
            // A point inside or on the edge of either triangle picks this probe at once.
            if (TileMap.cornerCosts[i * 2 + 0] == 0 || TileMap.cornerCosts[i * 2 + 1] == 0) {
                return TileMap.packedCorners[i];
            }
        }
        // Every one of the 32 entries was written before reaching here. The lowest cost wins, and
        // index / 2 gives its probe, so cost index 7 selects probe 3.
        int bestIndex = 0;
        int bestCost = 1000000;
        for (int j = 0; j < 32; ++j) {
            if (TileMap.cornerCosts[j] < bestCost) {
                bestCost = TileMap.cornerCosts[j];
                bestIndex = j;
            }
        }
        return TileMap.packedCorners[bestIndex / 2];
    }
    
    // Zero when the point lies inside the triangle, growing with the distance outside it.
    private static int triangleArea(final int x, final int y, final int[][] array) {
        // total is twice the triangle's area, and the other three terms are twice the areas of the
        // sub-triangles formed with the point. Their sum equals total only inside or on an edge.
        // For triangle (0,0), (4,0), (0,4), total is 16: point (1,1) gives 8 + 4 + 4 - 16 = 0, and
        // point (4,4) gives 48 - 16 = 32.
        final int total = Math.abs((array[0][0] - array[2][0]) * (array[1][1] - array[2][1]) - (array[0][1] - array[2][1]) * (array[1][0] - array[2][0]));
        final int abs = Math.abs((x - array[2][0]) * (array[1][1] - array[2][1]) - (y - array[2][1]) * (array[1][0] - array[2][0]));
        final int abs2 = Math.abs((array[0][0] - array[2][0]) * (y - array[2][1]) - (array[0][1] - array[2][1]) * (x - array[2][0]));
        final int abs3 = Math.abs((array[0][0] - x) * (array[1][1] - y) - (array[0][1] - y) * (array[1][0] - x));
        return abs + abs2 + abs3 - total;
    }
    
    public static void releaseMap() {
        if (TileWindow.locator != null) {
            TileWindow.locator.release();
        }
    }
    
    static {
        new Random();
        // Starting true makes the first paint reset the scroll buffer; the arrays are sized for
        // pickTile's 16 probes of two triangles each.
        TileMap.needsRebuild = true;
        TileMap.heightOffset = 0;
        TileMap.tileLimit = 0;
        TileMap.dataOffset = 0;
        TileMap.packedCorners = new int[16];
        TileMap.cornerCosts = new int[32];
    }
}
