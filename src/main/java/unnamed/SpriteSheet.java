package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite sheet image loader and renderer.
//
// SpriteSheet loads an image and renders individual frames from it
// using a grid layout. The image is divided into columns and rows; each
// frame is identified by a 0-based index, which determines its column
// and row position.
//
// Sheets with 32x45 frames or a frame height of 28 are loaded directly
// through Image.createImage (loadImage); all others go through
// Resources.loadImage.
public final class SpriteSheet {

    // The underlying loaded image.
    private Image image;
    // Width of a single frame in pixels.
    public short frameWidth = 0;
    // Height of a single frame in pixels.
    public short frameHeight = 0;
    // Number of frame columns in the sheet.
    private byte columns = 0;
    // Number of frame rows in the sheet.
    private byte rows = 0;

    // Create a grid sheet from a file, dividing it into uniform frames.
    public SpriteSheet(String filename, int fw, int fh) {
        // A zero frame size returns early with no image, so drawFrame draws nothing and avoids
        // dividing by zero.
        if (fw == 0 || fh == 0) {
            return;
        }

        this.frameWidth = (short) fw;
        this.frameHeight = (short) fh;

        // This pair of sizes loads through Image.createImage, where an I/O error leaves image null;
        // a missing image returns early below, like a zero frame size.
        if ((this.frameWidth == 32 && this.frameHeight == 45) || this.frameHeight == 28) {
            // A frame height of 28 is used as 27.
            if (this.frameHeight == 28) {
                // The grid is cut at 27-pixel rows, so each row step and the row count follow 27,
                // not 28.
                this.frameHeight = 27;
            }
            this.image = loadImage(filename);
        } else {
            this.image = Resources.loadImage(filename);
        }
        if (this.image == null) {
            return;
        }

        // The counts are cast to byte, so more than 127 columns or rows wraps around.
        this.columns = (byte) (this.image.getWidth() / this.frameWidth);
        this.rows = (byte) (this.image.getHeight() / this.frameHeight);
    }

    // Create a single-frame sheet covering the whole image.
    public SpriteSheet(String filename, boolean single) {
        this.image = Resources.loadImage(filename);
        if (this.image == null) {
            return;
        }
        this.frameWidth = (short) image.getWidth();
        this.frameHeight = (short) image.getHeight();
        this.columns = 1;
        this.rows = 1;
    }

    // Render frame `index` at (x, y) with the given orientation.
    public final void drawFrame(Graphics g, int x, int y, int index, int orientation) {
        if (image != null) {
            // columns is 0 when the image is narrower than one frame, so this throws
            // ArithmeticException.
            int srcX = frameWidth * (index % columns);
            int srcY = (index / columns) * frameHeight;
            // Anchor 20 is TOP|LEFT.
            Resources.drawRegion(g, image, srcX, srcY, frameWidth, frameHeight, orientation, x, y, 20);
        }
    }

    // Load an image with Image.createImage; returns null on an I/O error.
    private static Image loadImage(String filename) {
        Image img = null;
        try {
            img = Image.createImage(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }
}
