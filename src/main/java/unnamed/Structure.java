/*
 * Structure is a Unit (kind 2) that loads itself from one stream record read in a fixed order. It
 * registers with EntityManager, flags its tile, sets its action stage and picks a label offset
 * based on typeId. paintOverlay shows a hint bubble until displayTicks passes 50. refresh has to
 * run after hintLines is set so that the bubble height matches the number of lines.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import main.Game;

public final class Structure extends Unit {
   public int displayTicks;
   public boolean showHint;
   private int hintHeight;
   public String[] hintLines;
   /**
    * Each typeId below 50 uses entry typeId % 19, so typeId 20 gets index 1, which is 48.
    */
   private static byte[] labelOffsets = new byte[]{20, 48, 50, 54, 51, 25, 25, 25, 35, 42, 28, 32, 32, 45, 45, 38, 15, 20, 25};

   public Structure() {
      int[] palette = new int[]{16776960, 16711935, 16711680, 65535, 65280};
      this.hintHeight = 0;
      this.kind = 2;
   }

   public final void loadState(DataInputStream stream) {
      try {
         this.id = stream.readLong();
         this.typeId = stream.readShort();
         // This short is read and thrown away to keep the record aligned.
         stream.readShort();
         this.x = stream.readInt();
         this.y = stream.readInt();
         this.startX = this.x;
         this.startY = this.y;
         this.selected = stream.readByte() == 1;
         this.cost = stream.readShort();
         this.name = stream.readUTF();
         this.currentHp = stream.readInt();
         this.attack = stream.readInt();
         this.defense = stream.readInt();
         this.maxHp = stream.readInt();
         this.attackRange = stream.readInt();
         this.moveSpeed = stream.readInt();
         this.setCategory(stream.readByte());
         this.stepSize[0] = stream.readByte();
         // The step size is capped at 10, and the half step is derived from the capped value.
         if (this.stepSize[0] > 10) {
            this.stepSize[0] = 10;
         }

         this.stepSize[1] = (byte)(this.stepSize[0] >> 1);
         this.rarity = stream.readByte();
         this.harvestable = stream.readBoolean();
         this.gridX = this.prevGridX = TileMap.toGridX(this.x, this.y);
         this.gridY = this.prevGridY = TileMap.toGridY(this.x, this.y);
         TileMap.setDecorFlag(this.gridX, this.gridY, true);
         // Registration happens before the stage and active bytes are read, so a failure after
         // this point still leaves the structure registered.
         EntityManager.addEntity(this);
         byte rawStage = stream.readByte();
         byte stage;
         // A stored stage above zero is shifted down by one: 3 gives 2 and 1 gives 0. A stage of
         // zero or below gives 1.
         if (rawStage > 0) {
            stage = (byte)(rawStage - 1);
         } else {
            stage = 1;
         }

         this.setAction(stage);
         // The active flag from the stream replaces the default of true.
         this.active = stream.readByte() == 1;
         if (this.typeId < 50) {
            this.labelOffset = labelOffsets[this.typeId % 19];
         } else if (this.typeId < 399) {
            // Types from 50 to 398 use priceOf(typeId) + 5.
            this.labelOffset = (short)(Game.unitTable.priceOf(this.typeId) + 5);
         } else {
            this.applyType(this.typeId);
            // Stats default to 1 and the first 7 appearance are copied in. Index 5 is zeroed so it
            // adds nothing to the sum.
            byte[] stats = new byte[]{1, 1, 1, 1, 1, 1, 1};
            System.arraycopy(this.appearance, 0, stats, 0, 7);
            stats[5] = 0;
            this.labelOffset = (byte)(sumFrom(0, stats) + TextStyle.lineHeight + (this.isBoosted ? 10 : 0));
            // Types 501 and 502 replace the computed value with fixed offsets, including any
            // boost.
            if (this.typeId == 501) {
               this.labelOffset = (short)(60 + TextStyle.lineHeight);
            } else if (this.typeId == 502) {
               this.labelOffset = (short)(30 + TextStyle.lineHeight);
            }
         }

         // Any typeId above 2000 ends up with offset 25, whatever the branches above set.
         if (this.typeId > 2000) {
            this.labelOffset = 25;
         }

         this.setFacing(this.facing);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void draw(Graphics g) {
      super.draw(g);
   }

   public final void refresh() {
      // hintLines must be non-null here. For example, 3 lines at a lineHeight of 12 give 36.
      this.hintHeight = this.hintLines.length * TextStyle.lineHeight;
   }

   public final void paintOverlay(Graphics g) {
      if (this.showHint) {
         // The counter is compared before it is incremented, so starting from 0 the hint is drawn
         // 52 times, and it is hidden on the last of those draws. This method never resets
         // displayTicks.
         if (this.displayTicks++ > 50) {
            this.showHint = false;
         }

         byte bubbleWidth = 80;
         int height = this.hintHeight;
         // The 80-pixel bubble ends 18 pixels left of screenX.
         int left = this.screenX() - 18 - 80;
         int top = this.screenY() - this.labelOffset - 5;
         Node.drawBubble(g, this.hintLines, bubbleWidth, height, left, top, (byte)1);
      }
   }
}
