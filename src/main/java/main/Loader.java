package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Effect;
import unnamed.EffectManager;
import unnamed.Screen;
import unnamed.TextStyle;

/**
 * Data and text helpers: the effect data files, resource text, the server's byte strings,
 * outlined text, effect frames and the timed notice.
 */
public final class Loader
{
    /** Row 1: the names of the modes that action code 8 cycles through. */
    public static String[][] modeNames = {{}, {"Chế độ 1", "Chế độ 2", "Chế độ 3", "Chế độ 4"}};

    /** Action codes 0..19 ("0" plus the code in a skill slot): {code, icon frame}. */
    public static String[][] itemIcons = new String[20][];

    /**
     * Fills code 7, for example, with {"07", "107"}.
     */
    static
    {
        for(int i = 0; i < itemIcons.length; i++)
            itemIcons[i] = new String[] {"0" + i, String.valueOf(100 + i)};
    }

    private static String notice;
    public static long noticeEnd;

    private static DataInputStream open(String path)
    {
        InputStream is = Loader.class.getResourceAsStream(path);
        return is == null ? null : new DataInputStream(is);
    }

    /** An int count, then that many ints. */
    public static int[] loadIntArray(String path)
    {
        DataInputStream in = open(path);
        // A missing file gives an empty array, the same as a file that fails to read.
        if(in == null)
            return new int[0];
        try
        {
            // A file cut short throws while reading, and the values read so far are dropped.
            int[] values = new int[in.readInt()];
            for(int i = 0; i < values.length; i++)
                values[i] = in.readInt();
            in.close();
            return values;
        }
        catch(IOException e)
        {
            return new int[0];
        }
    }

    /** An int count, then that many shorts. */
    public static short[] loadShortArray(String path)
    {
        short[][] rows = loadShorts(path, false);
        // A plain array is read as a single row.
        return rows.length == 0 ? new short[0] : rows[0];
    }

    /** An int row count and an int column count, then the rows. */
    public static short[][] loadShortGrid(String path)
    {
        return loadShorts(path, true);
    }

    /** An int row count, then each row as a short length and its shorts. */
    public static short[][] loadShortTable(String path)
    {
        return loadRagged(path);
    }

    private static short[][] loadShorts(String path, boolean grid)
    {
        DataInputStream in = open(path);
        if(in == null)
            return new short[0][];
        try
        {
            short[][] rows;
            if(grid)
                rows = new short[in.readInt()][in.readInt()];
            else
                rows = new short[1][in.readInt()];
            for(int r = 0; r < rows.length; r++)
                for(int c = 0; c < rows[r].length; c++)
                    rows[r][c] = in.readShort();
            in.close();
            return rows;
        }
        catch(IOException e)
        {
            return new short[0][];
        }
    }

    private static short[][] loadRagged(String path)
    {
        DataInputStream in = open(path);
        if(in == null)
            return new short[0][];
        try
        {
            short[][] rows = new short[in.readInt()][];
            for(int r = 0; r < rows.length; r++)
            {
                // Each row's length is a short, so a row holds at most 32767 values.
                rows[r] = new short[in.readShort()];
                for(int c = 0; c < rows[r].length; c++)
                    rows[r][c] = in.readShort();
            }
            in.close();
            return rows;
        }
        catch(IOException e)
        {
            return new short[0][];
        }
    }

    /** The whole resource as UTF-8 text, or null when it is missing. */
    public static String readText(String path)
    {
        InputStream in = Loader.class.getResourceAsStream(path);
        if(in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // Reads until read returns 0 or -1.
            while((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /** A server byte string: decimal values separated by commas, e.g. "10,10,10,10,10,10,10,14". */
    public static byte[] loadBytes(String text)
    {
        Vector parts = new Vector();
        int start = 0;
        // i runs one past the end so that the last value, which has no comma after it, is still
        // taken. Empty parts such as in "1,,2" are skipped, and "" gives an empty array.
        for(int i = 0; i <= text.length(); i++)
            if(i == text.length() || text.charAt(i) == ',')
            {
                if(i > start)
                    parts.addElement(text.substring(start, i).trim());
                start = i + 1;
            }
        byte[] bytes = new byte[parts.size()];
        for(int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)Integer.parseInt((String)parts.elementAt(i));
        return bytes;
    }

    /** Text in color with a one-pixel outline in outline, anchored like Graphics.drawString. */
    public static void drawText(Graphics g, String text, int x, int y, int outline, int color, int anchor)
    {
        if(text == null)
            return;
        // The outline is the text drawn four times, shifted one pixel each way, with the text then
        // drawn over it.
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws effect frame frameId at (x, y). The frame starts at frames[frameId]: a part count,
     * then per part a tile, dx, dy and transform. A tile is a row of tiles: scanlength, x, y,
     * width, height of its pixels in EffectManager.pixels. flip mirrors the frame around x.
     */
    public static void drawSprite(Graphics g, int frameId, int x, int y, boolean flip)
    {
        short[] frames = EffectManager.frames;
        if(frames == null || frameId < 0 || frameId >= frames.length)
            return;
        int parts = frames[frameId];
        for(int p = 0, i = frameId + 1; p < parts; p++, i += 4)
        {
            short[] tile = EffectManager.tiles[frames[i]];
            int transform = frames[i + 3];
            // Transforms 4 and up lay the tile on its side, so its drawn width is its height.
            int w = transform >= 4 ? tile[4] : tile[3];
            int dx = frames[i + 1];
            if(flip)
            {
                // Mirrors the part around x: a part at dx 3 and 10 px wide moves to dx -13.
                dx = -dx - w;
                // A horizontal flip toggles bit 1 for upright transforms and bit 0 for sideways
                // ones.
                transform ^= transform < 4 ? 2 : 1;
            }
            // The pixel offset is y * scanlength + x: scanlength 176, x 8, y 2 gives 360.
            Effect.drawTransformed(g, EffectManager.pixels, tile[2] * tile[0] + tile[1], tile[0], x + dx, y + frames[i + 2], tile[3], tile[4], transform);
        }
    }

    /** Puts text on screen for three seconds (Game.renderScreen draws it). */
    public static void showMessage(String text)
    {
        notice = text;
        noticeEnd = System.currentTimeMillis() + 3000L;
    }

    public static void paintNotice(Graphics g)
    {
        // The text is kept after its time runs out; only drawing stops.
        if(notice == null || System.currentTimeMillis() > noticeEnd)
            return;
        int w = Game.canvas.font.stringWidth(notice) + 8;
        int top = Screen.screenHeight / 3;
        g.setColor(0x202020);
        g.fillRect((Screen.screenWidth - w) >> 1, top, w, TextStyle.lineHeight + 6);
        drawText(g, notice, Screen.screenWidth >> 1, top + 3, 0, 0xFFFF00, Graphics.HCENTER | Graphics.TOP);
    }

    /** A length laid out for a 176 px wide screen, scaled to this screen's width. */
    public static int scale(int n)
    {
        // Integer arithmetic: 88 on a 240 px screen gives 120, with any remainder dropped.
        return n * Screen.screenWidth / 176;
    }
}
