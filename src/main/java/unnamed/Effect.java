/*
 * Effect is an animation drawn from the frames in EffectManager.motions[type]. It sits either at a
 * fixed world point or on a GameObject that it follows. Each advance moves to the next frame. A
 * repeating effect wraps back to frame 0, while a one-shot effect stops wrapping and reports
 * finished at its last frame. Both constructors start frame at -1, so the first advance shows
 * frame 0, and draw also clamps -1 to 0 if it runs first. drawTransformed is a separate helper
 * that draws an ARGB pixel region under a Sprite transform by building a rearranged copy of the
 * pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import main.Game;
import main.Loader;

public class Effect {
   public GameObject target;
   public byte frame;
   public int x;
   public int y;
   public int type;
   public boolean oneShot;

   public Effect() {
   }

   // Draws an ARGB region, applying the given sprite transform by rearranging the pixels first.
   public static void drawTransformed(Graphics g, int[] src, int offset, int srcWidth, int x, int y, int width, int height, int transform) {
      // Only row - startRow, which runs from 0 to height-1, is ever used, so startRow just shifts
      // the loop counter. buf holds one source row at a time and out holds the rearranged region.
      int startRow = offset / width;
      int[] buf = new int[width];
      int[] out = new int[width * height];
      if (transform == Sprite.TRANS_NONE) {
         g.drawRGB(src, offset, srcWidth, x, y, width, height, true);
      } else {
         int row;
         // Source pixel (r, c) goes to out index (height-1-r) + c*height, so the output is height
         // wide and width tall. With width 3 and height 2, pixel (0,0) lands at index 1 and pixel
         // (1,2) at index 4.
         if (transform == Sprite.TRANS_ROT90) {
            for (row = startRow; row < startRow + height; row++) {
               System.arraycopy(src, offset + (row - startRow) * srcWidth, buf, 0, width);
               for (int col = 0; col < width; col++) {
                  out[height - (row - startRow) - 1 + col * height] = buf[col];
               }
            }

            g.drawRGB(out, 0, height, x, y, height, width, true);
         } else if (transform == Sprite.TRANS_ROT180) {
            // Each row is reversed and written bottom-up, which turns the region upside down and
            // flips it left to right.
            for (row = startRow; row < startRow + height; row++) {
               System.arraycopy(src, offset + (row - startRow) * srcWidth, buf, 0, width);
               reverse(buf);
               System.arraycopy(buf, 0, out, (height - 1 - row + startRow) * width, width);
            }

            g.drawRGB(out, 0, width, x, y, width, height, true);
         } else if (transform == Sprite.TRANS_ROT270) {
            // The row is reversed before the r + c*height mapping, so output row c, column r holds
            // source pixel (r, width-1-c).
            for (row = startRow; row < startRow + height; row++) {
               System.arraycopy(src, offset + (row - startRow) * srcWidth, buf, 0, width);
               reverse(buf);

               for (int col = 0; col < width; col++) {
                  out[row - startRow + col * height] = buf[col];
               }
            }

            g.drawRGB(out, 0, height, x, y, height, width, true);
         } else if (transform == Sprite.TRANS_MIRROR_ROT180) {
            // The rows are copied unreversed and bottom-up, which only flips the region
            // vertically.
            for (row = startRow; row < startRow + height; row++) {
               System.arraycopy(src, offset + (row - startRow) * srcWidth, out, (height - 1 - row + startRow) * width, width);
            }

            g.drawRGB(out, 0, width, x, y, width, height, true);
         } else if (transform == Sprite.TRANS_MIRROR) {
            // Each row is reversed in place in its own position, giving a left-right flip.
            for (row = startRow; row < startRow + height; row++) {
               System.arraycopy(src, offset + (row - startRow) * srcWidth, buf, 0, width);
               reverse(buf);
               System.arraycopy(buf, 0, out, (row - startRow) * width, width);
            }

            g.drawRGB(out, 0, width, x, y, width, height, true);
         } else if (transform == Sprite.TRANS_MIRROR_ROT90) {
            // This uses the same mapping as TRANS_ROT90, but applied to reversed rows.
            for (row = startRow; row < startRow + height; row++) {
               System.arraycopy(src, offset + (row - startRow) * srcWidth, buf, 0, width);
               reverse(buf);

               for (int col = 0; col < width; col++) {
                  out[height - (row - startRow) - 1 + col * height] = buf[col];
               }
            }

            g.drawRGB(out, 0, height, x, y, height, width, true);
         } else if (transform == Sprite.TRANS_MIRROR_ROT270) {
            // This uses the same mapping as TRANS_ROT270, but without reversing the rows.
            for (row = startRow; row < startRow + height; row++) {
               System.arraycopy(src, offset + (row - startRow) * srcWidth, buf, 0, width);

               for (int col = 0; col < width; col++) {
                  out[row - startRow + col * height] = buf[col];
               }
            }

            // Any transform value not listed above draws nothing.
            g.drawRGB(out, 0, height, x, y, height, width, true);
         }
      }
   }

   // Reverses the array in place.
   private static void reverse(int[] values) {
      // For an odd length, the middle element stays where it is.
      int length = values.length;
      int half = length / 2;
      int last = length - 1;

      for (int i = 0; i < half; i++) {
         int tmp = values[i];
         values[i] = values[last - i];
         values[last - i] = tmp;
      }
   }

   /**
    * x and y are world coordinates, which draw shifts by the view scroll. When Game.legacyTypes is
    * set, type 21 is remapped to 25 and type 18 to 17 before it is stored.
    */
   public Effect(int x, int y, int type, boolean oneShot) {
      this.frame = -1;
      this.x = x;
      this.y = y;
      if (Game.legacyTypes) {
         if (type == 21) {
            type = 25;
         } else if (type == 18) {
            type = 17;
         }
      }

      this.type = type;
      this.oneShot = oneShot;
   }

   /**
    * The position comes from the target's screen coordinates each time the effect is drawn, so the
    * effect moves with the target.
    */
   public Effect(GameObject target, int type, boolean oneShot) {
      this.frame = -1;
      this.target = target;
      if (Game.legacyTypes) {
         if (type == 21) {
            type = 25;
         } else if (type == 18) {
            type = 17;
         }
      }

      this.type = type;
      this.oneShot = oneShot;
   }

   boolean isFinished() {
      // A repeating effect never reports finished; a one-shot one does once frame reaches the
      // last index.
      return !this.oneShot ? false : this.frame >= EffectManager.motions[this.type].length - 1;
   }

   public void update() {
      this.advance();
   }

   public void advance() {
      // A one-shot effect is not wrapped, so its frame keeps counting upward; isFinished is what
      // reports that it is done.
      this.frame++;

      // Repeating effects wrap to 0 when frame passes length-1; for a 4-frame motion, frames go
      // 0, 1, 2, 3, 0.
      if (!this.oneShot && this.frame >= EffectManager.motions[this.type].length) {
         this.frame = 0;
      }
   }

   public void draw(Graphics g) {
      if (this.frame < 0) {
         this.frame = 0;
      }

      // For type 0 on the unit that is currently controlled, with highlighting on, the whole
      // screen is covered with a translucent dark polygon before the sprite is drawn.
      if (this.type == 0 && Game.highlightSelected && this.target != null && this.target == Game.canvas.controlled) {
         com.nokia.mid.ui.DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{0, 0, Screen.screenWidth, Screen.screenWidth}, 0, new int[]{0, Screen.screenHeight, Screen.screenHeight, 0}, 0, 4, 0x65000000);
      }

      // A fixed effect subtracts only the view scroll, while a target's screenX also applies the
      // world origin offsets.
      if (this.target == null) {
         Loader.drawSprite(g, EffectManager.motions[this.type][this.frame], this.x - TileMap.viewX, this.y - TileMap.viewY, false);
      } else {
         Loader.drawSprite(g, EffectManager.motions[this.type][this.frame], this.target.screenX(), this.target.screenY(), false);
      }
   }
}
