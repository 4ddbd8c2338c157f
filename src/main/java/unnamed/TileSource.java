package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import main.Game;

/**
 * The block loader behind PacketHandler.mapState. The map is cut into blocks of 32 x 32 cells;
 * block (bx, by) holds cell (bx * 32 + i, by * 32 + j) at (i * 32 + j) * 4, four bytes a cell.
 * TileWindow.tileData keeps the 3 x 3 blocks around the centre block (x, y), numbered
 * 3 * (bx - x + 1) + (by - y + 1). Each 512 asks for the block in target (bx, by); the server
 * answers every 512 in turn with a 518: action 0 the block's bytes, 2 an empty block (outside the
 * map), 3 a block sent before, taken from the cache under region by * mapWidth + bx.
 */
public final class TileSource {

    /** Set by 519. */
    public static byte mode;

    /** The centre block of TileWindow.tileData. */
    public int x = -1, y = -1;

    /** The block the next 512 asks for. */
    public short[] target = new short[2];

    /** The blocks asked for and not yet answered, in order, as short[] { bx, by }. */
    final Vector requests = new Vector();

    /**
     * Holds the answers to the current nine requests, in request order.
     */
    private final byte[][] blocks = new byte[9][];

    /**
     * Counts the answers received since the last reset.
     */
    private int count;

    private final Hashtable cache = new Hashtable();

    /** Forgets the blocks asked for so far; the next nine answers fill a new 3 x 3. */
    public final void reset() {
        requests.removeAllElements();
        count = 0;
    }

    /** Asks for the 3 x 3 blocks around the controlled unit's block. */
    public final void reload() {
        final GameObject u = Game.canvas.controlled;
        final int bx = TileMap.toGridX(u.x, u.y) / TileWindow.tileSize;
        final int by = TileMap.toGridY(u.x, u.y) / TileWindow.tileSize;
        reset();
        for (int j = 0; j < 9; ++j) {
            // j runs row by row: j / 3 steps bx and j % 3 steps by, so request 4 is the unit's own
            // block.
            target[0] = (short) (bx + j / 3 - 1);
            target[1] = (short) (by + j % 3 - 1);
            Game.net.send(PacketHandler.version, (short) 512, null);
        }
    }

    /**
     * TileWindow reports that its window passed an edge of the centre block (0 up, 1 down, 2 right,
     * 3 left in grid x, y): the unit stands in another block, so the blocks around it are asked for
     * unless they already are.
     */
    public final void notifyEdge(final byte direction) {
        final GameObject u = Game.canvas.controlled;
        // If nine requests are still waiting and already centre on the unit's block, asking again
        // would only repeat them.
        if (requests.size() == 9 && count < 9) {
            final short[] centre = (short[]) requests.elementAt(4);
            if (centre[0] == TileMap.toGridX(u.x, u.y) / TileWindow.tileSize && centre[1] == TileMap.toGridY(u.x, u.y) / TileWindow.tileSize) {
                return;
            }
        }
        reload();
    }

    /** A 518 block with data: kept in the cache under the region of the request it answers. */
    public final void loadTiles(final byte[] data) {
        if (count < requests.size()) {
            final short[] r = (short[]) requests.elementAt(count);
            // The key is (by * mapWidth + bx) & 0xFF to match the one-byte region of a 518 action
            // 3, so regions 256 apart share one entry. Data that comes with no request waiting is
            // dropped.
            cache.put(new Integer((r[1] * PacketHandler.mapWidth + r[0]) & 0xFF), data);
        }
    }

    /** A block sent before (518 action 3). */
    public final byte[] getTiles(final byte region) {
        return (byte[]) cache.get(new Integer(region & 0xFF));
    }

    /**
     * The answer to the next request. Once all nine are in, they replace TileWindow.tileData and the
     * window is rebuilt around the unit; if the unit has meanwhile left their centre block, the
     * blocks around it are asked for instead.
     */
    public final void setTiles(final byte[] data) {
        if (count < 9) {
            // A null block is stored as empty, so loadTile copies nothing from it and keeps its
            // default bytes.
            blocks[count] = data == null ? new byte[0] : data;
        }
        // count keeps rising past nine. Nothing further happens until nine answers for nine
        // requests are in.
        if (++count < 9 || requests.size() < 9) {
            return;
        }
        final short[] centre = (short[]) requests.elementAt(4);
        final GameObject u = Game.canvas.controlled;
        final int gx = TileMap.toGridX(u.x, u.y);
        final int gy = TileMap.toGridY(u.x, u.y);
        // If the unit left the centre block while the answers came in, these blocks no longer
        // surround it.
        if (centre[0] != gx / TileWindow.tileSize || centre[1] != gy / TileWindow.tileSize) {
            reload();
            return;
        }
        // Resetting first makes the next answers start a new set.
        reset();
        for (int i = 0; i < 9; ++i) {
            TileWindow.tileData[i] = blocks[i];
        }
        TileWindow.centerOn(gx, gy);
        // The new data marks the unit's cell, so the map draws it there.
        TileMap.setDecorFlag(gx, gy, true);
        TileMap.needsRebuild = true;
        if (Game.state == 3) {
            Game.setState((byte) 4);
        }
    }

    /** Drops the blocks held and the cache. */
    public final void release() {
        reset();
        cache.clear();
        TileWindow.tileData = new byte[9][];
        // -1 means there is no centre block.
        x = y = -1;
    }
}
