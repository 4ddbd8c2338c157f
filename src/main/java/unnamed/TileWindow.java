/*
 * Keeps a tileSize-by-tileSize window of map cells, copied from nine blocks in tileData, and hands
 * it to TileMap.setData. Cells are addressed by an index into a virtual grid 3*tileSize cells
 * wide, and tileIndex is the window's first cell. centerOn builds the window around a position;
 * move scrolls it by pixels, and when a tile boundary is crossed shiftTiles shifts the window one
 * cell diagonally, refilling the freed row and column and asking locator for neighbouring areas
 * near an edge. follow repeats move until the window reaches a pixel position.
 */
package unnamed;

import main.Game;

public final class TileWindow {
	public static int tileSize = 32;
	private static int scrollRemX, scrollRemY;
	public static int offsetX = 0;
	public static int tileIndex;
	private static int baseX = 0, baseY = 0;
	public static byte[] tileBuffer;
	/**
	 * Nine blocks of tileSize*tileSize cells of dataStride bytes; block b sits at block row b/3
	 * and column b%3, as loadTile computes.
	 */
	static byte[][] tileData = new byte[9][];
	public static int viewX, viewY;
	private static int startX, startY;
	/** The pixel position of the cell centerOn was given; the window stands at it plus scrollRemX/Y. */
	private static int centreX, centreY;
	static TileSource locator;

	/**
	 * Virtual-grid steps per direction, fixed at class initialisation from tileSize: with 32 they
	 * are -97 (up-left), 97 (down-right), -95 (up-right) and 95 (down-left).
	 */
	private static final int[] neighborOffsets;
	public static boolean[] edgeLoaded;
	private static byte edgeDirection;

	static {
		neighborOffsets = new int[] { -tileSize * 3 - 1, tileSize * 3 + 1,
				-(tileSize * 3 - 1), tileSize * 3 - 1 };
		edgeLoaded = new boolean[4];
	}

	/**
	 * Shares the new TileSource with PacketHandler, so map packets act on the locator this class
	 * positions and notifies.
	 */
	public TileWindow() {
		locator = new TileSource();
		PacketHandler.mapState = locator;
	}

	public static void centerOn(final int vx, final int vy) {
		edgeLoaded = new boolean[4];

		locator.x = vx / tileSize;
		locator.y = vy / tileSize;

		centreX = TileMap.toScreenX(vx, vy);
		centreY = TileMap.toScreenY(vx, vy);
		// The window's first cell lies half a window before the given position on each axis.
		startX = vx - (tileSize >> 1);
		startY = vy - (tileSize >> 1);
		offsetX = 0;
		baseX = (tileSize >> 1) * TileMap.tileWidth;
		baseY = (tileSize >> 1) * TileMap.tileHeight;
		scrollRemX = 0;
		scrollRemY = 0;

		final int axisX = vx % tileSize;
		final int axisY = vy % tileSize;

		final int vx1 = vx - (tileSize >> 1);
		final int vy1 = vy - (tileSize >> 1);

		// Position of the window's first cell relative to the block holding vx, vy; a negative
		// value means it lies in the previous block on that axis.
		final int ax1 = axisX - (tileSize >> 1);
		final int ay1 = axisY - (tileSize >> 1);

		final int x = ax1;
		final int y = vy1;
		final int z = vx1;

		// offsetX holds minus the byte offset of the first cell, counting rows of tileSize cells;
		// shiftTiles keeps it in step.
		offsetX -= ((tileSize * TileMap.dataStride) * z + TileMap.dataStride * y);
		baseX += ((z - y) * (TileMap.tileWidth >> 1));
		baseY += (z + y) * (TileMap.tileHeight >> 1);

		// Pick the block of the 3x3 grid that holds the window's first tile.
		if (x >= 0 && ay1 >= 0)
			tileIndex = tileIndexOf(4, x * tileSize + ay1);
		else if (x < 0 && ay1 < 0)
			tileIndex = tileIndexOf(0, (x + tileSize) * tileSize + tileSize
					+ ay1);
		else if (x >= 0 && ay1 < 0)
			tileIndex = tileIndexOf(3, x * tileSize + tileSize + ay1);
		else if (x < 0 && ay1 >= 0)
			tileIndex = tileIndexOf(1, (x + tileSize) * tileSize + ay1);
		else
			tileIndex = tileIndexOf(4, 0);

		// Window cell (i, j) is virtual cell tileIndex + i*3*tileSize + j. With tileSize 32, vx 40
		// and vy 5: ax1 -8 and ay1 -11 pick block 0 with tile 24*32 + 32 - 11 = 789, and
		// tileIndexOf gives 96*24 + 21 = 2325.
		final byte[] nd = new byte[(tileSize * tileSize) * TileMap.dataStride];

		for (int i = 0; i < tileSize; i++) {
			for (int j = 0; j < tileSize; j++) {
				System.arraycopy(
						loadTile(tileIndex + i * tileSize * 3 + j),
						0,
						nd,
						(i * tileSize + j) * TileMap.dataStride,
						TileMap.dataStride);
			}
		}

		tileBuffer = nd;
		TileMap.setData(nd);
		viewX = baseX + scrollRemX;
		viewY = baseY + scrollRemY;
	}

	/**
	 * Returns false and changes nothing when block 8 is not loaded, amount is 0, or the next index
	 * comes too near the grid's border; otherwise scrolls amount pixels and marks TileMap for
	 * rebuild.
	 */
	public final boolean move(final int direction, int amount) {
		if (tileData[8] == null || amount == 0) {
			return false;
		}

		byte[] nd = tileBuffer;
		boolean canMove = true;

		int newTileIndex = neighborOffsets[direction];

		// Refuse to move closer than a few tiles to the loaded area's border.
		if (tileIndex + newTileIndex <= (tileSize * 3 - 1)) {
			canMove = false;
		}

		else if (tileIndex + newTileIndex >= ((tileSize * 3) * (tileSize << 1))
				- (tileSize * 3 - 1)) {
			canMove = false;
		} else if ((tileIndex + newTileIndex) % (tileSize * 3) >= ((tileSize << 1) - 3)) {
			canMove = false;
		} else if ((tileIndex + newTileIndex) % (tileSize * 3) <= 3) {
			canMove = false;
		}

		// With tileSize 32 only indexes 96 to 6048 whose column, index % 96, is 4 to 60 are
		// accepted, so the 32-cell window stays inside the 96-cell grid.
		if (canMove) {
			if (direction == 2) {
				// Integer division detects a crossed tile boundary: tileWidth 64, scrollRemX 70
				// and amount 10 give 70/64 = 1 and 60/64 = 0, so one shift happens; one call
				// shifts by one cell at most.
				if (scrollRemX / TileMap.tileWidth != (scrollRemX - amount)
						/ TileMap.tileWidth) {
					nd = shiftTiles(nd, (byte) 0);
					tileBuffer = nd;
					TileMap.setData(nd);
				}
				scrollRemX -= amount;
			} else if (direction == 3) {
				if (scrollRemX / TileMap.tileWidth != (scrollRemX + amount)
						/ TileMap.tileWidth) {
					nd = shiftTiles(nd, (byte) 1);
					tileBuffer = nd;
					TileMap.setData(nd);
				}
				scrollRemX += amount;
			} else if (direction == 0) {
				if (scrollRemY / TileMap.tileHeight != (scrollRemY - amount)
						/ TileMap.tileHeight) {
					nd = shiftTiles(nd, (byte) 3);
					tileBuffer = nd;

					TileMap.setData(nd);
				}

				scrollRemY -= amount;
			} else if (direction == 1) {
				if (scrollRemY / TileMap.tileHeight != (scrollRemY + amount)
						/ TileMap.tileHeight) {
					nd = shiftTiles(nd, (byte) 2);
					tileBuffer = nd;

					TileMap.setData(nd);
				}

				scrollRemY += amount;
			}

			TileMap.needsRebuild = true;
			viewX = baseX + scrollRemX;
			viewY = baseY + scrollRemY;

			return true;
		}

		return false;
	}

	/**
	 * Moves the window after a unit that moved without it (a path step, a server move) to the pixel
	 * position (x, y), a tile at most per move, until it stands there or move refuses.
	 */
	public final void follow(final int x, final int y) {
		int dx = x - centreX - scrollRemX, dy = y - centreY - scrollRemY;
		while (dx != 0 || dy != 0) {
			// Each step is clamped to tileHeight pixels on both axes: dx 150 with tileHeight 32
			// goes 32, 32, 32, 32, 22.
			final int sx = Math.max(-TileMap.tileHeight, Math.min(TileMap.tileHeight, dx));
			final int sy = Math.max(-TileMap.tileHeight, Math.min(TileMap.tileHeight, dy));
			// A refused x step returns without trying y; a refused y step returns after x has
			// moved.
			if (sx != 0 && !move(sx > 0 ? 3 : 2, Math.abs(sx)) || sy != 0 && !move(sy > 0 ? 1 : 0, Math.abs(sy))) {
				return;
			}
			dx -= sx;
			dy -= sy;
		}
	}

	/**
	 * Maps a block number and an in-block position (row tile/tileSize, column tile%tileSize) to a
	 * virtual index: grid row times 3*tileSize plus grid column.
	 */
	private static int tileIndexOf(final int rowOffset, final int tile) {
		return 3 * tileSize
				* ((rowOffset / 3 * tileSize) + (tile / tileSize)) + tile
				% tileSize + (rowOffset % 3 * tileSize);
	}

	/**
	 * Returns a fixed default record in the first four bytes when the block or offset lies outside
	 * tileData. Index 2325 with tileSize 32 gives column 21, row 24, block 0, offset
	 * 789*dataStride.
	 */
	private static byte[] loadTile(final int tile) {
		final byte[] nd = new byte[TileMap.dataStride];
		nd[0] = 2;
		nd[1] = 75;
		nd[2] = 0;
		nd[3] = 0;

		final int l = (tile % (tileSize * tileSize) % (3 * tileSize) % tileSize + ((tile
				/ (3 * tileSize) % tileSize) * tileSize))
				* TileMap.dataStride;
		final int index = (tile / (tileSize * tileSize * 3)) * 3
				+ (tile % (tileSize * 3) / tileSize);

		if (index < tileData.length && index >= 0) {
			if (l < tileData[index].length && l >= 0) {
				System.arraycopy(tileData[index], l, nd, 0,
						TileMap.dataStride);
			}
		}

		return nd;
	}

	/**
	 * loadRowAt and loadAltRowAt read the window's first and last row from tile; loadAltColumnAt
	 * and loadColumnAt read its first and last column.
	 */
	private static byte[] loadRowAt(int tile) {
		byte[] nd = new byte[TileMap.dataStride * tileSize];

		for (int i = 0; i < tileSize; ++i) {
			System.arraycopy(loadTile(tile + i), 0, nd, i
					* TileMap.dataStride, TileMap.dataStride);
		}

		return nd;
	}

	private static byte[] loadColumnAt(int tile) {
		byte[] nd = new byte[TileMap.dataStride * tileSize];

		for (int i = 0; i < tileSize; ++i) {
			System.arraycopy(loadTile(tile + (i * tileSize * 3) + tileSize - 1),
					0, nd, i * TileMap.dataStride, TileMap.dataStride);
		}

		return nd;
	}

	private static byte[] loadAltColumnAt(int tile) {
		byte[] nd = new byte[TileMap.dataStride * tileSize];

		for (int i = 0; i < tileSize; ++i) {
			System.arraycopy(loadTile(tile + (i * tileSize * 3)), 0, nd, i
					* TileMap.dataStride, TileMap.dataStride);
		}

		return nd;
	}

	private static byte[] loadAltRowAt(int tile) {
		byte[] nd = new byte[tileSize * TileMap.dataStride];

		for (int i = 0; i < tileSize; ++i) {
			System.arraycopy(
					loadTile(tile + i + (tileSize - 1) * 3 * tileSize), 0, nd, i
							* TileMap.dataStride, TileMap.dataStride);
		}

		return nd;
	}

	public static void setEdgeLoaded(int edge, boolean loaded) {
		edgeLoaded[edge] = loaded;
	}

	/**
	 * Tests the index before the shift: with tileSize 32, index under 1536 gives edge 0, over 4608
	 * edge 1, column over 48 edge 2 and under 16 edge 3; each is sent once until centerOn or
	 * setEdgeLoaded clears it.
	 */
	private static byte[] shiftTiles(final byte[] data, final byte tdir) {
		// Ask for the neighbouring area once the window nears an edge.
		if (tileIndex < ((tileSize * 3) * (tileSize >> 1))
				&& !edgeLoaded[0]) {
			edgeDirection = 0;
			locator.notifyEdge(edgeDirection);
			edgeLoaded[0] = true;
		}

		if (tileIndex > ((tileSize * 3) * 3) * (tileSize >> 1)
				&& !edgeLoaded[1]) {
			edgeDirection = 1;
			locator.notifyEdge(edgeDirection);
			edgeLoaded[1] = true;
		}

		if (tileIndex % (tileSize * 3) > 3 * (tileSize >> 1)
				&& !edgeLoaded[2]) {
			edgeDirection = 2;
			locator.notifyEdge(edgeDirection);
			edgeLoaded[2] = true;
		}

		if (tileIndex % (tileSize * 3) < (tileSize >> 1)
				&& !edgeLoaded[3]) {
			edgeDirection = 3;
			locator.notifyEdge(edgeDirection);
			edgeLoaded[3] = true;
		}

		final byte[] nd = new byte[data.length];

		switch (tdir) {
			case 0: {
				// Case 0 steps up one row and right one column: copying down a row and then left a
				// cell gives each cell its upper-right neighbour, and the first row and last
				// column, left empty or wrapped, are refilled from tileData.
				tileIndex -= ((tileSize * 3) - 1);
				++startY;
				--startX;

				System.arraycopy(
						data,
						0,
						nd,
						tileSize * TileMap.dataStride,
						data.length - tileSize
						* TileMap.dataStride);

				System.arraycopy(nd, TileMap.dataStride, nd, 0,
						nd.length - TileMap.dataStride);

				byte[] col = loadColumnAt(tileIndex);

				for (int i = 0; i < tileSize; ++i) {
					System.arraycopy(col, i * TileMap.dataStride, nd, (i
							* TileMap.dataStride * tileSize) + (tileSize
							* TileMap.dataStride) - TileMap.dataStride,
							TileMap.dataStride);
				}

				System.arraycopy(loadRowAt(tileIndex), 0, nd, 0, tileSize
						* TileMap.dataStride);
				// One row up adds tileSize*dataStride to offsetX and one column right subtracts
				// dataStride.
				offsetX += ((tileSize * TileMap.dataStride) - TileMap.dataStride);
			}
				break;

			case 1: {
				// Case 1 mirrors case 0: each cell takes its lower-left neighbour, and the first
				// column and last row are refilled.
				tileIndex += ((tileSize * 3) - 1);
				--startY;
				++startX;

				System.arraycopy(data, tileSize * TileMap.dataStride, nd, 0,
						data.length - tileSize
						* TileMap.dataStride);

				System.arraycopy(nd, 0, nd, TileMap.dataStride, nd.length
						- TileMap.dataStride);

				byte[] col = loadAltColumnAt(tileIndex);

				for (int i = 0; i < tileSize; ++i) {
					System.arraycopy(col, i * TileMap.dataStride, nd, i
							* tileSize * TileMap.dataStride,
							TileMap.dataStride);
				}

				System.arraycopy(loadAltRowAt(tileIndex), 0, nd, nd.length
						- tileSize * TileMap.dataStride, tileSize
						* TileMap.dataStride);

				offsetX -= ((tileSize * TileMap.dataStride) - TileMap.dataStride);
			}
				break;

			case 2: {
				// Case 2: each cell takes its lower-right neighbour, and the last column and last
				// row are refilled.
				tileIndex += ((tileSize * 3) + 1);
				++startX;
				++startY;

				System.arraycopy(data, tileSize * TileMap.dataStride, nd, 0,
						data.length - tileSize
						* TileMap.dataStride);

				System.arraycopy(nd, TileMap.dataStride, nd, 0,
						nd.length - TileMap.dataStride);

				byte[] col = loadColumnAt(tileIndex);

				for (int i = 0; i < tileSize; ++i) {
					System.arraycopy(col, i * TileMap.dataStride, nd, (i
							* TileMap.dataStride * tileSize) + (tileSize
							* TileMap.dataStride) - TileMap.dataStride,
							TileMap.dataStride);
				}

				System.arraycopy(loadAltRowAt(tileIndex), 0, nd,
						nd.length - tileSize
						* TileMap.dataStride, tileSize
						* TileMap.dataStride);

				offsetX -= ((tileSize * TileMap.dataStride)
						+ TileMap.dataStride);
			}
				break;

			case 3: {
				// Case 3: each cell takes its upper-left neighbour, and the first column and first
				// row are refilled.
				tileIndex -= ((tileSize * 3) + 1);
				--startX;
				--startY;

				System.arraycopy(
						data,
						0,
						nd,
						tileSize * TileMap.dataStride,
						data.length - tileSize
						* TileMap.dataStride);

				System.arraycopy(nd, 0, nd, TileMap.dataStride, nd.length
						- TileMap.dataStride);

				byte[] col = loadAltColumnAt(tileIndex);

				for (int i = 0; i < tileSize; ++i) {
					System.arraycopy(col, i * TileMap.dataStride, nd, i
							* tileSize * TileMap.dataStride,
							TileMap.dataStride);
				}

				System.arraycopy(loadRowAt(tileIndex), 0, nd, 0, tileSize
						* TileMap.dataStride);

				offsetX += ((tileSize * TileMap.dataStride) + TileMap.dataStride);
			}
				break;
		}

		return nd;
	}

}
