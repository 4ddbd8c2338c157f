/*
 * Crop is a Unit (kind 0) that builds itself from one record read in a fixed order from a
 * DataInputStream. After the fields are read it works out its appearance, label offset and grid
 * cell, registers with EntityManager and flags its tile. If an IOException happens partway, it is
 * caught and ignored: fields read so far stay set, and the later steps, including registration,
 * are skipped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import main.Game;
import main.Loader;

public final class Crop extends Unit {
   public Crop() {
      this.kind = 0;
   }

   public final void loadState(DataInputStream stream) {
      try {
         this.id = stream.readLong();
         this.x = stream.readInt();
         this.y = stream.readInt();
         this.startX = this.x;
         this.startY = this.y;
         this.selected = stream.readByte() == 1;
         this.variant = stream.readByte();
         // One byte is read and thrown away so that the following fields stay aligned with the
         // record layout.
         stream.readByte();
         this.spriteIndex = stream.readByte();
         if (this.spriteIndex == 2) {
            this.spriteIndex = 1;
         } else {
            this.spriteIndex = 0;
         }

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
         // The second step size is half the first, using an arithmetic shift: 7 gives 3 and -3
         // gives -2.
         this.stepSize[1] = (byte)(this.stepSize[0] >> 1);
         this.growthRate = stream.readByte();
         String statText = stream.readUTF();
         this.appearance = Loader.loadBytes(statText);
         // This replaces the sprite index read earlier; appearance needs at least 8 entries.
         this.spriteIndex = (byte)(this.appearance[7] >> 1);
         this.level = stream.readByte();
         // The same text is parsed a second time here, and the label offset is sumFrom over those
         // values plus the text line height.
         this.labelOffset = (byte)(sumFrom(0, Loader.loadBytes(statText)) + TextStyle.lineHeight);
         this.gridX = TileMap.toGridX(this.x, this.y);
         this.gridY = TileMap.toGridY(this.x, this.y);
         // The object is registered only after every field is read. Facing 0 and action 1 are
         // applied after that.
         EntityManager.addEntity(this);
         TileMap.setDecorFlag(this.gridX, this.gridY, true);
         this.setFacing((byte)0);
         this.setAction((byte)1);
      } catch (IOException e) {
      }
   }
}
