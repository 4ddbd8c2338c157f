package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import main.Game;

/**
 * The world map of 516 (shown while Game.state is 7): one kind byte (0 unknown) for each block
 * (bx, by) at bx * cols + by, drawn as a cell in row bx and column by, with the controlled unit's
 * block marked; 524 sends
 * overrides (block index, kind) drawn over it. Fire toggles the zoom, the right soft key or
 * clear closes it.
 */
public final class MapView {

    public static boolean zoomed;

    public static byte[] overrideTileIds = new byte[0];

    public static byte[] overrideTypes = new byte[0];

    static int cols, rows;

    static byte[] kinds = new byte[0];

    private static final int[] COLOURS = { 0x202020, 0x3c8c3c, 0x2c5cb0, 0xb09040, 0x806050, 0xa0a0a0, 0x8c3c8c, 0xc0c040 };

    /** 516: byte cols (blocks in y), byte rows (blocks in x), the kind bytes; clear drops the overrides. */
    public static void load(final DataInputStream in, final boolean clear) throws IOException {
        cols = in.readByte();
        rows = in.readByte();
        // cols and rows are read as signed bytes. paint draws nothing while either is zero or
        // less.
        kinds = new byte[cols * rows];
        in.readFully(kinds);
        if (clear) {
            allocateOverrides(0);
        }
    }

    public static void allocateOverrides(final int size) {
        overrideTileIds = new byte[size];
        overrideTypes = new byte[size];
    }

    /** The kind of block i, the last override for it winning. */
    static int kindAt(final int i) {
        int kind = kinds[i];
        for (int k = 0; k < overrideTileIds.length; ++k) {
            // Overrides are compared as unsigned bytes, so only blocks 0-255 can be overridden. A
            // later entry for the same block wins.
            if ((overrideTileIds[k] & 0xFF) == i) {
                kind = overrideTypes[k];
            }
        }
        // The kind is read unsigned, so a byte of -1 reads as 255 and picks COLOURS[255 % 8], the
        // last colour.
        return kind & 0xFF;
    }

    public static void update() {
        if (Game.canvas.isActionDown((byte) 14)) {
            zoomed = !zoomed;
            // The keys are cleared so the same press is not acted on again in the next update.
            Game.canvas.clearKeys();
        } else if (Game.canvas.isActionDown((byte) 18) || Game.canvas.isActionDown((byte) 19)) {
            Game.setState((byte) 4);
            Screen.setSuspended(false);
            Game.canvas.clearKeys();
        }
    }

    public static void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        // There is nothing to draw before load or for an empty map. Returning here also avoids
        // dividing by zero below.
        if (cols <= 0 || rows <= 0) {
            return;
        }
        // This is the largest cell that fits the whole map, at least 2 px, doubled when zoomed.
        // For a 240x320 screen and a 30x40 map, min(8, 8) gives 8, or 16 zoomed.
        final int cell = Math.max(2, Math.min(Screen.screenWidth / cols, Screen.screenHeight / rows)) << (zoomed ? 1 : 0);
        final GameObject u = Game.canvas.controlled;
        final int bx = TileMap.toGridX(u.x, u.y) / TileWindow.tileSize;
        final int by = TileMap.toGridY(u.x, u.y) / TileWindow.tileSize;
        // zoomed, the unit's block stays in the middle of the screen
        final int left = zoomed ? (Screen.screenWidth >> 1) - by * cell - (cell >> 1) : (Screen.screenWidth - cols * cell) >> 1;
        final int top = zoomed ? (Screen.screenHeight >> 1) - bx * cell - (cell >> 1) : (Screen.screenHeight - rows * cell) >> 1;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                g.setColor(COLOURS[kindAt(i * cols + j) % COLOURS.length]);
                // Each cell is drawn one pixel short of the step, which leaves a dark grid line
                // between blocks.
                g.fillRect(left + j * cell, top + i * cell, cell - 1, cell - 1);
            }
        }
        // Bit 2 of the frame count blinks the marker, four frames on and four off.
        if ((Game.frameCount & 4) == 0) {
            g.setColor(0xffffff);
            g.drawRect(left + by * cell, top + bx * cell, cell - 2, cell - 2);
        }
    }
}
