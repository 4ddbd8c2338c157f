/*
 * Drives a player-controlled unit on the tile map. loadState reads its record from a stream,
 * registers it with EntityManager and builds the Follower that mirrors it. update then polls keys
 * each frame to step, pick targets, attack or cast, and onTouch turns taps into the same actions.
 * Both paths resolve into stepToward, interact, openMenuFor or runMenuCommand. These read the
 * skill slots, page and cast fields of PlayerCharacter.instance and the shared
 * EntityManager.currentTarget, and report moves and attacks with main.Game.net packets. A timed
 * skill puts the unit in state 6, which update completes or cancels and paintCastBar draws.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A Unit of kind 3. Its follower is only set once loadState runs to its end, so setCopyCount and
 * interact need a completed loadState before they are called.
 */
public final class Companion extends Unit {

    /* 当前按下的方向索引 */
    private byte direction;
    /* 本次移动的X位移量 */
    private int stepX;
    /* 本次移动的Y位移量 */
    private int stepY;

    /* 上次发送移动包的时间 */
    private long lastMoveSendTime = 0L;
    /* true: a tap on a skill slot runs its menu command (cleared when a target is picked); keys and taps go by visible (Game.select) */
    public boolean inControl;
    boolean paused;
    /* 目标不在范围内, 正在走向目标 */
    public boolean approachingTarget;
    /* 玩家处于状态3时为 true, 服务器的移动不再作用于它 */
    public boolean finished;

    /* 下次可攻击的时间 */
    private long cooldownUntil;
    /* 攻击冷却时长 */
    private static short cooldownMs = 3000;

    /* 跟随者 */
    Follower follower;

    /**
     * Kind 3 is the value openMenuFor checks to pick leftMenu5.xml when another unit of this class
     * is the current target.
     */
    public Companion() {
        kind = 3;
    }

    /**
     * Fields are read in a fixed order, so each read must match the sender's layout: a long id,
     * the special flag byte, a skipped byte and short, int x and y, then the remaining flags,
     * names, stats and appearance.
     */
    public final void loadState(DataInputStream dataStream) {
        try {
            // Starting the send clock at load time means the first move packet goes out no sooner
            // than 800 ms after the unit appears.
            lastMoveSendTime = Screen.frameTime;

            id = dataStream.readLong();
            special = (dataStream.readByte() == 1);
            sprite = 402;

            /* 已存在则跳过 */
            if (EntityManager.findEntityById(id) != null) {
                return;
            }

            // If the config already tracks a unit with this id, this instance inherits its inControl
            // flag and becomes the tracked unit.
            if (main.Game.canvas.companion != null && main.Game.canvas.companion.id == id) {
                inControl = main.Game.canvas.companion.inControl;
                main.Game.canvas.companion = this;
            }

            // The values of this byte and this short are discarded; they are read only to advance
            // the stream to the coordinates.
            dataStream.readByte();
            dataStream.readShort();

            x = dataStream.readInt();
            y = dataStream.readInt();
            // The spawn point is kept so update can tell whether the unit has moved away from it
            // before sending a move packet.
            startX = x;
            startY = y;

            selected = (dataStream.readByte() == 1);
            team = dataStream.readByte();
            typeId = dataStream.readShort();
            name = dataStream.readUTF();
            currentHp = dataStream.readInt();
            maxHp = dataStream.readInt();
            // The vertical step is half the horizontal one, because stepToward multiplies the y
            // part of a direction by stepSize[1]. For example, a step byte of 8 gives steps of 8
            // px across and 4 px down.
            stepSize[0] = dataStream.readByte();
            stepSize[1] = (byte) (stepSize[0] >> 1);
            // The previous cell starts equal to the current one, so the first cell comparison made
            // from these fields sees no change.
            prevGridX = gridX = TileMap.toGridX(x, y);
            prevGridY = gridY = TileMap.toGridY(x, y);

            // Registration happens here, after id is set, so a later record with the same id is
            // caught by the findEntityById check above and skipped.
            EntityManager.addEntity(this);
            setFacing((byte) 1);
            // This byte is read to keep the stream aligned. spriteIndex is set again from appearance[7]
            // below.
            spriteIndex = (byte) (dataStream.readByte() >> 1);
            renderMode = dataStream.readByte();
            // appearance must hold at least 8 bytes, because index 7 is read.
            appearance = main.Loader.loadBytes(dataStream.readUTF());
            spriteIndex = (byte) (appearance[7] >> 1);
            refreshStats();
            // Slot 5 is zeroed, so that stat is left out of the values passed to sumFrom for the
            // draw offset.
            byte[] bytes = new byte[]{1, 1, 1, 1, 1, 1, 1};
            System.arraycopy(appearance, 0, bytes, 0, 7);
            bytes[5] = 0;
            // The label sits above the sprite by the summed appearance value plus one text line.
            // For example, a sum of 40 with a lineHeight of 12 gives 52.
            labelOffset = (short) (sumFrom(0, bytes) + TextStyle.lineHeight);

            // Both branches hide the unit. Only a special unit gets 50 more label offset, so the
            // example 52 becomes 102.
            if (!special) {
                visible = false;
            } else {
                visible = false;
                labelOffset += 50;
            }

            setAction((byte) 0);
            TileMap.setDecorFlag(gridX, gridY, true);
            // The follower is built last because its constructor copies this unit's final
            // position, facing, special flag and stepSize array, and takes the negated id.
            follower = new Follower(this);
        } catch (IOException ioexception) {
        }
    }

    /**
     * Follower.draw repeats its team icon this many times, 7 px apart.
     */
    public final void setCopyCount(byte num) {
        follower.copyCount = num;
    }

    /*  停止移动 */
    public final void stopMoving(boolean immediate) {
        // Clearing inControl makes later taps on the skill bar go through runQuickCommand instead
        // of runMenuCommand.
        inControl = false;
    }

    /*  处理按键输入 */
    public final void update() {
        if (isVisible()) {
            switch (state) {
                case 0:
                case 15:
                    /* 位置有变化时每800毫秒发送移动包 */
                    if ((Screen.frameTime - lastMoveSendTime) >= 800L) {
                        // The comparison is against the spawn point, so once the unit has left it,
                        // a packet goes out every 800 ms whether or not it moved again.
                        if (startX != x || startY != y) {
                            main.Game.net.send(PacketCodec.version, (short) 5393, null);
                            lastMoveSendTime = Screen.frameTime;
                        }
                    }

                    // Keys are only read with no screen open, or only the screen named "sm", while
                    // the canvas is idle and game state is not 7. With a screen open or in state
                    // 7, an active auto-move keeps stepping.
                    if (main.Game.state != 7
                            && (main.Game.canvas.getScreen() == null || main.Game.canvas.getScreen().name.equals("sm"))
                            && main.Game.canvas.isIdle() && isVisible()) {
                        if (canAct()) {
                            // Only state 0 handles keys. State 15 falls to the default, so it gets
                            // the move packet and the special-zone check but no input.
                            switch (state) {
                                case 0:
                                    /* 方向键移动 */
                                    if ((direction = findPressedKey(PlayerCharacter.DIRECTION_KEYS, (byte) 10)) != -1) {
                                        // The && binds tighter than ||, so a path is active when
                                        // it has nodes, or when the game is travelling and the
                                        // unit is on route. An active path takes the key press to
                                        // confirm or cancel it instead of moving.
                                        if (path.size() > 0 || main.Game.travelling && onRoute) {
                                            if (main.Game.confirmExitPath) {
                                                main.Game.canvas.openScreenFile("/xml/exitPath.xml");
                                            } else {
                                                cancelPath();
                                            }
                                        } else {
                                            stepToward(direction);
                                            autoMove = false;
                                        }
                                    } else if ((PlayerCharacter.instance.skillIndex = findPressedKey(PlayerCharacter.SKILL_KEYS, (byte) 1)) != -1) {
                                        if (path.size() > 0 || main.Game.travelling && onRoute) {
                                            if (main.Game.confirmExitPath) {
                                                main.Game.canvas.openScreenFile("/xml/exitPath.xml");
                                            } else {
                                                cancelPath();
                                            }
                                        } else {
                                            runMenuCommand(PlayerCharacter.instance.skillIndex);
                                        }
                                    } else if (main.Game.canvas.isActionDown((byte) 14)) {
                                        if (path.size() > 0 || main.Game.travelling && onRoute) {
                                            if (main.Game.confirmExitPath) {
                                                main.Game.canvas.openScreenFile("/xml/exitPath.xml");
                                            } else {
                                                cancelPath();
                                            }
                                        } else {
                                            interact();
                                        }
                                    } else if (main.Game.canvas.isActionDown((byte) 16)) {
                                        EntityManager.selectNextTarget();
                                        if (this != EntityManager.currentTarget) {
                                            // The unit is linked to the newly cycled target unless
                                            // the cycle landed back on itself.
                                            link(this, EntityManager.currentTarget);
                                        }
                                        main.Game.canvas.clearKeys();
                                    } else if (main.Game.canvas.isActionDown((byte) 17)) {
                                        openMenuFor();
                                    } else if (main.Game.canvas.isActionDown((byte) 0)) {
                                        PlayerCharacter.instance.togglePage();
                                    }
                                    // When PlayerCharacter.findKey reports a direction and no path
                                    // is active, that direction becomes the auto-move direction,
                                    // which is stepped once per frame below until something clears
                                    // autoMove.
                                    if ((direction = PlayerCharacter.findKey(PlayerCharacter.DIRECTION_KEYS, (byte) 10, true)) != -1) {
                                        if (path.size() == 0 && !(main.Game.travelling && onRoute)) {
                                            autoDirection = direction;
                                            autoMove = true;
                                        }
                                    }
                                    // Losing the target, or targeting itself, ends both the fight
                                    // and any walk toward a target.
                                    if (EntityManager.currentTarget == null || EntityManager.currentTarget == this) {
                                        fighting = false;
                                        approachingTarget = false;
                                    }
                                    if (autoMove) {
                                        stepToward(autoDirection);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if ((main.Game.canvas.getScreen() != null || main.Game.state == 7) && autoMove) {
                        stepToward(autoDirection);
                    }

                    if (action == 14) {
                        // When action 14 is set, the unit stands in PlayerCharacter's zone and
                        // specialState is 0, the unit goes idle, special mode 1 is entered and
                        // packet 5390 reports it.
                        if (PlayerCharacter.inZone(gridY, gridX) && main.Game.specialState == 0) {
                            setAction((byte) 0);
                            main.Game.setSpecialMode((byte) 1);
                            main.Game.net.send(PacketCodec.version, (short) 5390, null);
                        }
                    }

                    break;
                case 6:
                    // Stage 6 is casting. The skill fires once castDuration has elapsed since
                    // castStart. Moving, interacting or cycling targets cancels the cast through
                    // cancelCast.
                    if (Screen.frameTime - PlayerCharacter.instance.castStart >= PlayerCharacter.instance.castDuration) {
                        PlayerCharacter.instance.castSkill(PlayerCharacter.instance.castRow, PlayerCharacter.instance.castCol, null);
                        // After the cast fires, the state returns to 0. The key checks below still
                        // run in the same frame.
                        setStatus((byte) 0);
                    }
                    if ((direction = findPressedKey(PlayerCharacter.DIRECTION_KEYS, (byte) 10)) != -1) {
                        stepToward(direction);
                        cancelCast();
                    } else if (main.Game.canvas.isActionDown((byte) 14)) {
                        interact();
                        cancelCast();
                    } else if (main.Game.canvas.isActionDown((byte) 16)) {
                        EntityManager.selectNextTarget();
                        cancelCast();
                    }
                    break;
                default:
            {
                // Any other state only animates and takes no input.
                animate(true);
            }
            break;
            }
        } else if (PlayerCharacter.instance.state == 4) {
            if ((PlayerCharacter.instance.skillIndex = findPressedKey(PlayerCharacter.SKILL_KEYS, (byte) 1)) != -1) {
                runQuickCommand(PlayerCharacter.instance.skillIndex);
            } else if (main.Game.canvas.isActionDown((byte) 0)) {
                PlayerCharacter.instance.togglePage();
            }
        }
        super.update();
    }

    /* 返回首个按下的键值减去偏移, 无按键时返回-1 */
    private static byte findPressedKey(byte[] keys, byte offset) {
        for (int i = 0, len = keys.length; i < len; i++) {
            if (main.Game.canvas.isActionDown(keys[i])) {
                return (byte) (keys[i] - offset);
            }
        }
        return -1;
    }

    /**
     * 按方向移动: 依次尝试该方向的3个候选位移, 均不可走时不移动
     */
    private void stepToward(byte dir) {
        // Any step ends a fight and any approach to a target.
        fighting = false;
        approachingTarget = false;

        setFacing(dir);
        setAction(special ? (byte) 1 : (byte) 14);
        setAction((byte) 1);

        boolean success = false;
        /* 尝试当前方向的候选位移 */
        for (int i = 0; i < 3; i++) {
            // Candidate offsets for the direction are tried in order, and the first cell that
            // TileMap.canPass accepts from the current cell wins. For example, a candidate of
            // (1,-1) with stepSize {8,4} tries (x+8, y-4).
            if (TileMap.canPass(x + PlayerCharacter.DIRECTIONS[dir][i][0] * stepSize[0], y + PlayerCharacter.DIRECTIONS[dir][i][1] * stepSize[1], gridX, gridY)) {
                success = true;
                stepX = PlayerCharacter.DIRECTIONS[dir][i][0] * stepSize[0];
                stepY = PlayerCharacter.DIRECTIONS[dir][i][1] * stepSize[1];
                break;
            }
        }

        if (!success) {
            for (int i = 0; i < 3; i++) {
                if (TileMap.canPass(x + PlayerCharacter.DIRECTIONS[dir][i][0] * stepSize[0], y + PlayerCharacter.DIRECTIONS[dir][i][1] * stepSize[1], gridX, gridY)) {
                    success = true;
                    stepX = PlayerCharacter.DIRECTIONS[dir][i][0] * stepSize[0];
                    stepY = PlayerCharacter.DIRECTIONS[dir][i][1] * stepSize[1];
                    break;
                }
            }
        }

        // When all candidates are blocked, the unit does not move, but facing and state have
        // already changed.
        if (!success) {
            stepX = stepY = 0;
        }

        // Each axis moves only if TileMap.window.move accepts the shift. Codes 3 and 2 carry the
        // size of a positive or negative x shift, and 1 and 0 do the same for y. A diagonal step
        // can therefore apply one axis and not the other.
        if (stepX > 0) {
            if (TileMap.window.move(3, stepX)) {
                x += stepX;
            }
        } else if (stepX < 0) {
            if (TileMap.window.move(2, -stepX)) {
                x += stepX;
            }
        }
        if (stepY > 0) {
            if (TileMap.window.move(1, stepY)) {
                y += stepY;
            }
        } else if (stepY < 0) {
            if (TileMap.window.move(0, -stepY)) {
                y += stepY;
            }
        }

        // The cell is recomputed from the new position. prevGridX and prevGridY are not changed
        // here.
        gridY = TileMap.toGridY(x, y);
        gridX = TileMap.toGridX(x, y);
    }

    /**
     * 打开目标菜单
     *
     * @return 是否已处理当前目标
     */
    private boolean openMenuFor() {
        animate(false);
        main.Game.canvas.clearKeys();
        if (EntityManager.currentTarget == null || EntityManager.currentTarget == this) {
            return false;
        }
        link(this, EntityManager.currentTarget);
        if (EntityManager.currentTarget.selected) {
            return false;
        }
        if (EntityManager.currentTarget.kind == 2) {
            fighting = false;
            approachingTarget = false;
            return true;
        }
        String menuXml = "";
        if (EntityManager.currentTarget.kind == 0) {
            menuXml = main.Loader.readText("/xml/leftMenu4.xml");
        } else if (EntityManager.currentTarget.kind == 3) {
            menuXml = main.Loader.readText("/xml/leftMenu5.xml");
        }
        // Each "$id" in the template becomes the target's id in decimal. For example, id 1234
        // gives "1234".
        InputStream is = TemplateUtil.toStream(TemplateUtil.replace(menuXml, "$id", Long.toString(EntityManager.currentTarget.id)));
        main.Game.canvas.loadScreen(is);
        fighting = false;
        approachingTarget = false;
        return true;
    }

    /**
     * 交互: 根据当前目标状态执行交互或攻击
     */
    private void interact() {
        if (PlayerCharacter.hasNearbyEnemy(this)) {
            return;
        }

        if (this == EntityManager.currentTarget) {
            EntityManager.selectBestTarget();
            return;
        }

        if (!openMenuFor()) {
            // The follower enters state 2 even when no attack follows.
            follower.setAction((byte) 2);

            if (EntityManager.currentTarget != null && EntityManager.currentTarget != this && EntityManager.currentTarget.selected) {
                // With cooldownMs at 3000, an attack at frame time 10000 blocks this until 13001,
                // because equal times still count as cooling.
                if (cooldownUntil >= Screen.frameTime) {
                    return;
                }
                if (EntityManager.isWithinRange(EntityManager.currentTarget, PlayerCharacter.attackRange)) {
                    link(this, EntityManager.currentTarget);
                    // The attack packet is sent only when a fight starts or the unit has just
                    // arrived after approaching. Repeated in-range presses during a fight only
                    // restart the cooldown and the effect.
                    if (!fighting || fighting && approachingTarget) {
                        main.Game.net.send(PacketCodec.version, (short) 5378, null);
                        fighting = true;
                    }

                    cooldownUntil = Screen.frameTime + cooldownMs;
                    EffectManager.addSpriteEffect(EntityManager.currentTarget, 69, true);
                    approachingTarget = false;
                    return;
                }

                // Out of range: the unit walks to the target's cell. approachingTarget makes the next
                // in-range interact resend the attack packet.
                approachingTarget = true;
                moveTo(EntityManager.currentTarget.gridX, EntityManager.currentTarget.gridY, false);
            }
        }
    }

    /**
     * 重置状态: 取消施法状态
     */
    private void cancelCast() {
        // Only state 6 is reset. Other stages are left unchanged.
        if (state == 6) {
            // The state is written directly instead of through setStatus.
            state = 0;
            setAction((byte) 0);
        }
    }

    /**
     * 执行选中的菜单命令
     */
    private void runMenuCommand(byte skillIndex) {
        String cmd;
        if ((cmd = PlayerCharacter.instance.skillSlots[((PlayerCharacter.instance.skillPage * 9) + skillIndex)]) == null || "null".equals(cmd)) {
            return;
        }

        if (cmd.startsWith("0")) {
            int cmdId;
            switch (cmdId = Integer.parseInt(cmd.substring(1, cmd.length()))) {
                case 3:
                    interact();
                    break;
                case 8:
                    // The mode cycles 0, 1, 2, 0, and the message is picked with the updated
                    // value.
                    GameObject.mode = (byte) ((mode + 1) % 3);
                    main.Game.showMessage(main.Loader.modeNames[1][mode], 4);
                    break;
                case 11:
                    main.Game.canvas.openChat();
                    main.Game.canvas.clearKeys();
                    break;
                case 12:
                    main.Game.canvas.setResumed(false);
                    main.Game.net.send(PacketCodec.version, (short) 3075, null);
                    main.Game.canvas.clearKeys();
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                    // Commands 13 to 16 map to directions 0 to 3.
                    stepToward((byte) (cmdId - 13));
                    break;
                default:
                    break;
            }
        } else if ("zhanche".equals(cmd)) {
            // When useSkill refuses, the message depends on whether the slot's cooldown entry is
            // still later than the frame time.
            if (PlayerCharacter.instance.useSkill(PlayerCharacter.instance.skillSlots[((PlayerCharacter.instance.skillPage * 9) + skillIndex)], true)) {
                // A zero cast duration casts at once. Otherwise the unit enters state 6 until
                // update fires the skill.
                if (PlayerCharacter.instance.castDuration == 0L) {
                    main.Game.net.send(PacketCodec.version, (short) 1796, null);
                    PlayerCharacter.instance.castSkill(PlayerCharacter.instance.skillPage, skillIndex, null);
                    cancelCast();
                } else {
                    // Page and index are stored as the cast row and column, and the start time is
                    // recorded, so update can fire the skill and paintCastBar can measure
                    // progress.
                    PlayerCharacter.instance.castRow = PlayerCharacter.instance.skillPage;
                    PlayerCharacter.instance.castCol = skillIndex;
                    PlayerCharacter.instance.castStart = Screen.frameTime;
                    setStatus((byte) 6);
                    clearPath();

                    main.Game.net.send(PacketCodec.version, (short) 1796, null);
                }
                main.Game.canvas.clearKeys();
            } else {
                if (((Long) PlayerCharacter.instance.cooldowns.get(PlayerCharacter.instance.skillSlots[((PlayerCharacter.instance.skillPage * 9) + skillIndex)]))
                        .longValue() > Screen.frameTime) {
                    main.Game.showMessage("Thời gian làm mát chưa đến!", 3);
                } else {
                    main.Game.showMessage("Điều kiện phát hành không được hài lòng!", 3);
                }
            }
        }
    }

    /*  清除移动路径 */
    public final void clearPath() {
        autoMove = false;
        main.Game.net.send(PacketCodec.version, (short) 5393, null);
        if (path.size() > 0) {
            path.removeAllElements();
            main.Game.net.send(PacketCodec.version, (short) 777, null);
        }
    }

    /* 不响应移动时可执行的快捷命令 */
    private static void runQuickCommand(byte skillIndex) {
        String cmd;
        if ((cmd = PlayerCharacter.instance.skillSlots[((PlayerCharacter.instance.skillPage * 9) + skillIndex)]) == null || "null".equals(cmd)) {
            return;
        }
        if (cmd.startsWith("0")) {
            int cmdId;
            switch (cmdId = Integer.parseInt(cmd.substring(1, cmd.length()))) {
                case 8:
                    GameObject.mode = (byte) ((mode + 1) % 3);
                    main.Game.showMessage(main.Loader.modeNames[1][mode], 4);
                    break;
                case 11:
                    main.Game.canvas.openChat();
                    main.Game.canvas.clearKeys();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * States 5 and 11 block all key and touch actions even when the unit is visible.
     */
    private boolean canAct() {
        return isVisible() && (state != 5) && (state != 11);
    }

    /**
     * The y of the last touch, which onDrag compares against. It is 0 after a page toggle.
     */
    private int lastTouchY;

    /**
     * 触摸屏处理: 技能栏以上区域寻路或点选目标, 底部技能栏选择技能格
     */
    public final void onTouch(int xCoord, int yCoord) {
        // lastTouchY is recorded before any early return, so onDrag can always compare
        // against it.
        lastTouchY = yCoord;
        if (main.Game.canvas.getScreen() != null || (!main.Game.canvas.isIdle()) || !isVisible()) {
            return;
        }

        if (!canAct()) {
            return;
        }

        /* 技能栏以上区域: 触摸寻路或点选目标 */
        if (yCoord <= Screen.screenHeight - 18) {
            // A tap on the map ends a running fight and reports it with packet 1285.
            if (fighting) {
                main.Game.net.send(PacketCodec.version, (short) 1285, null);
                fighting = false;
            }
            autoMove = false;
            approachingTarget = false;

            int tp;
            // The tap is shifted into map coordinates through the unit's world and screen x and
            // TileMap.viewY. pickTile packs the cell as x in the high 16 bits and y in the low 16,
            // so 0x00050007 gives cell (5, 7).
            int xCell = tp = TileMap.pickTile(xCoord + x - screenX(), yCoord + TileMap.viewY);
            xCell = (short) (tp >> 16);
            int yCell;
            GameObject e;
            // A tapped entity, or a map where canWalk is false, is handled as target picking, and
            // only when some target already exists. The current target is opened or attacked, an
            // entity within targetRange becomes the target, and anything farther is walked to.
            if ((e = EntityManager.findEntityAt((short) xCell, (short) ((yCell = tp) & 65535))) != null || !canWalk) {
                if (EntityManager.currentTarget != null) {
                    if (e == EntityManager.currentTarget) {
                        if (!openMenuFor()) {
                            link(this, (Unit) e);
                            interact();
                        }
                    } else if (EntityManager.isWithinRange((Unit) e, EntityManager.targetRange)) {
                        EntityManager.setTarget((Unit) e, true);
                        link(this, (Unit) e);
                    } else {
                        moveTo((short) xCell, (short) (yCell & '\uffff'), false);
                        EffectManager.addEffect(xCoord + TileMap.viewX, yCoord + TileMap.viewY, 72, true);
                    }
                }
            } else {
                // With no active path, the tap walks to the cell. Otherwise it confirms or cancels
                // the path as the keys do. The tap marker is drawn either way.
                if (path.size() <= 0 && !(main.Game.travelling && onRoute)) {
                    moveTo((short) xCell, (short) (yCell & '\uffff'), false);
                } else if (main.Game.confirmExitPath) {
                    main.Game.canvas.openScreenFile("/xml/exitPath.xml");
                } else {
                    cancelPath();
                }
                EffectManager.addEffect(xCoord + TileMap.viewX, yCoord + TileMap.viewY, 72, true);
            }
        } else if ((yCoord > Screen.screenHeight - 18) && (yCoord < Screen.screenHeight - 2) && (xCoord > 11) && (xCoord < Screen.screenWidth - 11)) {
            /* 底部技能栏: 选择技能格 */
            byte skillSlot = (byte) ((xCoord - 11) / ((Screen.screenWidth - 18) / 9));
            PlayerCharacter.instance.skillIndex = skillSlot;
            if (inControl) {
                runMenuCommand(PlayerCharacter.instance.skillIndex);
            } else {
                runQuickCommand(PlayerCharacter.instance.skillIndex);
            }
        }
    }

    /**
     * A downward drag of more than 6 px that starts within 35 px of the bottom toggles the page.
     * For example, with height 320, a touch at 300 dragged to 307 toggles it once.
     */
    public final void onDrag(int yCoord) {
        if (lastTouchY > Screen.screenHeight - 35) {
            if ((yCoord - lastTouchY) > 6) {
                PlayerCharacter.instance.togglePage();
                lastTouchY = 0; // once per drag: the next tap sets it again
            }
        }
    }

    /**
     * 绘制施法进度条
     */
    public final void paintCastBar(Graphics g) {
        if (state != 6) {
            return;
        }

        // Progress is elapsed time as a percent of castDuration. For example, 750 ms of 1500 gives
        // 50. runMenuCommand only enters state 6 when castDuration is nonzero, so this division
        // has a nonzero divisor.
        int progress = (int) ((Screen.frameTime - PlayerCharacter.instance.castStart) * 100L / PlayerCharacter.instance.castDuration);
        // The bar is 100 px wide, centred across the screen, 70 px above the bottom, with the
        // skill description drawn just above it.
        int cx = (Screen.screenWidth >> 1) - 50;
        int cy = Screen.screenHeight - 70;
        main.Loader.drawText(g, ((ItemDefinition) PlayerCharacter.skillTable.entries.get(PlayerCharacter.instance.skillSlots[((PlayerCharacter.instance.skillPage * 9) + PlayerCharacter.instance.skillIndex)])).description,
                Screen.screenWidth >> 1, cy - 4, 0, 16777215, Graphics.HCENTER | Graphics.BOTTOM);

        g.setColor(5719343);
        // A 104 by 10 frame surrounds a 100 by 6 track. The progress outline and fill are drawn
        // inside it, their widths set directly by the percent.
        g.fillRoundRect(cx - 2, cy - 2, 104, 10, 4, 4);
        g.setColor(2501666);
        g.fillRoundRect(cx, cy, 100, 6, 3, 3);
        g.setColor(11900001);
        g.drawRoundRect(cx, cy + 1, progress, 3, 2, 2);
        g.setColor(6572844);
        g.fillRect(cx + 1, cy + 2, progress - 1, 2);
    }
}
