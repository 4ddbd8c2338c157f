/*
 * setRenderer must run first: it sizes the buffer from Screen and attaches the TileMap that paints
 * into it. scrollTo keeps the buffer holding the world rectangle at (targetX, targetY), and paint
 * copies it to the screen. anchorX/Y is the world coordinate that maps to buffer pixel 0, modulo
 * the buffer size, and offsetX/Y is the buffer pixel shown at the screen's top-left. drawRegion
 * maps world areas to buffer pixels through the anchor, and reset makes the next scrollTo repaint
 * everything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrap-around off-screen buffer: only the strips uncovered by a scroll are
 * repainted, and the buffer is drawn back in four quadrants around the
 * current offset.
 */
public abstract class ScrollBuffer {

	private static Image buffer = null;
	private static Graphics bufferGraphics = null;

	public static int bufferWidth = 0;
	public static int bufferHeight = 0;

	private static int offsetX = 0;
	private static int offsetY = 0;
	private static TileMap renderer;
	private static int lastX = -1;
	private static int lastY = -1;
	private static int anchorX;
	private static int anchorY;

	public static final void setRenderer(TileMap target) {
		renderer = target;

		// Round the screen size up to an even number of pixels.
		bufferWidth = Screen.screenWidth >> 1;
		if ((bufferWidth << 1) < Screen.screenWidth) {
			++bufferWidth;
		}
		bufferWidth <<= 1;

		// Same rounding as the width: a height of 175 gives 87, bumped to 88, then 176.
		bufferHeight = Screen.screenHeight >> 1;
		if ((bufferHeight << 1) < Screen.screenHeight) {
			++bufferHeight;
		}
		bufferHeight <<= 1;

		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
	}

	public static final void reset() {
		lastX = -1;
		lastY = -1;
	}

	/**
	 * Paints only what the move uncovers: first the columns entering on the deltaX side over the
	 * old rows, then the rows entering on the deltaY side over the new columns, so the corner is
	 * painted once.
	 */
	public static final void scrollTo(int targetX, int targetY) {
		if ((lastX == -1 && lastY == -1) || Math.abs(targetX - lastX) > bufferWidth
				|| Math.abs(targetY - lastY) > bufferHeight) {
			// First use or a jump larger than the buffer: repaint everything.
			offsetX = 0;
			offsetY = 0;
			lastX = 0;
			lastY = 0;

			anchorX = targetX;
			anchorY = targetY;

			renderer.paintArea(bufferGraphics, 0, 0, targetX, targetY, bufferWidth, bufferHeight);
		} else {
			final int deltaX = targetX - lastX;
			final int deltaY = targetY - lastY;

			if (deltaX == 0 && deltaY == 0) {
				return;
			}

			int startX;
			int endX;
			final int topY = lastY;
			final int bottomY = lastY + bufferHeight;
			int splitX = lastX;
			int fillEndX = lastX;
			boolean skipVertical = true;

			// World y where the old rows wrap in the buffer: with bufferHeight 200, anchorY 0 and
			// lastY 50 it is 50 + 150 % 200 = 200, so rows 50..199 fill buffer rows 50..199 and
			// later rows wrap to 0; splitting there gives each drawRegion one contiguous buffer
			// range.
			final int vertSplit = (lastY + (bufferHeight - (lastY - anchorY)) % bufferHeight);

			// Moving right uncovers lastX+bufferWidth up to targetX+bufferWidth, e.g. 340..350 for
			// bufferWidth 240, lastX 100 and targetX 110; moving left uncovers targetX up to
			// lastX.
			if (deltaX > 0) {
				startX = lastX + bufferWidth;
				endX = targetX + bufferWidth;
			} else {
				startX = targetX;
				endX = lastX;
			}

			// Horizontal strip, split where it crosses the buffer's wrap edge.
			if (startX != endX) {
				// If the move from lastX to targetX crosses anchorX or anchorX plus or minus
				// bufferWidth, the strip is painted in two halves; between them offsetX advances
				// to fillEndX and, on reaching 0, anchorX moves to fillEndX, so the second half
				// maps against the new anchor.
				if (deltaX > 0) {
					if ((targetX - (anchorX + bufferWidth)) > 0 && (lastX - (anchorX + bufferWidth)) < 0) {
						splitX = anchorX + (bufferWidth << 1);
						fillEndX = anchorX + bufferWidth;
						skipVertical = false;
					} else if ((targetX - anchorX) > 0 && (lastX - anchorX) < 0) {
						splitX = anchorX + bufferWidth;
						fillEndX = anchorX;
						skipVertical = false;
					}

					if (!skipVertical) {
						drawRegion(startX, topY, splitX, vertSplit);
						drawRegion(startX, vertSplit, splitX, bottomY);

						// Adding bufferWidth keeps the sum non-negative before %: offsetX 200 and
						// fillEndX - lastX 40 give (200 + 40 + 240) % 240 = 0.
						offsetX = (offsetX + (fillEndX - lastX) + bufferWidth) % bufferWidth;

						if (offsetX == 0) {
							anchorX = fillEndX;
						}

						drawRegion(splitX, topY, endX, vertSplit);
						drawRegion(splitX, vertSplit, endX, bottomY);
					}
				} else if (deltaX < 0) {
					if ((anchorX - targetX) > 0 && (lastX - anchorX) > 0) {
						splitX = anchorX;
						fillEndX = anchorX;
						skipVertical = false;
					} else if ((anchorX - bufferWidth - targetX) > 0 && (lastX - (anchorX - bufferWidth)) > 0) {
						splitX = anchorX - bufferWidth;
						fillEndX = anchorX - bufferWidth;
						skipVertical = false;
					}

					if (!skipVertical) {
						drawRegion(splitX, topY, endX, vertSplit);
						drawRegion(splitX, vertSplit, endX, bottomY);

						offsetX = (offsetX + (fillEndX - lastX) + bufferWidth) % bufferWidth;

						if (offsetX == 0) {
							anchorX = fillEndX;
						}

						drawRegion(startX, topY, splitX, vertSplit);
						drawRegion(startX, vertSplit, splitX, bottomY);
					}
				}

				if (skipVertical) {
					drawRegion(startX, topY, endX, vertSplit);
					drawRegion(startX, vertSplit, endX, bottomY);
				}
			}

			final int rightX = targetX + bufferWidth;
			int startY;
			int endY;

			if (deltaY > 0) {
				startY = lastY + bufferHeight;
				endY = targetY + bufferHeight;
			} else {
				startY = targetY;
				endY = lastY;
			}

			// World x where the new columns wrap in the buffer, the x counterpart of vertSplit,
			// used to split the row strip.
			final int horizSplit = targetX + (bufferWidth - (targetX - anchorX)) % bufferWidth;

			int splitY = lastY;
			int fillEndY = lastY;
			boolean skipHorizontal = true;

			// Vertical strip, split the same way along the y axis.
			if (startY != endY) {
				if (deltaY > 0) {
					if ((targetY - (anchorY + bufferHeight)) > 0 && (lastY - (anchorY + bufferHeight)) < 0) {
						splitY = anchorY + (bufferHeight << 1);
						fillEndY = anchorY + bufferHeight;
						skipHorizontal = false;
					} else if ((targetY - anchorY) > 0 && (lastY - anchorY) < 0) {
						splitY = anchorY + bufferHeight;
						fillEndY = anchorY;
						skipHorizontal = false;
					}

					if (!skipHorizontal) {
						drawRegion(targetX, startY, horizSplit, splitY);
						drawRegion(horizSplit, startY, rightX, splitY);

						offsetY = (offsetY + (fillEndY - lastY) + bufferHeight) % bufferHeight;

						if (offsetY == 0) {
							anchorY = fillEndY;
						}

						drawRegion(targetX, splitY, horizSplit, endY);
						drawRegion(horizSplit, splitY, rightX, endY);
					}
				} else if (deltaY < 0) {
					if ((anchorY - targetY) > 0 && (lastY - anchorY) > 0) {
						splitY = anchorY;
						fillEndY = anchorY;
						skipHorizontal = false;
					} else if ((anchorY - bufferHeight - targetY) > 0 && (lastY - (anchorY - bufferHeight)) > 0) {
						splitY = anchorY - bufferHeight;
						fillEndY = anchorY - bufferHeight;
						skipHorizontal = false;
					}

					if (!skipHorizontal) {
						drawRegion(targetX, splitY, horizSplit, endY);
						drawRegion(horizSplit, splitY, rightX, endY);

						offsetY = (offsetY + (fillEndY - lastY) + bufferHeight) % bufferHeight;

						if (offsetY == 0) {
							anchorY = fillEndY;
						}

						drawRegion(targetX, startY, horizSplit, splitY);
						drawRegion(horizSplit, startY, rightX, splitY);
					}
				}

				if (skipHorizontal) {
					drawRegion(targetX, startY, horizSplit, endY);
					drawRegion(horizSplit, startY, rightX, endY);
				}
			}

			// Applies the rest of the move after fillEnd; with no split fillEnd equals last, so
			// the whole delta applies, e.g. offsetX 10, lastX 100 and targetX 110 give 20.
			offsetX = (offsetX + (targetX - fillEndX) + bufferWidth) % bufferWidth;
			offsetY = (offsetY + (targetY - fillEndY) + bufferHeight) % bufferHeight;

			// At offset 0 the target is congruent to the anchor, so re-basing the anchor there
			// keeps the mapping and keeps the anchor near the view, which the wrap tests above
			// compare against.
			if (offsetX == 0) {
				anchorX = targetX;
			}

			if (offsetY == 0) {
				anchorY = targetY;
			}
		}

		lastX = targetX;
		lastY = targetY;
	}

	/**
	 * Shows only the source rectangle at (destX, destY) by clipping to it and drawing the whole
	 * image shifted, then resets the clip to the buffer size.
	 */
	private static void drawClipped(Graphics graphics, Image source, int srcX, int srcY, int width, int height, int destX,
			int destY) {
		graphics.setClip(destX, destY, width, height);
		graphics.drawImage(source, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, bufferWidth, bufferHeight);
	}

	private static void drawRegion(int srcX, int srcY, int srcX2, int srcY2) {
		// Map world coordinates to their wrapped position in the buffer.
		final int xPixel = (srcX - anchorX + bufferWidth) % bufferWidth;
		final int yPixel = (srcY - anchorY + bufferHeight) % bufferHeight;

		// Sizes from 0 up to the buffer size pass unchanged; a zero size skips painting.
		final int width = (srcX2 - srcX) % (bufferWidth + 1);
		final int height = (srcY2 - srcY) % (bufferHeight + 1);

		if (width != 0 && height != 0) {
			renderer.paintArea(bufferGraphics, xPixel, yPixel, srcX, srcY, width, height);
		}
	}

	/**
	 * With bufferWidth 240 and offsetX 40, buffer columns 40..239 go to screen 0..199 and columns
	 * 0..39 to 200..239; rows split the same way.
	 */
	public static final void paint(Graphics graphics) {
		int bufferSplitX = bufferWidth - offsetX;
		int bufferSplitY = bufferHeight - offsetY;

		drawClipped(graphics, buffer, 0, 0, offsetX, offsetY, 0 + bufferSplitX, 0 + bufferSplitY);
		drawClipped(graphics, buffer, offsetX, 0, bufferSplitX, offsetY, 0, 0 + bufferSplitY);
		drawClipped(graphics, buffer, 0, offsetY, offsetX, bufferSplitY, 0 + bufferSplitX, 0);
		drawClipped(graphics, buffer, offsetX, offsetY, bufferSplitX, bufferSplitY, 0, 0);
	}
}
