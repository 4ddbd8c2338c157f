package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameObject {
   public long id;
   public int x;
   public int y;
   public int startX;
   public int startY;
   public short cell;
   public short size;
   public boolean visible;
   public boolean selected;
   public boolean active;
   public String name;
   public byte level;
   public byte state;
   public byte stage;
   public short width;
   public static byte mode;

   public GameObject() {
      this.visible = true;
      this.active = true;
   }

   public void draw(Graphics g) {
   }

   public void drawOverlay(Graphics g) {
   }

   public void update() {
   }

   public int screenX() {
      // Screen x takes away the view scroll and originY, then adds originX.
      return this.x - TileMap.viewX - TileMap.originY + TileMap.originX;
   }

   public int screenY() {
      // The object is raised by the tile height at (cell, size) times heightStep; subclasses store
      // grid X in cell and grid Y in size.
      return this.y - TileMap.viewY - TileMap.getHeight(this.cell, this.size) * TileMap.heightStep;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   static {
      // Mode 0 makes Minion.draw show every minion's name.
      mode = 0;
   }
}
