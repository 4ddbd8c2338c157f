/*
 * Map marker of kind 1 that draws an icon, two overlay icons and its name label, and marks its
 * grid cell with the decor flag on each update. The label shows when alwaysShow is set, the
 * controlled unit stands on the marker's cell, or blinkTimer is at most -98.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.Game;
import main.Loader;

public final class TargetMarker extends GameObject {

   int color = 16777215;
   public short icon;
   // Counts up from -108 and wraps at 127; values near -128 show the label
   private byte blinkTimer = -108;
   public static boolean alwaysShow;


   public TargetMarker() {
      this.kind = 1;
   }

   public final void draw(Graphics graphics) {
      Game.icons.drawIcon(graphics, this.icon, this.screenX() - 8, this.screenY() - 8, 0);
      Game.icons.drawIcon(graphics, TemplateUtil.iconBase + 44, this.screenX() - 8 + Loader.scale(10), this.screenY() - 10 + Loader.scale(5), 0);
      Game.icons.drawIcon(graphics, TemplateUtil.iconBase + 45, this.screenX() - 8 + Loader.scale(10), this.screenY() - 12 + Loader.scale(5), 0);
      // In the normal cycle the label shows for the 11 values -108 to -98; after triggerBlink it
      // shows for 31, from -128 to -98.
      if(alwaysShow || this.gridY == Game.canvas.controlled.gridY && this.gridX == Game.canvas.controlled.gridX || this.blinkTimer - -128 <= 30) {
         Loader.drawText(graphics, this.name, this.screenX() + 8, this.screenY() - 40, 0, this.color, Graphics.HCENTER | Graphics.TOP);
      }

   }

   public final void update() {
      ++this.blinkTimer;
      if(this.blinkTimer == 127) {
         this.blinkTimer = -108;
      }

      TileMap.setDecorFlag(this.gridX, this.gridY, true);
   }

   public final void triggerBlink() {
      this.blinkTimer = -128;
   }

   public final boolean isBlinking() {
      // Right after triggerBlink this is false for 20 updates, until the timer climbs past -108.
      return this.blinkTimer > -108;
   }
}
