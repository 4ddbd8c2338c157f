package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Game;
import main.Loader;

/**
 * A unit on the map: the base of the player, other players, companions, followers, minions and
 * structures. It walks toward a target position step by step, keeps its status and action, its
 * facing and a speech bubble, and draws itself with its name, title and hp.
 */
public class Unit extends GameObject {
   public static byte globalFlag;
   public static byte globalLevel;

   public int hp, mp, energy, rage, hpLimit, energyLimit, rageLimit;
   public int currentHp, maxHp, attack, defense, attackRange, moveSpeed, speed;
   public int sx, sy, sz;
   public short frame, cost, typeId, labelOffset, sprite;
   public byte facing, action, face, team, spriteIndex, variant, rarity, growthRate, category, job, weaponType, badge, renderMode, autoDirection, maxHeight;
   public short prevGridX, prevGridY, targetRow, targetCol;
   public byte[] appearance = new byte[8];
   public byte[] stepSize = {8, 4};
   public byte[] offsets = new byte[2];
   public String title, tag;
   public boolean alive = true, harvestable, inParty, flagged, special, isBoosted, canWalk = true;
   public boolean onRoute, autoMove, fighting, noClip, expired, dirty, animating;
   private int actionTicks;
   /** The path being walked: Segments from the goal back to the next cell, taken from the end. */
   public Vector path = new Vector();
   /** The unit this one faces while it fights. */
   public Unit linked;
   /** The pixel position moveTo walks toward. */
   public int destX, destY;
   /** True while moveTo's walk is under way. */
   public boolean walking;
   private String[] speech;
   private long speechEnd;

   public Unit() {
   }

   public final boolean isAlive() {
      return this.alive;
   }

   /** Places the unit at once, marks its new cell for drawing and clears the old one (leaveCell). */
   public void setPosition(int x, int y) {
      // The old cell is kept so it can be cleared once the unit's own gridX/gridY point elsewhere,
      // because leaveCell would otherwise still find this unit standing there.
      int oldX = this.gridX, oldY = this.gridY;
      this.x = this.destX = x;
      this.y = this.destY = y;
      // Placing ends any walk in progress; destX/destY now equal x/y, so update takes no step back
      // toward an older target.
      this.walking = false;
      this.gridX = TileMap.toGridX(x, y);
      this.gridY = TileMap.toGridY(x, y);
      // The old cell is cleared before the new one is set. If both are the same cell, the next
      // line sets the bit again.
      leaveCell(oldX, oldY);
      TileMap.setDecorFlag(this.gridX, this.gridY, true);
   }

   /**
    * Clears the decor bit of a cell a unit has left. TileMap draws entities only on cells with the
    * bit, so it stays while any entity still stands there.
    */
   static void leaveCell(int gridX, int gridY) {
      // Any entity on the cell keeps the bit, this unit included if it still stands there. Null
      // entries are skipped.
      for (int i = EntityManager.getEntityCount() - 1; i >= 0; i--) {
         GameObject e = EntityManager.getEntity(i);
         if (e != null && e.gridX == gridX && e.gridY == gridY) {
            return;
         }
      }
      TileMap.setDecorFlag(gridX, gridY, false);
   }

   /** Walks toward the pixel position (x, y), one step per update. */
   public void moveTo(int x, int y) {
      this.destX = x;
      this.destY = y;
      // A target equal to the current position starts no walk and leaves the action unchanged.
      this.walking = x != this.x || y != this.y;
      if (this.walking) {
         this.setAction((byte) 1);
      }
   }

   /** Walks the map path to the cell (row = gridX, col = gridY); remote asks the server when no local path is found. */
   public void moveTo(short row, short col, boolean remote) {
      this.targetRow = row;
      this.targetCol = col;
      // The previous path is replaced, not extended. A step already under way still finishes,
      // because walking is left as it is.
      this.path = TileMap.findPath(this.gridX, this.gridY, row, col, remote);
   }

   /** Jumps to (x, y) and takes the cell there. */
   public void refreshCell(int x, int y) {
      this.setPosition(x, y);
      this.prevGridX = this.gridX;
      this.prevGridY = this.gridY;
   }

   /** Closes a move: a unit that has arrived stands still. */
   public void endMove() {
      // Only the walk pose (1) falls back to standing; an attack or cast keeps running. The path
      // must also be empty, so the pose holds between cells of a longer walk.
      if (!this.walking && this.path.size() == 0 && this.action == 1) {
         this.setAction((byte) 0);
      }
   }

   /**
    * Takes gridY first, then gridX. It changes no decor bit.
    */
   public void setCell(int gridY, int gridX) {
      this.gridY = (short) gridY;
      this.gridX = (short) gridX;
   }

   public void refreshLayer() {
      this.maxHeight = TileMap.getHeight(this.gridX, this.gridY);
   }

   public void setFacing(byte facing) {
      this.facing = facing;
   }

   /** The animation: 0 stand, 1 walk, 2 attack, 4 cast, ... */
   public void setAction(byte action) {
      this.action = action;
      // Setting an action restarts its tick count, so a repeated attack runs its full length
      // again.
      this.actionTicks = 0;
   }

   /** Attacking (2) and casting (4) run on; standing and walking give way at once. */
   public static boolean isBusy(byte action) {
      return action == 2 || action == 4;
   }

   public void refreshStats() {
      // Reverses applyType's packing: appearance[7] of 10 gives spriteIndex 5.
      this.spriteIndex = (byte) (this.appearance[7] >> 1);
      TileMap.setDecorFlag(this.gridX, this.gridY, true);
   }

   public void loadState(java.io.DataInputStream in) {
   }

   /** Types of 399 and up look like their typeId's appearance; the label heights of the others. */
   public void applyType(short typeId) {
      this.typeId = typeId;
      // The index is packed one bit up. For example, typeId 13 gives 13 % 8 = 5, stored as 10.
      this.appearance[7] = (byte) ((typeId % 8) << 1);
      this.spriteIndex = (byte) (typeId % 8);
   }

   /** The status: 0 normal, 6 casting, 11 dead, ... */
   public void setStatus(byte status) {
      this.state = status;
      // Only status 0 resets the animation to standing; every other status keeps the current
      // action.
      if (status == 0) {
         this.setAction((byte) 0);
      }
   }

   public void setCategory(byte category) {
      this.category = category;
   }

   public void animate(boolean on) {
      this.animating = on;
      // A walk pose is dropped only when no walk is under way.
      if (!on && this.action == 1 && !this.walking) {
         this.setAction((byte) 0);
      }
   }

   public void cancelPath() {
      // Only the remaining cells are dropped. walking stays as it is, so the current step still
      // reaches destX/destY.
      this.path.removeAllElements();
      this.onRoute = false;
      this.autoMove = false;
   }

   public void clearPath() {
      this.cancelPath();
   }

   /** Turns a toward b, and links them while they fight. */
   public static void link(Unit a, Unit b) {
      // Nothing links to null or to itself, and facing stays unchanged.
      if (a == null || b == null || a == b) {
         return;
      }
      a.linked = b;
      int dx = b.x - a.x;
      int dy = b.y - a.y;
      // Facing codes are 0 up, 1 down, 2 left and 3 right. A tie, or b on the same spot, faces
      // vertically.
      if (Math.abs(dx) > Math.abs(dy)) {
         a.setFacing((byte) (dx < 0 ? 2 : 3));
      } else {
         a.setFacing((byte) (dy < 0 ? 0 : 1));
      }
   }

   /** The sum of the bytes of values from index from on, e.g. the label height of an appearance (from 0). */
   public static int sumFrom(int from, byte[] values) {
      int sum = 0;
      // A from at or past the end gives 0. Bytes are signed, so negative entries lower the sum.
      for (int i = from; i < values.length; i++) {
         sum += values[i];
      }
      return sum;
   }

   public void say(String text) {
      this.say(text, (short) 3);
   }

   /** Shows text in a bubble over the unit for seconds. */
   public void say(String text, short seconds) {
      this.speech = Node.wrapText(text, 80, Game.canvas.font);
      // A new call replaces the current bubble. For example, 3 seconds ends the bubble 3000 ms
      // after this frame's time.
      this.speechEnd = Screen.frameTime + seconds * 1000L;
   }

   public void onRemove() {
      TileMap.setDecorFlag(this.gridX, this.gridY, true);
      // Expects PlayerCharacter.instance to exist. The player stops facing a unit that is gone.
      if (PlayerCharacter.instance.linked == this) {
         PlayerCharacter.instance.linked = null;
      }
   }

   /** Applies a value the server changed: index 0 the hp shown (currentHp), 1 mp, others hp. */
   public void applyEffect(byte index, int value) {
      switch (index) {
         case 0:
            this.currentHp = value;
            break;
         case 1:
            this.mp = value;
            break;
         // Every index other than 0 and 1, negatives included, sets hp.
         default:
            this.hp = value;
            break;
      }
   }

   public void update() {
      // The tick count rises before the test, so an attack stands down on the 7th update after it
      // began. Casting (4) has no limit here.
      if (this.action == 2 && ++this.actionTicks > 6) {
         this.setAction((byte) 0);
      }
      // The next cell is taken only after the previous step has arrived. The path is stored
      // goal-first, so the last element is the nearest cell.
      if (this.path.size() > 0 && !this.walking) {
         Segment next = (Segment) this.path.lastElement();
         this.path.removeElementAt(this.path.size() - 1);
         // A cell index is gx * worldWidth + gy. For example, with a width of 100, index 4237 is
         // cell (42, 37).
         int gx = next.index / TileMap.worldWidth, gy = next.index % TileMap.worldWidth;
         this.moveTo(TileMap.toScreenX(gx, gy), TileMap.toScreenY(gx, gy));
      }
      if (this.walking) {
         int dx = this.destX - this.x, dy = this.destY - this.y;
         // Each update moves at most 8 px across and 4 px down or up, and the last step is
         // shortened to land exactly. For example, dx 13 moves 8 and then 5.
         this.x += Math.abs(dx) <= this.stepSize[0] ? dx : (dx > 0 ? this.stepSize[0] : -this.stepSize[0]);
         this.y += Math.abs(dy) <= this.stepSize[1] ? dy : (dy > 0 ? this.stepSize[1] : -this.stepSize[1]);
         // A walk faces sideways only when |dx| exceeds twice |dy|. dx 10, dy 4 faces sideways; dx
         // 8, dy 4 faces vertically.
         if (Math.abs(dx) > Math.abs(dy) << 1) {
            this.setFacing((byte) (dx < 0 ? 2 : 3));
         } else {
            this.setFacing((byte) (dy < 0 ? 0 : 1));
         }
         int oldX = this.gridX, oldY = this.gridY;
         this.gridX = TileMap.toGridX(this.x, this.y);
         this.gridY = TileMap.toGridY(this.x, this.y);
         // Same order as setPosition: clear the old cell first, then mark the new one.
         leaveCell(oldX, oldY);
         TileMap.setDecorFlag(this.gridX, this.gridY, true);
         // The clamped steps make an exact arrival certain, so the walk always ends.
         this.walking = this.x != this.destX || this.y != this.destY;
         this.endMove();
      }
   }

   /** A figure in the colour of its kind, with name, title, hp and speech above it. */
   public void draw(Graphics g) {
      int sx = this.screenX(), sy = this.screenY();
      // A labelOffset of 0 or less falls back to a 30 px figure.
      int top = sy - (this.labelOffset > 0 ? this.labelOffset : 30);
      // kind & 7 keeps the index within the 8 colours. A dead unit is grey.
      g.setColor(this.alive ? KIND_COLORS[this.kind & 7] : 0x808080);
      g.fillRoundRect(sx - 6, top + 4, 12, sy - top - 4, 6, 6);
      g.setColor(0);
      g.drawRoundRect(sx - 6, top + 4, 12, sy - top - 4, 6, 6);
      int y = top;
      // With no maxHp the bar is skipped, which also avoids dividing by zero.
      if (this.maxHp > 0) {
         g.setColor(0x400000);
         g.fillRect(sx - 10, y, 20, 3);
         g.setColor(0xFF2020);
         // The width is clamped to 0..20. For example, 45 of 90 hp fills 10 px.
         g.fillRect(sx - 10, y, Math.max(0, Math.min(20, this.currentHp * 20 / this.maxHp)), 3);
         // Labels stack upward, each one above the last.
         y -= 2;
      }
      if (this.name != null && !(this instanceof Minion)) { // a minion draws its own name
         Loader.drawText(g, this.name, sx, y, 0, this.selected || this == EntityManager.currentTarget ? 0xFF0000 : 0xFFFFFF, Graphics.HCENTER | Graphics.BOTTOM);
         y -= TextStyle.lineHeight;
      }
      if (this.title != null) {
         Loader.drawText(g, this.title, sx, y, 0, 0xFFFF00, Graphics.HCENTER | Graphics.BOTTOM);
         y -= TextStyle.lineHeight;
      }
      if (this.speech != null) {
         // Expiry is checked only while drawing, so the text of an undrawn unit lingers until its
         // next draw.
         if (Screen.frameTime > this.speechEnd) {
            this.speech = null;
         } else {
            // The bubble is 80 px wide, so sx - 40 centres it.
            Node.drawBubble(g, this.speech, 80, this.speech.length * TextStyle.lineHeight, sx - 40, y - this.speech.length * TextStyle.lineHeight - 4, (byte) 0);
         }
      }
   }

   /**
    * Indexed by kind & 7.
    */
   private static final int[] KIND_COLORS = {0x3070FF, 0xFFFFFF, 0xA06020, 0x30C030, 0xE04040, 0x30A0FF, 0x808080, 0xC0C040};
}
