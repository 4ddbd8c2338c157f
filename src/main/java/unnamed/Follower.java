package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shown at the owner's position with team marks drawn above it. Companion.load creates it.
 */
public final class Follower extends Unit {

    /* 主人单位 */
    private Companion owner;
    /* 缓冲的坐标与朝向 */
    private int[][] anchors = new int[5][3];
    /**
     * 绘制的标识数量, 由 Companion.setCopyCount 设置
     */
    byte copyCount = 1;

    public Follower(Companion parent) {
        owner = (parent);
        id = -owner.id; // an id of its own: the entity list keeps one entity per id
        sprite = 14;
        kind = 10;
        if (owner.special) {
            sprite = 3;
            special = true;
        }


        setPosition(owner.x, owner.y);
        prevGridX = gridX = TileMap.toGridX(owner.x, owner.y);
        prevGridY = gridY = TileMap.toGridY(owner.x, owner.y);
        setFacing(owner.facing);
        // This shares the owner's stepSize array rather than copying it.
        stepSize = owner.stepSize;
        EntityManager.addEntity(this);

        TileMap.setDecorFlag(gridX, gridY, true);
        // The base offset is 55, plus 45 more for special owners.
        labelOffset = (short) (TextStyle.lineHeight + 55 + (owner.special ? 45 : 0));
    }

    /**
     * 同步主人的位置和朝向
     */
    public final void update() {
        setPosition(anchors[0][0], anchors[0][1]);
        setFacing((byte) anchors[0][2]);

        setPosition(owner.x, owner.y);
        setFacing(owner.facing);

        if (action == 1) {
            setAction((byte) 0);
        }

        // setCell takes y first, then x. On a cell change, the old cell's decor flag is cleared
        // (unless another entity stands there) and the new one's set.
        setCell((TileMap.toGridY(x, y)), (TileMap.toGridX(x, y)));
        if ((gridX != prevGridX) || (gridY != prevGridY)) {
            leaveCell(prevGridX, prevGridY);
            prevGridX = gridX;
            prevGridY = gridY;

            byte height;
            if (maxHeight <= (height = TileMap.getHeight(gridX, gridY))) {
                maxHeight = TileMap.getHeight(prevGridX, prevGridY);
            }
        }

        refreshLayer();
        TileMap.setDecorFlag(gridX, gridY, true);
    }

    /**
     * 绘制单位并在上方绘制阵营标识
     */
    public final void draw(Graphics g) {
        super.draw(g);

        int flash = 19;
        // Team 0 uses frame 58, team 1 uses 16 and others use 19. animTick % 3 cycles three
        // frames, and marks are spaced 7 px apart.
        if (owner.team == 0) {
            flash = 58;
        } else if (owner.team == 1) {
            flash = 16;
        }

        for (int k = 0, cards = copyCount; k < cards; k++) {
            main.Game.icons.drawIcon(g, TemplateUtil.iconBase + flash + main.Game.frameCount % 3, screenX() - 15 + k * 7, screenY() - labelOffset + TextStyle.lineHeight - 1, 0);
        }
    }

}
