/*
 * Keeps every live game object in one shared static list, tracks which unit is the current target,
 * and chooses targets from units that are alive, on screen and close to the controlled unit. Each
 * tick, updateEntities runs every entity's update, sets each entity's selectable flag from the
 * game mode and the player's and masters' states, then falls back to the controlled unit as target
 * when the current one is gone. Adding and removing entities keeps currentTarget consistent, and a
 * kind 3 entity is removed together with its follower. drawStructureOverlays is a separate draw
 * pass over the same list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import main.Game;

public final class EntityManager {

   /**
    * Shared by all methods; its initial capacity of 10 grows as needed, while addEntity caps the
    * size at 200.
    */
   public static Vector entities = new Vector(10);
   /**
    * Null until a target is set; removal, clearing and the per-tick check in updateEntities reset
    * or replace it.
    */
   public static Unit currentTarget;
   /**
    * Compared squared against the squared distance from the controlled unit, in the same units as
    * x and y.
    */
   public static int targetRange = 80;


   public static void addEntity(GameObject entity) {
      // When 200 entities are already held, the new one is dropped silently.
      if(entities.size() < 200) {
         // An entity whose id is already present replaces the old one, so ids stay unique; the
         // replacement goes to the end of the list.
         if(findEntityById(entity.id) != null) {
            removeEntity(findEntityById(entity.id));
         }

         entities.addElement(entity);
      }

   }

   public static void removeEntity(GameObject entity) {
      // Ids are compared rather than references, so a replaced entity with the same id also loses
      // the target.
      if(currentTarget != null && currentTarget.id == entity.id) {
         currentTarget = null;
      }

      // A kind 3 entity takes its follower out of the list with it (and out of currentTarget) and
      // drops the link.
      if(entity.kind == 3) {
         if(currentTarget == ((Companion)entity).follower) {
            currentTarget = null;
         }
         entities.removeElement(((Companion)entity).follower);
         ((Companion)entity).follower = null;
      }

      // An entity not in the list is only logged, so removing one twice is harmless.
      if(!entities.removeElement(entity)) {
         System.out.println("deler==" + entity.id);
      }

   }

   public static void clearEntities() {
      currentTarget = null;
      entities.removeAllElements();
   }

   public static int getEntityCount() {
      return entities.size();
   }

   public static GameObject findEntityAt(short x, short y) {
      // Cells checked relative to each entity: its own cell and the one up-left of it
      byte[][] offsets = new byte[][]{{0, 0}, {-1, -1}};
      synchronized(entities) {
         int index = 0;
         
         while(index < entities.size()) {
            GameObject entity = (GameObject)entities.elementAt(index);
            int count = offsets.length;

            for(int i = 0; i < count; ++i) {
               if(entity.selectable && (entity.gridY + offsets[i][0]) == y && (entity.gridX + offsets[i][1]) == x) {
                  return entity;
               }
            }

            ++index;
         }

         return null;
      }
   }

   /**
    * Example with range 80: dx 30 and dy 40 give 900 + 1600 = 2500 < 6400, so the unit is in
    * range; dx 80, dy 0 gives 6400, which is not.
    */
   public static boolean isWithinRange(Unit unit, int range) {
      return unit != null && unit.isAlive() && !(unit.friendly && unit.state == 11) && unit.kind != 10 && unit.screenX() >= 0 && unit.screenX() <= Screen.screenWidth && unit.screenY() >= 0 && unit.screenY() <= Screen.screenHeight && Math.abs(unit.x - Game.canvas.controlled.x) * Math.abs(unit.x - Game.canvas.controlled.x) + Math.abs(unit.y - Game.canvas.controlled.y) * Math.abs(unit.y - Game.canvas.controlled.y) < range * range;
   }

   public static void setTarget(Unit target, boolean refresh) {
      if(target != null) {
         // A friendly unit in state 11 can never become the target; null is ignored too, and
         // currentTarget then stays as it was.
         if(!target.friendly || target.state != 11) {
            currentTarget = target;
            // Picking a target stops the player's automatic and pending moves and takes control
            // and selection away from the companion.
            PlayerCharacter.instance.autoMove = false;
            PlayerCharacter.instance.pendingMove = false;
            if(Game.canvas.companion != null) {
               Game.canvas.companion.inControl = false;
               Game.canvas.companion.selected = false;
            }

            if(refresh) {
               Game.canvas.refresh(true);
            }
         }

      }
   }

   public static void selectNextTarget() {
      int start;
      // The search starts at the current target, or at index 0 when it is not in the list.
      if((start = entities.indexOf(currentTarget)) < 0) {
         start = 0;
      }

      int size = entities.size();

      for(int i = 0; i < size; ++i) {
         // Wraps around the list; with size 5 and start 3 it checks indices 3, 4, 0, 1, 2, and the
         // current target itself is skipped by its id.
         int index = (start + i) % size;
         GameObject entity;
         if((entity = (GameObject)entities.elementAt(index)) != null && entity.kind != 1 && entity.id != currentTarget.id && isWithinRange((Unit)entity, targetRange)) {
            setTarget((Unit)entity, true);
            break;
         }
      }

   }

   public static boolean selectBestTarget() {
      Unit previous = currentTarget;
      Unit chosen = null;       
      Unit hero = Game.canvas.controlled;

      boolean found = false;
      Vector candidates = new Vector();
      int size = entities.size();

      GameObject entity;
      for(int i = 0; i < size; ++i) {
         // Candidates exclude the controlled unit, kind 1 objects, inactive or out-of-range units,
         // and kind 4 units whose target is the player.
         if((!(entity = (GameObject)entities.elementAt(i)).friendly || entity.state != 11) && entity.active && entity != hero && entity.kind != 1 && isWithinRange((Unit)entity, targetRange) && (entity.kind != 4 || ((Minion)entity).target != PlayerCharacter.instance)) {
            candidates.addElement(entity);
            // A candidate on the hero's own cell is picked outright and skips scoring; if several
            // share it, the last one in list order wins.
            if(entity.gridY == hero.gridY && entity.gridX == hero.gridX) {
               chosen = (Unit)entity;
               found = true;
            }
         }
      }

      if(!found) {
         // Acts as a ceiling any real score beats; ties keep the earlier candidate because the
         // comparison is strict.
         int bestScore = 1000000;
         Unit best = null;
         // Facings 0-3 only consider units in front of the hero; non-friendly units are penalised
         switch(hero.facing) {
         case 0: {
            int count = candidates.size();

            for(int i = 0; i < count; ++i) {
               Unit unit;
               if(!(unit = (Unit)candidates.elementAt(i)).friendly || unit.state != 11) {
                  // Facings 0 and 1 double the x distance; example: dx 5, dy 10 gives 20, times 10
                  // for a non-friendly non-structure gives 200.
                  int score = (Math.abs(hero.x - unit.x) << 1) + Math.abs(hero.y - unit.y);
                  if(unit.kind == 2) {
                     if(!unit.friendly) {
                        score *= 3;
                     }
                  } else if(!unit.friendly) {
                     score *= 10;
                  }

                  // Facing 0 only accepts units above the hero, with a smaller y.
                  if(bestScore > score && hero.y > unit.y) {
                     bestScore = score;
                     best = unit;
                  }
               }
            }
            break;
         }
         case 1: {
            int count = candidates.size();

            for(int i = 0; i < count; ++i) {
               Unit unit;
               if(!(unit = (Unit)candidates.elementAt(i)).friendly || unit.state != 11) {
                  int score = (Math.abs(hero.x - unit.x) << 1) + Math.abs(hero.y - unit.y);
                  if(unit.kind == 2) {
                     if(!unit.friendly) {
                        score *= 3;
                     }
                  } else if(!unit.friendly) {
                     score *= 10;
                  }

                  // Facing 1 only accepts units below the hero, with a larger y.
                  if(bestScore > score && hero.y < unit.y) {
                     bestScore = score;
                     best = unit;
                  }
               }
            }
            break;
         }
         case 2: {
            int count = candidates.size();

            for(int i = 0; i < count; ++i) {
               Unit unit;
               if(!(unit = (Unit)candidates.elementAt(i)).friendly || unit.state != 11) {
                  // Facings 2 and 3 double the y distance instead of the x distance.
                  int score = Math.abs(hero.x - unit.x) + (Math.abs(hero.y - unit.y) << 1);
                  if(unit.kind == 2) {
                     if(!unit.friendly) {
                        score *= 3;
                     }
                  } else if(!unit.friendly) {
                     score *= 10;
                  }

                  // Facing 2 only accepts units left of the hero, with a smaller x.
                  if(bestScore > score && hero.x > unit.x) {
                     bestScore = score;
                     best = unit;
                  }
               }
            }
            break;
         }
         case 3: {
            int count = candidates.size();

            for(int i = 0; i < count; ++i) {
               Unit unit;
               if(!(unit = (Unit)candidates.elementAt(i)).friendly || unit.state != 11) {
                  int score = Math.abs(hero.x - unit.x) + (Math.abs(hero.y - unit.y) << 1);
                  if(unit.kind == 2) {
                     if(!unit.friendly) {
                        score *= 3;
                     }
                  } else if(!unit.friendly) {
                     score *= 10;
                  }

                  // Facing 3 only accepts units right of the hero, with a larger x.
                  if(bestScore > score && hero.x < unit.x) {
                     bestScore = score;
                     best = unit;
                  }
               }
            }
            break;
         }
         case 4:
         case 5:
         case 6:
         case 7: {
            int count = candidates.size();

            for(int i = 0; i < count; ++i) {
               Unit unit;
               if(!(unit = (Unit)candidates.elementAt(i)).friendly || unit.state != 11) {
                  // Addition binds tighter than the shift, so this is the whole sum doubled: dx 3,
                  // dy 4 gives 14, and no direction is filtered.
                  int score = Math.abs(hero.x - unit.x) + Math.abs(hero.y - unit.y) << 1;
                  if(unit.kind == 2) {
                     if(!unit.friendly) {
                        score *= 3;
                     }
                  } else if(!unit.friendly) {
                     score *= 10;
                  }

                  if(bestScore > score) {
                     bestScore = score;
                     best = unit;
                  }
               }
            }
            break;
         }
         default:
            // Any other facing leaves best null, so the fallback below applies.
            break;
         }

         chosen = best;
      }

      if(chosen == null) {
         // With nothing found, the previous target is kept, or the hero is used when there was
         // none.
         chosen = previous == null?hero:previous;
      }

      if(previous != null && previous != hero) {
         // A friendly previous target is never replaced here; a non-friendly one is replaced only
         // when the chosen unit is strictly closer under the facing weights.
         if(!previous.friendly) {
            // Facings 0 and 1 weight x by 2 and y by 1, facings 2 and 3 the reverse, and other
            // facings weight both by 2.
            int weightX = hero.facing != 2 && hero.facing != 3?2:1;
            int weightY = hero.facing != 0 && hero.facing != 1?2:1;
            if(Math.abs(hero.x - previous.x) * weightX + Math.abs(hero.y - previous.y) * weightY > Math.abs(hero.x - chosen.x) * weightX + Math.abs(hero.y - chosen.y) * weightY) {
               setTarget(chosen, true);
            }
         }
      } else {
         setTarget(chosen, true);
      }

      // True only if currentTarget really changed; setTarget may refuse the choice or receive the
      // same unit.
      if(currentTarget != previous) {
         return true;
      } else {
         return false;
      }
   }

   public static GameObject findEntityById(long id) {
      for(int i = 0; i < entities.size(); ++i) {
         GameObject entity;
         if(id == (entity = (GameObject)entities.elementAt(i)).id) {
            return entity;
         }
      }

      return null;
   }

   public static GameObject getEntity(int index) {
      // Only the upper bound is checked; an index past the end gives null.
      return index < entities.size()?(GameObject)entities.elementAt(index):null;
   }

   public static void updateEntities() {
      Enumeration elements = entities.elements();
      while(elements.hasMoreElements()) {
         GameObject entity;
         (entity = (GameObject)elements.nextElement()).update();
         // For the player only states 3 and 4 clear the flag; in other states it is left as it
         // was.
         if(entity.id == PlayerCharacter.instance.id) {
            if(entity.state != 4 && entity.state != 3) {
               continue;
            }

            entity.selectable = false;
            continue;
         }

         if(entity.kind == 4) {
            // A kind 4 unit not aimed at the player is selectable only outside modes 2 and 3, and
            // only while its target exists and is not in state 3 or 4.
            if(((Minion)entity).targetId != PlayerCharacter.instance.id) {
               if(GameObject.mode != 3 && GameObject.mode != 2) {
                  Unit master;
                  if((master = ((Minion)entity).target) != null) {
                     if(master.state != 4 && master.state != 3) {
                        entity.selectable = true;
                        continue;
                     }

                     entity.selectable = false;
                     continue;
                  }

                  entity.selectable = false;
                  continue;
               }

               entity.selectable = false;
               continue;
            }

            // A kind 4 unit aimed at the player stays selectable unless the player is in state 3
            // or 4.
            if(PlayerCharacter.instance.state == 3 || PlayerCharacter.instance.state == 4) {
               entity.selectable = false;
               continue;
            }
         } else if(entity.kind != 3) {
            // In mode 3, non-friendly units other than kinds 2 and 10 are selectable only if the
            // player's findMember returns them.
            if(GameObject.mode == 3 && entity.kind != 3 && entity.kind != 10 && entity.kind != 2 && !entity.friendly) {
               if(PlayerCharacter.instance.findMember(entity.id) == null) {
                  entity.selectable = false;
                  continue;
               }
            } else if(GameObject.mode == 2) {
               // In mode 2 friendly units stay selectable whatever their state.
               if(!entity.friendly) {
                  entity.selectable = false;
                  continue;
               }
            } else if(entity.state == 4 || entity.state == 3) {
               entity.selectable = false;
               continue;
            }
         }

         entity.selectable = true;
      }

      if(currentTarget == null || !currentTarget.isAlive() || !isWithinRange(currentTarget, targetRange)) {
         // Falls back to the controlled unit without calling refresh.
         setTarget(Game.canvas.controlled, false);
      }

   }

   public static void drawStructureOverlays(Graphics graphics) {
      int size = entities.size();

      for(int i = 0; i < size; ++i) {
         GameObject entity;
         // Only kind 2 entities are cast to Structure, and only visible ones paint an overlay.
         if((entity = (GameObject)entities.elementAt(i)).kind == 2 && ((Structure)entity).visible) {
            ((Structure)entity).paintOverlay(graphics);
         }
      }

   }
}
