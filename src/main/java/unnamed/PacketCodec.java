/*
 * Decodes incoming game-state messages and encodes outgoing ones through one shared codec object.
 * receive picks a branch by message type and reads the payload fields in a fixed order from a
 * big-endian DataInputStream. It writes them into the player, the controlled unit, entities looked
 * up by id through EntityManager, party members, the tile map and the canvas. buildPayload does
 * the reverse for the types the client sends, and some pairs share a layout: the key-state bytes
 * and the scaled timer bytes are written in the same shape that receive reads. Step messages carry
 * signed byte offsets from startX/startY, and each side moves those fields forward after every
 * step so the next offset starts from the new spot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import main.Game;
import main.Loader;

public final class PacketCodec implements MessageHandler {

    /**
     * Returned by getType. It is public, static and not final, so any code can change the value
     * reported for every message.
     */
    public static byte version = 2;
    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    private static PacketCodec instance = null;
    /**
     * Together with neighborDy this lists the nine offsets of a 3×3 block in row order, from
     * (-1,-1) through (1,1), with (0,0) in the middle at index 4.
     */
    private static final int[] neighborDx = new int[]{-1, 0, 1, -1, 0, 1, -1, 0, 1};
    private static final int[] neighborDy = new int[]{-1, -1, -1, 0, 0, 0, 1, 1, 1};

    private PacketCodec() {
    }

    /**
     * Creates the codec lazily on first use. Every later call returns the same object.
     */
    public static PacketCodec getInstance() {
        if (instance == null) {
            instance = new PacketCodec();
        }
        return instance;
    }

    /**
     * Each case must read the fields in exactly the order the sender wrote them, since the stream
     * has no field markers. Types with no case are ignored without reading the payload. A missing
     * entity id usually means the rest of the record is left unread, which is harmless because
     * nothing follows in the same buffer.
     */
    public final void receive(short type, byte[] data) throws IOException {
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytesIn);
        switch (type) {
            case 768:
                // Loads the full player record, makes the player the selected unit and forces a
                // full canvas refresh.
                PlayerCharacter.instance.loadState(in);
                Game.canvas.select(PlayerCharacter.instance);
                Game.canvas.refresh(true);
                break;
            case 769: {
                // The new absolute position is also stored as startX/startY, so later relative
                // steps are measured from here.
                int col = in.readInt(), row = in.readInt();
                int oldX = Game.canvas.controlled.x;
                int oldY = Game.canvas.controlled.y;
                Game.canvas.controlled.moveTo(col, row);
                Game.canvas.controlled.startX = col;
                Game.canvas.controlled.startY = row;
                TileMap.needsRebuild = true;
                TileMap.setDecorFlag(Game.canvas.controlled.gridX, Game.canvas.controlled.gridY, true);
                Game.redraw = true;
                // map cells under the unit and its eight neighbours, as (x, y) pairs
                int[] cells = new int[]{Math.abs(Game.canvas.controlled.gridX / TileWindow.tileSize), Math.abs(Game.canvas.controlled.gridY / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridX + 8) / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridY + 8) / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridX - 8) / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridY - 8) / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridX + 8) / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridY - 8) / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridX - 8) / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridY + 8) / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridX + 8) / TileWindow.tileSize), Math.abs(Game.canvas.controlled.gridY / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridX - 8) / TileWindow.tileSize), Math.abs(Game.canvas.controlled.gridY / TileWindow.tileSize), Math.abs(Game.canvas.controlled.gridX / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridY - 8) / TileWindow.tileSize), Math.abs(Game.canvas.controlled.gridX / TileWindow.tileSize), Math.abs((Game.canvas.controlled.gridY + 8) / TileWindow.tileSize)};
                boolean show = true;
                // Walks the nine (x, y) pairs, one every two slots. With a tile size of 16 and
                // gridX 100, the pairs give x cells 6, 6 and 5 for offsets 0, +8 and -8. If any
                // pair equals the map state's cell, the unit goes back to its old position and the
                // loop stops at the first match.
                for (int i = 0; i < cells.length >> 1; ++i) {
                    if (cells[i << 1] != PacketHandler.mapState.x || cells[(i << 1) + 1] != PacketHandler.mapState.y)
                        continue;
                    Game.canvas.controlled.moveTo(oldX, oldY);
                    Game.canvas.controlled.refreshCell(col, row);
                    show = false;
                    break;
                }
                // Runs on both paths, after any revert, so the move is closed whether or not the
                // position was kept.
                Game.canvas.controlled.endMove();
                if (show) {
                    // the unit left the loaded map cell: request the surrounding cells
                    Game.setState((byte) 3);
                    PacketHandler.mapState.reset();
                    int j = 0;
                    // The two neighbour tables together hit every offset in -1..1 on both axes, so
                    // the nine sends cover the 3×3 block around cells[0], cells[1]. The target is
                    // written right before each send. For j = 0 the target is (cells[0]-1,
                    // cells[1]-1), and the first index changes only every three sends.
                    while (j < 9) {
                        PacketHandler.mapState.target[0] = (short) (cells[0] + neighborDy[j]);
                        PacketHandler.mapState.target[1] = (short) (cells[1] + neighborDx[j]);
                        Game.net.send(PacketHandler.version, (short) 512, null);
                        ++j;
                    }
                }
                break;
            }
            case 770:
                // Reads the frame, then current and maximum HP. The next step depends on whether a
                // current target exists: with one, savedRank goes up by one; without one, sprite
                // effect 0 plays on the player.
                PlayerCharacter.instance.frame = in.readShort();
                PlayerCharacter.instance.currentHp = in.readInt();
                PlayerCharacter.instance.maxHp = in.readInt();
                if (EntityManager.currentTarget != null) {
                    PlayerCharacter.savedRank++;
                } else {
                    EffectManager.addSpriteEffect(PlayerCharacter.instance, 0, true);
                }
                break;
            case 771:
                PlayerCharacter.instance.sx = in.readInt();
                PlayerCharacter.instance.sy = in.readInt();
                break;
            case 772:
                PlayerCharacter.instance.currentHp = in.readInt();
                // Sets a flag for the hit effect, apart from the new HP value.
                PlayerCharacter.showHitEffect = true;
                break;
            case 773:
                PlayerCharacter.instance.setStatus(in.readByte());
                break;
            case 774:
                PlayerCharacter.instance.hp = in.readInt();
                break;
            case 775:
                PlayerCharacter.instance.mp = in.readInt();
                break;
            case 776:
                in.readInt();
                break;
            case 777:
                PlayerCharacter.attackRange = in.readByte();
                break;
            case 778: {
                // A signed byte step, so one message moves the player at most -128..127 on each
                // axis from its current x, y.
                byte dx = in.readByte();
                byte dy = in.readByte();
                PlayerCharacter.instance.moveTo(PlayerCharacter.instance.x + dx, PlayerCharacter.instance.y + dy);
                Game.redraw = true;
                break;
            }
            case 779:
                Game.canvas.controlled.loadState(in);
                Game.canvas.refresh(true);
                break;
            case 782:
                // Key slots 13 to 19 and then 23, eight bytes in all. buildPayload type 775 writes
                // the same slots in the same order.
                for (int i = 13; i < 20; ++i) {
                    Game.canvas.keyStates[i] = in.readByte();
                }
                Game.canvas.keyStates[23] = in.readByte();
                break;
            case 783: {
                int j = 0;
                while (j < PlayerCharacter.instance.skillSlots.length) {
                    // Reads exactly skillSlots.length strings, so the sender must send one per
                    // slot. "021" and "018" become the literal "null", "05" is kept, and codes
                    // without a leading "0" are always kept. Cooldowns are set up only after every
                    // slot is filled.
                    String slot;
                    // codes "0<n>" with n >= 20 or n == 18 are not shown
                    if ((slot = in.readUTF()).startsWith("0") && (Short.parseShort(slot.substring(1, slot.length())) >= 20 || Short.parseShort(slot.substring(1, slot.length())) == 18)) {
                        PlayerCharacter.instance.skillSlots[j] = "null";
                    } else {
                        PlayerCharacter.instance.skillSlots[j] = slot;
                    }
                    ++j;
                }
                PlayerCharacter.instance.initCooldowns();
                break;
            }
            case 784: {
                byte slotIndex = in.readByte();
                // An index out of range exits before the skill code is read.
                if (slotIndex < 0 || slotIndex >= PlayerCharacter.instance.skillSlots.length) {
                    break;
                }
                String skillCode;
                // Uses the same filter as the full slot list, but a rejected code leaves the old
                // slot value in place instead of writing "null". For example, "018" changes
                // nothing while "012" is stored.
                if (!(skillCode = in.readUTF()).startsWith("0") || Short.parseShort(skillCode.substring(1, skillCode.length())) < 20 && Short.parseShort(skillCode.substring(1, skillCode.length())) != 18) {
                    PlayerCharacter.instance.skillSlots[slotIndex] = skillCode;
                }
                break;
            }
            case 785:
                // Six key slots, indices 4 through 9.
                for (int i = 4; i < 10; ++i) {
                    Game.canvas.keyStates[i] = in.readByte();
                }
                break;
            case 786:
                // Turns a wire value back into a small step count with integer division. A value
                // of 50 gives (50+10)/30 = 2 and 0 gives 0, which undoes the scaling in
                // buildPayload type 772.
                PlayerCharacter.getInstance().turnTimer = (byte) ((in.readByte() + 10) / 30);
                PlayerCharacter.getInstance().stance = (byte) ((in.readByte() + 10) / 30);
                break;
            case 787:
                PlayerCharacter.instance.rank = in.readByte();
                break;
            case 789:
                // Always reads exactly three strings into slots 0..2, then sets up the quick-slot
                // cooldowns.
                for (int i = 0; i < 3; ++i) {
                    PlayerCharacter.getInstance().quickSlots[i] = in.readUTF();
                }
                PlayerCharacter.getInstance().initQuickCooldowns();
                break;
            case 790: {
                byte quickIndex = in.readByte();
                // A bad index is ignored. A valid one clears that quick slot to the literal
                // "null".
                if (quickIndex >= 0 && quickIndex < PlayerCharacter.getInstance().quickSlots.length) {
                    PlayerCharacter.getInstance().quickSlots[quickIndex] = "null";
                }
                break;
            }
            case 1024:
                // The first byte picks what kind of object the rest of the record describes.
                switch (in.readByte()) {
                    case 0: {
                        Crop snapshot;
                        (snapshot = new Crop()).loadState(in);
                        Unit member;
                        // Only replaces an existing party member. The flagged mark is carried over
                        // but never cleared, and the old level is kept over the loaded one. A
                        // snapshot for an id outside the party is dropped.
                        if ((member = PlayerCharacter.instance.findMember(snapshot.id)) != null) {
                            if (member.flagged) {
                                snapshot.flagged = true;
                            }
                            snapshot.level = member.level;
                            PlayerCharacter.instance.removeFromParty(snapshot.id);
                            PlayerCharacter.instance.addToParty(snapshot);
                        }
                        break;
                    }
                    case 1: {
                        TargetMarker t = new TargetMarker();
                        // Any read or parse failure, such as a colour string that is not
                        // hexadecimal, is printed and the marker is never added, because addEntity
                        // is the last step. A colour of "FF0000" parses to 16711680.
                        try {
                            t.id = in.readLong();
                            t.x = in.readInt();
                            t.y = in.readInt();
                            // The start position copies the spawn point, so relative steps (1040)
                            // apply from here.
                            t.startX = t.x;
                            t.startY = t.y;
                            t.visible = in.readByte() == 1;
                            t.name = in.readUTF();
                            t.icon = in.readShort();
                            t.color = Integer.parseInt(in.readUTF(), 16);
                            t.gridX = TileMap.toGridX(t.x, t.y);
                            t.gridY = TileMap.toGridY(t.x, t.y);
                            TileMap.setDecorFlag(t.gridX, t.gridY, true);
                            EntityManager.addEntity(t);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 2:
                    case 5:
                        new Structure().loadState(in);
                        break;
                    case 3:
                        new Companion().loadState(in);
                        break;
                    case 4:
                        new Minion(in);
                        break;
                }
                break;
            // Units get their onRemove hook before leaving the entity list. An unknown id is only
            // printed.
            case 1025: {
                long removeId = in.readLong();
                GameObject entity;
                if ((entity = EntityManager.findEntityById(removeId)) != null) {
                    if (entity instanceof Unit) {
                        ((Unit) entity).onRemove();
                    }
                    EntityManager.removeEntity(entity);
                } else {
                    System.out.println("remove=" + removeId);
                }
                break;
            }
            case 1026: {
                long id = in.readLong();
                // The cast assumes that any entity found for this id is a Unit.
                Unit target = (Unit) EntityManager.findEntityById(id);
                if (target != null) {
                    // Kind 5 units and finished companions ignore absolute position updates. The
                    // method returns before reading the coordinates.
                    if (target.kind == 5) {
                        return;
                    }
                    if (target.kind == 3 && ((Companion) target).finished) {
                        return;
                    }
                    int x = in.readInt();
                    int y = in.readInt();
                    target.setPosition(x, y);
                } else {
                    // Party members outside the entity list move through moveTo, while world
                    // entities use setPosition.
                    target = PlayerCharacter.instance.findMember(id);
                    if (target != null) {
                        int x = in.readInt(), y = in.readInt();
                        target.moveTo(x, y);
                    }
                }
                break;
            }
            case 1027: {
                long frameId = in.readLong();
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(frameId)) != null) {
                    target.frame = in.readShort();
                    // Only world entities get sprite effect 0 with the new frame. Party members
                    // just take the frame value.
                    EffectManager.addSpriteEffect(target, 0, true);
                } else {
                    target = PlayerCharacter.instance.findMember(frameId);
                    if (target != null) {
                        target.frame = in.readShort();
                    }
                }
                break;
            }
            case 1028: {
                long posId = in.readLong();
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(posId)) != null) {
                    target.sx = in.readInt();
                    target.sy = in.readInt();
                    target.sz = in.readInt();
                } else {
                    target = PlayerCharacter.instance.findMember(posId);
                    if (target != null) {
                        target.sx = in.readInt();
                        target.sy = in.readInt();
                        target.sz = in.readInt();
                    }
                }
                break;
            }
            case 1029: {
                // The status byte is read even when no entity matches the id.
                Unit target = (Unit) EntityManager.findEntityById(in.readLong());
                byte status = in.readByte();
                if (target != null) {
                    // When the player's own status drops to 0 while a companion exists, control
                    // goes back to the player, with effect 2 and a map rebuild, before the status
                    // is applied.
                    if (target.id == PlayerCharacter.instance.id && Game.canvas.companion != null && status == 0) {
                        Game.canvas.select(PlayerCharacter.instance);
                        EffectManager.addSpriteEffect(PlayerCharacter.instance, 2, true);
                        TileMap.needsRebuild = true;
                    }
                    target.setStatus(status);
                }
                break;
            }
            case 1030: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    target.hp = in.readInt();
                }
                break;
            }
            case 1031: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    target.mp = in.readInt();
                }
                break;
            }
            case 1032: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    target.visible = in.readByte() == 1;
                }
                break;
            }
            case 1034: {
                Structure structure;
                if ((structure = (Structure) EntityManager.findEntityById(in.readLong())) != null) {
                    in.readByte();
                    structure.hintLines = null;
                    // Wraps the text to width 80 with the canvas font. The display tick count
                    // restarts at 0 so the hint is shown from its start.
                    structure.hintLines = Node.wrapText(in.readUTF(), 80, Game.canvas.font);
                    structure.showHint = true;
                    structure.displayTicks = 0;
                    structure.refresh();
                }
                break;
            }
            case 1035: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    target.face = in.readByte();
                    // The appearance must be at least eight bytes, since index 7 is read. A value
                    // of 9 there gives sprite index 4.
                    target.appearance = Loader.loadBytes(in.readUTF());
                    target.spriteIndex = (byte) (target.appearance[7] >> 1);
                }
                break;
            }
            case 1036: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    target.title = in.readUTF();
                    // An empty title is stored as null, so holders of the title only need a null
                    // check.
                    if ("".equals(target.title)) {
                        target.title = null;
                    }
                }
                break;
            }
            case 1037: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    target.tag = in.readUTF();
                    // An empty tag is stored as null, the same way as the title.
                    if ("".equals(target.tag)) {
                        target.tag = null;
                    }
                }
                break;
            }
            case 1038: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    target.offsets[0] = in.readByte();
                    // keep the offset even so that it halves exactly
                    if (target.offsets[0] % 2 != 0) {
                        target.offsets[0] = (byte) (target.offsets[0] - 1);
                    }
                    target.offsets[1] = (byte) (target.offsets[0] >> 1);
                    // A map rebuild is asked for only when the unit has the same kind as the
                    // controlled unit and its offsets are non-zero.
                    if (target.kind == Game.canvas.controlled.kind && target.offsets[0] != 0 && target.offsets[1] != 0) {
                        TileMap.needsRebuild = true;
                    }
                }
                break;
            }
            case 1039: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    EffectManager.addSpriteEffect(target, in.readShort(), true);
                }
                break;
            }
            case 1040: {
                long moveId = in.readLong();
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(moveId)) != null) {
                    // Kind 5 units and finished companions ignore relative steps, the same way as
                    // in type 1026.
                    if (target.kind == 5) {
                        return;
                    }
                    if (target.kind == 3 && ((Companion) target).finished) {
                        return;
                    }
                    byte dx = in.readByte(), dy = in.readByte();
                    // World entities add the step to startX/startY and are placed at the new
                    // start. Party members are moved to start plus step first, and their start
                    // moves after. Both end with start at the new position.
                    target.startX += dx;
                    target.startY += dy;
                    target.setPosition(target.startX, target.startY);
                } else {
                    target = PlayerCharacter.instance.findMember(moveId);
                    if (target != null) {
                        byte dx = in.readByte(), dy = in.readByte();
                        target.moveTo(target.startX + dx, target.startY + dy);
                        target.startX += dx;
                        target.startY += dy;
                    }
                }
                break;
            }
            case 1041: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    target.speed = in.readInt();
                }
                break;
            }
            case 1043: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    // A teleport. startX/startY always take the new point, but only other units
                    // have x, y overwritten.
                    int x = in.readInt(), y = in.readInt();
                    target.startX = x;
                    target.startY = y;
                    // For the player the current x, y are kept and only the map cell and grid row
                    // are refreshed.
                    if (target.id == PlayerCharacter.instance.id) {
                        PlayerCharacter.instance.gridY = target.gridY;
                        TileMap.needsRebuild = true;
                        PlayerCharacter.instance.refreshCell(target.x, target.y);
                    } else {
                        target.x = x;
                        target.y = y;
                    }
                    // Grid and previous-grid coordinates are set to the same cell worked out from
                    // x, y, and that cell gets the decor flag.
                    target.prevGridX = target.gridX = TileMap.toGridX(target.x, target.y);
                    target.prevGridY = target.gridY = TileMap.toGridY(target.x, target.y);
                    TileMap.setDecorFlag(target.gridX, target.gridY, true);
                }
                break;
            }
            case 1044: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    target.face = in.readByte();
                    target.appearance = Loader.loadBytes(in.readUTF());
                    target.spriteIndex = (byte) (target.appearance[7] >> 1);
                }
                break;
            }
            case 1280: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    byte index = in.readByte();
                    target.applyEffect(index, in.readInt());
                }
                break;
            }
            case 1281: {
                // Applies the effect to the player whatever id is read.
                in.readLong();
                byte param = in.readByte();
                PlayerCharacter.instance.applyEffect(param, in.readInt());
                // The warning is shown only while Game.warned is true and a target exists.
                // Clearing the flag keeps later hits from showing it again until warned is set
                // once more.
                if (EntityManager.currentTarget != null && Game.warned) {
                    Game.showMessage("Bạn đang bị tấn công", 3);
                    Game.warned = false;
                }
                break;
            }
            case 1282: {
                Unit attacker = (Unit) EntityManager.findEntityById(in.readLong());
                Unit defender = (Unit) EntityManager.findEntityById(in.readLong());
                // Attacker and defender are linked only when both are known. Each one is then
                // handled on its own.
                if (attacker != null && defender != null) {
                    Unit.link(attacker, defender);
                }
                if (attacker != null) {
                    // A kind 0 attacker in state 3 or 4, or a finished companion, ends the handler
                    // before any hit effect plays on the defender.
                    if (attacker.kind == 0 && (attacker.state == 4 || attacker.state == 3)) {
                        return;
                    }
                    if (attacker.kind == 3) {
                        if (((Companion) attacker).finished) {
                            return;
                        }
                        ((Companion) attacker).follower.setAction((byte) 2);
                    } else {
                        attacker.setAction((byte) 2);
                    }
                }
                // Effect 69 plays on the defender only if it is the selected unit.
                if (defender != null && defender.selected) {
                    if (attacker != null && attacker.kind == 3) {
                        EffectManager.addSpriteEffect(defender, 69, true);
                        break;
                    }
                    EffectManager.addSpriteEffect(defender, 69, true);
                }
                break;
            }
            case 1283:
                // A companion animates through its follower, and any other controlled unit
                // animates itself. After that it is linked to the current target, which also gets
                // effect 69.
                if (Game.canvas.controlled instanceof Companion) {
                    ((Companion) Game.canvas.controlled).follower.setAction((byte) 2);
                } else {
                    Game.canvas.controlled.setAction((byte) 2);
                }
                Unit.link(Game.canvas.controlled, EntityManager.currentTarget);
                EffectManager.addSpriteEffect(EntityManager.currentTarget, 69, true);
                break;
            case 1792:
                // Without a loaded skill table, the payload is skipped and only the canvas is
                // refreshed.
                if (PlayerCharacter.skillTable == null) {
                    Game.canvas.refresh(true);
                    return;
                }
                // The loop count comes from the local table size, so the sender must list that
                // many ids. A known id is followed by health, attack and defense as three shorts.
                for (int i = 0; i < PlayerCharacter.getSkillTable().size(); ++i) {
                    String skillId = in.readUTF();
                    if (PlayerCharacter.getSkillTable().containsKey(skillId)) {
                        ItemDefinition info;
                        (info = (ItemDefinition) PlayerCharacter.getSkillTable().get(skillId)).health = in.readShort();
                        info.attack = in.readShort();
                        info.defense = in.readShort();
                    }
                }
                break;
            case 1793: {
                long attackerId = in.readLong();
                long defenderId = in.readLong();
                byte effectType = in.readByte();
                // Both ids must resolve to Unit entities before anything happens.
                if (EntityManager.findEntityById(attackerId) instanceof Unit && EntityManager.findEntityById(defenderId) instanceof Unit) {
                    Unit attacker = (Unit) EntityManager.findEntityById(attackerId);
                    Unit effectTarget = (Unit) EntityManager.findEntityById(defenderId);
                    if (attacker != null && effectTarget != null) {
                        // When the ids are equal, the effect plays on the unit itself and no link
                        // is made.
                        if (attackerId == defenderId) {
                            EffectManager.addSpriteEffect(attacker, effectType, true);
                            break;
                        }
                        Unit.link(attacker, effectTarget);
                        EffectManager.addSpriteEffect(effectTarget, effectType, true);
                    }
                }
                break;
            }
            case 1794: {
                Unit speaker;
                if ((speaker = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    // The short after the text is passed on with it. Type 1795 is the same message
                    // without it.
                    speaker.say(in.readUTF(), in.readShort());
                }
                break;
            }
            case 1795: {
                Unit speaker;
                if ((speaker = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    speaker.say(in.readUTF());
                }
                break;
            }
            case 1796:
                PlayerCharacter.getInstance().loadSkills(in);
                break;
            case 1803:
                PlayerCharacter.instance.stayMode = false;
                break;
            case 1805: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    EntityManager.currentTarget = target;
                }
                break;
            }
            case 2561: {
                long addId = in.readLong();
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(addId)) != null) {
                    // An entity already in the world joins the party unless it is kind 5 or
                    // already a member. In that branch no more fields are read.
                    if (target.kind != 5 && PlayerCharacter.instance.findMember(target.id) == null) {
                        PlayerCharacter.instance.addToParty(target);
                    }
                } else if (PlayerCharacter.instance.findMember(addId) == null) {
                    // An id not in the world and not in the party builds a new Unit from the rest
                    // of the record. The fields are read in this order: name, sx, sy, sz, hp, mp,
                    // speed, frame, appearance string, team.
                    Unit newUnit = new Unit();
                    newUnit.id = addId;
                    newUnit.name = in.readUTF();
                    newUnit.sx = in.readInt();
                    newUnit.sy = in.readInt();
                    newUnit.sz = in.readInt();
                    newUnit.hp = in.readInt();
                    newUnit.mp = in.readInt();
                    newUnit.speed = in.readInt();
                    newUnit.frame = in.readShort();
                    newUnit.appearance = Loader.loadBytes(in.readUTF());
                    newUnit.team = in.readByte();
                    PlayerCharacter.instance.addToParty(newUnit);
                }
                break;
            }
            case 2562:
                PlayerCharacter.instance.removeFromParty(in.readLong());
                break;
            case 2563:
                PlayerCharacter.instance.clearParty();
                break;
            case 2564:
                PlayerCharacter.instance.markActive(in.readLong());
                break;
            case 2565: {
                Unit target;
                if ((target = PlayerCharacter.instance.findMember(in.readLong())) != null) {
                    target.level = in.readInt();
                }
                break;
            }
            case 2566:
                Unit.globalFlag = in.readByte();
                break;
            case 3072: {
                long structureId = in.readLong();
                Unit target = (Unit) EntityManager.findEntityById(structureId);
                byte variant = in.readByte();
                // The entity found is treated as a Structure when the variant is stored.
                if (target != null) {
                    ((Structure) target).variant = variant;
                }
                break;
            }
            case 3073: {
                byte entryCount = in.readByte();
                // A negative count ignores the message. A count of 0 installs an empty array. A
                // byte count limits the list to 127 entries.
                if (entryCount < 0) {
                    break;
                }
                short[][] entries = new short[entryCount][3];
                for (int i = 0; i < entries.length; ++i) {
                    entries[i][0] = in.readShort();
                    entries[i][1] = in.readShort();
                    // Each entry holds two shorts and a byte widened to short. The new array
                    // replaces canvas.spawns.
                    entries[i][2] = (short) in.readByte();
                }
                Game.canvas.spawns = entries;
                break;
            }
            case 3840:
                PlayerCharacter.instance.lastTick = in.readLong();
                break;
            case 5376: {
                // Builds the companion from the record. If an entity with the same id already
                // exists, that object is used instead, so the canvas and the entity list share one
                // instance.
                Game.canvas.companion = new Companion();
                Game.canvas.companion.loadState(in);
                GameObject existing;
                if ((existing = EntityManager.findEntityById(Game.canvas.companion.id)) != null) {
                    Game.canvas.companion = (Companion) existing;
                }
                Game.canvas.select(Game.canvas.companion);
                Game.canvas.companion.setStatus((byte) 0);
                // When the player is in state 3, the companion is marked finished. Otherwise it is
                // marked dirty and the map rebuild is asked for.
                if (PlayerCharacter.instance.state == 3) {
                    Game.canvas.companion.finished = true;
                } else {
                    Game.canvas.companion.dirty = true;
                    TileMap.needsRebuild = true;
                }
                Game.canvas.setNext(null);
                EffectManager.addSpriteEffect(Game.canvas.companion, 2, true);
                TileMap.needsRebuild = true;
                break;
            }
            case 5377: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    ((Companion) target).setCopyCount(in.readByte());
                }
                break;
            }
            case 5888: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    // The local i starts at 98 for a living unit and 0 for a dead one. It is used
                    // only as the start argument of sumFrom below.
                    target.alive = in.readBoolean();
                    int i = 98;
                    if (!target.alive) {
                        target.setAction((byte) 0);
                        i = 0;
                    }
                    // For the player, unless in state 11, the canvas refreshes, effect 2 plays and
                    // action 6 is set, dead or alive.
                    if (target == PlayerCharacter.instance && PlayerCharacter.instance.state != 11) {
                        Game.canvas.refresh(true);
                        Game.canvas.setNext(null);
                        EffectManager.addSpriteEffect(target, 2, true);
                        target.setAction((byte) 6);
                    }
                    // The first seven appearance bytes overwrite all of the initial 1s. Byte 5 is
                    // then zeroed before the sum, and the text line height is added to give the
                    // label offset.
                    byte[] look = new byte[]{1, 1, 1, 1, 1, 1, 1};
                    System.arraycopy(target.appearance, 0, look, 0, 7);
                    look[5] = 0;
                    target.labelOffset = (byte) (Unit.sumFrom(i, look) + TextStyle.lineHeight);
                }
                break;
            }
            case 8192: {
                long minionId = in.readLong();
                Unit target;
                // An unknown id creates a Minion from the whole record. A known id must already
                // be a Minion, or the cast throws.
                if ((target = (Unit) EntityManager.findEntityById(minionId)) == null) {
                    // bytesIn.reset goes back to the mark, which for a new ByteArrayInputStream is
                    // the start of the data, so the id is read a second time by the Minion
                    // constructor.
                    Minion minion;
                    // The Minion reads the record from its id on.
                    bytesIn.reset();
                    (minion = new Minion(in)).id = minionId;
                    EntityManager.addEntity(minion);
                    break;
                }
                ((Minion) target).readUpdate(in);
                break;
            }
            case 8193: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    EffectManager.addSpriteEffect(target, 0, true);
                }
                break;
            }
            case 8194: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    // The linked object is added before the minion is removed, so one of the two
                    // is in the list at every point.
                    EntityManager.addEntity(((Minion) target).linked);
                    EntityManager.removeEntity(target);
                }
                break;
            }
            case 8196: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    target.name = in.readUTF();
                }
                break;
            }
            case 8197: {
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(in.readLong())) != null) {
                    ((Minion) target).upgradeLabel[0] = in.readUTF();
                    ((Minion) target).showUpgrade = true;
                }
                break;
            }
            case 8961:
                PlayerCharacter.instance.inParty = in.readBoolean();
                break;
            case 8962: {
                long leaderId = in.readLong();
                // True only when the leader id matches the player's own id.
                PlayerCharacter.instance.isLeader = leaderId == PlayerCharacter.instance.id;
                break;
            }
            case 8963:
                Unit.globalLevel = in.readByte();
                break;
            case 10240: {
                long selectableId = in.readLong();
                Unit target;
                if ((target = (Unit) EntityManager.findEntityById(selectableId)) != null) {
                    target.selectable = in.readBoolean();
                }
                break;
            }
        }
        // close has no effect on byte-array streams, so the cases that return early above hold
        // nothing open.
        in.close();
        bytesIn.close();
    }

    /**
     * Builds the payload for an outgoing message type. Types with no case, and cases whose target
     * is null, return an empty array.
     */
    public final byte[] buildPayload(short type) throws IOException {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesOut);
        switch (type) {
            case 768:
                // The absolute position: steps (776) count from here.
                out.writeInt(PlayerCharacter.instance.x);
                out.writeInt(PlayerCharacter.instance.y);
                PlayerCharacter.instance.startX = PlayerCharacter.instance.x;
                PlayerCharacter.instance.startY = PlayerCharacter.instance.y;
                break;
            case 772:
                // The inverse of the scaling in receive type 786: a step count n is sent as
                // n*30-10, with negatives clamped to 0. A count of 2 sends 50 and 0 sends 0.
                out.writeByte(PlayerCharacter.instance.turnTimer * 30 - 10 < 0 ? 0 : PlayerCharacter.instance.turnTimer * 30 - 10);
                out.writeByte(PlayerCharacter.instance.stance * 30 - 10 < 0 ? 0 : PlayerCharacter.instance.stance * 30 - 10);
                break;
            case 775:
                // The same eight key slots, 13 to 19 then 23, that receive type 782 reads.
                for (int i = 13; i < 20; ++i) {
                    out.writeByte(Game.canvas.keyStates[i]);
                }
                out.writeByte(Game.canvas.keyStates[23]);
                break;
            case 776: {
                // Sends the signed step since the last report, then resets startX/startY so the next
                // step starts from here. Steps outside -128..127 wrap when cast to byte.
                byte a = (byte) (PlayerCharacter.instance.x - PlayerCharacter.instance.startX);
                byte b = (byte) (PlayerCharacter.instance.y - PlayerCharacter.instance.startY);
                out.writeByte(a);
                out.writeByte(b);
                PlayerCharacter.instance.startX = PlayerCharacter.instance.x;
                PlayerCharacter.instance.startY = PlayerCharacter.instance.y;
                break;
            }
            case 781: {
                // One UTF string per slot, in slot order, matching the list that receive type 783
                // reads back.
                int length = PlayerCharacter.instance.skillSlots.length;
                for (int i = 0; i < length; ++i) {
                    out.writeUTF(PlayerCharacter.instance.skillSlots[i]);
                }
                break;
            }
            case 1280:
                // The target id is written only when a target exists, so a call without one sends
                // an empty payload.
                if (EntityManager.currentTarget != null)
                    out.writeLong(EntityManager.currentTarget.id);
                break;
            case 1793:
                if (EntityManager.currentTarget != null) {
                    // The skill code comes before the target id. Both are left out together when
                    // there is no target.
                    out.writeUTF(PlayerCharacter.instance.getCurrentSkill());
                    out.writeLong(EntityManager.currentTarget.id);
                }
                break;
            case 1796:
                out.writeUTF(PlayerCharacter.instance.getCurrentSkill());
                break;
            case 2053:
                if (EntityManager.currentTarget != null)
                    out.writeLong(EntityManager.currentTarget.id);
                break;
            case 3073:
                if (EntityManager.currentTarget != null) {
                    // Refreshes the canvas in the lighter non-forced mode before the target id is
                    // written, and only when a target exists.
                    Game.canvas.refresh(false);
                    out.writeLong(EntityManager.currentTarget.id);
                }
                break;
            case 5377:
                // Absolute position of the controlled unit, not a step.
                out.writeInt(Game.canvas.controlled.x);
                out.writeInt(Game.canvas.controlled.y);
                break;
            case 5378:
                if (EntityManager.currentTarget != null)
                    out.writeLong(EntityManager.currentTarget.id);
                break;
            case 5390:
                out.writeByte(TileMap.zoneIndex);
                break;
            case 5393: {
                // The same step encoding as type 776, applied to the controlled unit instead of
                // the player.
                byte a = (byte) (Game.canvas.controlled.x - Game.canvas.controlled.startX);
                byte b = (byte) (Game.canvas.controlled.y - Game.canvas.controlled.startY);
                out.writeByte(a);
                out.writeByte(b);
                Game.canvas.controlled.startX = Game.canvas.controlled.x;
                Game.canvas.controlled.startY = Game.canvas.controlled.y;
                break;
            }
            case 8206:
                if (EntityManager.currentTarget != null)
                    out.writeLong(EntityManager.currentTarget.id);
                break;
        }

        // DataOutputStream writes straight through to the byte stream, so every written byte is in
        // the array even though it is taken before close.
        byte message[] = bytesOut.toByteArray();
        out.close();
        bytesOut.close();
        return message;
    }

    /**
     * Returns the shared static version, 2 unless some code has changed it.
     */
    public final byte getType() {
        return version;
    }
}
