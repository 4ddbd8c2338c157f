/*
 * Minion is a Unit (kind 4) that is created from one stream record and refreshed from later
 * records. The constructor reads an id, removes any entity that already has that id, reads the
 * fields, looks up its target unit by id, registers itself and sets its label offset. readUpdate
 * reads the same fields without the id and does not register again. draw adds a name label to the
 * base drawing, plus an optional health bar and an upgrade bubble that clears itself after a few
 * frames.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import main.Game;
import main.Loader;

public final class Minion extends Unit {
   /**
    * This default is overwritten by the colour read from the stream.
    */
   private int nameColor;
   public long targetId;
   Unit target;
   public String[] upgradeLabel;
   public static boolean showProgressBar = false;
   /** Types under 399: 12 entries per type, the first picking a levelTable row whose first value is the unit table key. None ship. */
   private static short[] offsetTable = new short[399 * 12];
   private static short[][] levelTable = {{0}};
   public boolean showUpgrade;

   public Minion(DataInputStream stream) {
      this.nameColor = 22014;
      this.upgradeLabel = new String[]{"Nâng cấp!"};

      try {
         this.id = stream.readLong();
         // Removing the old entity first means the new minion replaces it and never sits beside it
         // under the same id.
         if (EntityManager.findEntityById(this.id) != null) {
            EntityManager.removeEntity(EntityManager.findEntityById(this.id));
         }

         this.x = stream.readInt();
         this.y = stream.readInt();
         this.startX = this.x;
         this.startY = this.y;
         this.currentHp = stream.readInt();
         this.maxHp = stream.readInt();
         this.selected = stream.readByte() == 1;
         this.stepSize[0] = stream.readByte();
         // The step size is capped at 10 but has no lower bound: 14 becomes 10, which gives a half
         // step of 5.
         if (this.stepSize[0] > 10) {
            this.stepSize[0] = 10;
         }

         this.stepSize[1] = (byte)(this.stepSize[0] >> 1);
         this.targetId = stream.readLong();
         // The target is resolved only at read time, so a unit added with this id later is not
         // picked up until the next readUpdate.
         this.target = (Unit)EntityManager.findEntityById(this.targetId);
         this.cost = stream.readShort();
         this.name = stream.readUTF();
         this.typeId = stream.readShort();
         this.nameColor = stream.readInt();
         // The previous grid cell is set equal to the current one, so no cell change is pending
         // after loading.
         this.gridX = this.prevGridX = TileMap.toGridX(this.x, this.y);
         this.gridY = this.prevGridY = TileMap.toGridY(this.x, this.y);
         TileMap.setDecorFlag(this.gridX, this.gridY, true);
         this.setAction((byte)1);
         this.kind = 4;
         EntityManager.addEntity(this);
         if (this.typeId < 399) {
            // offsetTable is all zeros and levelTable has the single row {0}, so every typeId
            // below 399 gets priceOf(0) + lineHeight.
            this.labelOffset = (short)(Game.unitTable.priceOf(levelTable[offsetTable[this.typeId * 12]][0]) + TextStyle.lineHeight);
         } else {
            // Types 399 and above use their appearance values: the first 7 are copied over
            // defaults of 1, and index 5 is zeroed so it adds nothing to the sum.
            this.applyType(this.typeId);
            byte[] stats = new byte[]{1, 1, 1, 1, 1, 1, 1};
            System.arraycopy(this.appearance, 0, stats, 0, 7);
            stats[5] = 0;
            this.labelOffset = (short)(sumFrom(0, stats) + TextStyle.lineHeight);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * The fields follow the constructor's layout after the id. typeId may change here, but
    * applyType and labelOffset are not recomputed.
    */
   public final void readUpdate(DataInputStream stream) {
      try {
         this.x = stream.readInt();
         this.y = stream.readInt();
         this.startX = this.x;
         this.startY = this.y;
         this.currentHp = stream.readInt();
         this.maxHp = stream.readInt();
         this.selected = stream.readByte() == 1;
         this.stepSize[0] = stream.readByte();
         if (this.stepSize[0] > 10) {
            this.stepSize[0] = 10;
         }

         this.stepSize[1] = (byte)(this.stepSize[0] >> 1);
         this.targetId = stream.readLong();
         this.target = (Unit)EntityManager.findEntityById(this.targetId);
         this.cost = stream.readShort();
         this.name = stream.readUTF();
         this.typeId = stream.readShort();
         this.nameColor = stream.readInt();
         this.gridX = this.prevGridX = TileMap.toGridX(this.x, this.y);
         this.gridY = this.prevGridY = TileMap.toGridY(this.x, this.y);
         TileMap.setDecorFlag(this.gridX, this.gridY, true);
         this.setAction((byte)1);
         this.kind = 4;
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final void draw(Graphics g) {
      super.draw(g);
      // In mode 0 every minion shows its name. In any other mode only minions whose target is the
      // player character do. A selected minion uses a different colour.
      if (GameObject.mode == 0) {
         Loader.drawText(g, this.name, this.screenX(), this.screenY() - this.labelOffset - 4, 0, this.selected ? 16711680 : this.nameColor, 17);
      } else if (this.targetId == PlayerCharacter.instance.id) {
         Loader.drawText(g, this.name, this.screenX(), this.screenY() - this.labelOffset - 4, 0, this.selected ? 16711680 : this.nameColor, 17);
      }

      if (showProgressBar) {
         g.setColor(11900001);
         // The bar width is currentHp*20/maxHp: at 30 of 60 HP the outline is 10 pixels wide and
         // the fill is 9.
         g.drawRoundRect(this.screenX() - 10, this.screenY() - this.labelOffset - 5 + TextStyle.lineHeight, this.currentHp * 20 / this.maxHp, 3, 2, 2);
         g.setColor(16713264);
         g.fillRect(this.screenX() - 9, this.screenY() - this.labelOffset + TextStyle.lineHeight - 4, this.currentHp * 20 / this.maxHp - 1, 2);
      }

      if (this.showUpgrade) {
         // The bubble is as wide as the label's length times charWidth and is centred by shifting
         // it left by half that width.
         Node.drawBubble(g, this.upgradeLabel, this.upgradeLabel[0].length() * TextStyle.charWidth, TextStyle.lineHeight + 1, this.screenX() - (this.upgradeLabel[0].length() * TextStyle.charWidth >> 1), this.screenY() - this.labelOffset - TextStyle.lineHeight - 1, (byte)0);
         // The bubble is cleared on the first drawn frame where frameCount % 10 is 9, so it stays
         // up for at most 10 frames.
         if (Game.frameCount % 10 > 8) {
            this.showUpgrade = false;
         }
      }
   }
}
