package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameObject {
   public long id;
   public int x;
   public int y;
   public int startX;
   public int startY;
   public short gridX;
   public short gridY;
   public boolean visible;
   public boolean selected;
   public boolean active;
   public String name;
   public int level;
   public byte kind;
   public byte state;
   public boolean selectable = true;
   public boolean friendly;
   public boolean spriteEnabled = true;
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
      // Screen x takes away the view scroll and worldOriginX, then adds originX.
      return this.x - TileMap.viewX - TileMap.worldOriginX + TileMap.originX;
   }

   public int screenY() {
      // The object is raised by the tile height at (gridX, gridY) times heightStep.
      return this.y - TileMap.viewY - TileMap.getHeight(this.gridX, this.gridY) * TileMap.heightStep;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final boolean isActive() {
      return this.active;
   }

   static {
      // Mode 0 makes Minion.draw show every minion's name.
      mode = 0;
   }
}
