/*
 * Holds the one local player unit. It reads the player record and the skill table from server
 * streams, turns key and touch input into steps, target picks, skill casts and requests each
 * frame, and paints the cast bar, skill bar and party list. The shared state is the 18-entry
 * skillSlots array (two pages of nine), the cooldowns table keyed by slot string, and the static
 * skillTable that loadSkills fills. loadState and loadSkills must run before the bar can paint,
 * because paintSkillBar draws nothing until loadSkills has built the bar image. update dispatches
 * on state, and state 6 is a timed cast that activateSlot, openLeftMenu or stay mode starts and
 * that update finishes or interrupts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Unit of kind 5, which loadState switches to kind 11 when the player record carries a negative
 * id; the only way to create one is the private constructor reached through getInstance or
 * ensureInstance.
 */
public final class PlayerCharacter extends Unit
{
    public byte turnTimer = 0;
    public byte stance = 0;
    /**
     * Static and shared: loadSkills replaces it, reset with any value other than 1 drops it, and
     * every skill lookup in this class reads it without a null check.
     */
    public static LookupTable skillTable;
    /**
     * Maps a slot key (skill name or "0"-prefixed action code) to a Long absolute expiry time in
     * Screen.frameTime milliseconds; a value at or below frameTime means ready. initCooldowns and
     * initQuickCooldowns seed an entry for each slot key, and useSkill and activateSlot unbox the
     * entry directly.
     */
    public Hashtable cooldowns = new Hashtable();

    /**
     * Two pages of nine slots, indexed page * 9 + slot. An entry is a skill name that keys
     * skillTable, a string starting with "0" for a built-in action or item, or null or "null" for
     * an empty slot.
     */
    public String[] skillSlots = new String[18];

    /**
     * Four member slots where null marks a free place; the list painters and lookups skip null
     * entries, so members need not be packed to the front.
     */
    public Unit[] party;
    /** Skills learnt, by name: a skill's options name the ones it needs. */
    public Hashtable learnedSkills;
    /**
     * Five parallel buff slots; headerLines only looks at whether buffIds[0] is non-zero, and
     * reset replaces all three arrays with fresh zero-filled ones.
     */
    public byte[] buffIds = new byte[5], buffLevels = new byte[5];
    public int[] buffTimes = new int[5];
    public java.util.Vector effectQueue = new java.util.Vector();
    public Object extraData, extraInfo;
    public boolean extraLoaded, infoLoaded, isLeader;
    /**
     * Created while the class initialises, so later getInstance and ensureInstance calls find it
     * already set and return or keep the same object.
     */
    public static PlayerCharacter instance = getInstance();

    /**
     * Pixel offset of the step stepTo last chose, zero when no step could be made.
     */
    private int neighborDx, neighborDy;
    /**
     * One row per direction key 0 to 3 (y minus, y plus, x minus, x plus); each row lists the
     * straight {dx, dy} first and then its two diagonals, the order stepTo tries them in.
     * pushOutOfZone reuses the table, doubled, as grid offsets.
     */
    public static final int[][][] DIRECTIONS =
    {
        {{0,-1}, {-1,-1}, {1,-1}},
        {{0,1}, {-1,1}, {1,1}},
        {{-1,0}, {-1,-1}, {-1,1}},
        {{1,0}, {1,-1}, {1,1}}
    };

    /**
     * Earliest Screen.frameTime at which another attack may be sent; sendFight pushes it 3000 ms
     * ahead.
     */
    private long nextAttackTime;

    /**
     * Canvas action codes for the four directions; findKey subtracts 10 so code 12 becomes
     * direction 2, matching a DIRECTIONS row.
     */
    public static final byte[] DIRECTION_KEYS = {10, 11, 12, 13};
    /**
     * Action codes for the nine slot keys; with offset 1, code 1 gives slot 0 and code 9 gives
     * slot 8.
     */
    public static final byte[] SKILL_KEYS = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * skillPage is 0 or 1 (togglePage flips it) and selects which half of skillSlots the bar shows
     * and the keys use.
     */
    public byte skillPage, skillIndex;
    private byte pendingKey;
    /**
     * Set to the clicked kind-1 object's id just before request 1560 is sent.
     */
    public static long targetId;
    /**
     * Set to 0, 2 or 1 by slot codes 5, 6 and 7 before each sends request 1561.
     */
    public static byte moveMode;

    /**
     * castDuration comes from useSkill as category * 1000 or from openLeftMenu as rank * 1000;
     * castStart is the frame time the cast began.
     */
    public long castStart, castDuration;
    /**
     * Page and slot of a timed slot cast, handed to castSkill when update sees the timer run out.
     */
    public byte castRow, castCol;
    /**
     * The casting skill's slot and maxLevel values, rechecked through isTargetValid on every cast
     * frame so the cast ends if the target no longer fits.
     */
    private byte costType, costValue;

    /**
     * Name of the quick-slot skill being cast in stay mode; paintCastBar and getCurrentSkill
     * prefer it over the bar slot, and castSkill clears it.
     */
    private String pendingSkill;
    public long lastTick;
    public boolean pendingMove;
    /**
     * Throttle timestamp: request 776 while walking goes out at most once per 800 ms measured from
     * it, and loadState resets it so no request goes out at once.
     */
    private long lastMoveSendTime = 0;
    /**
     * Reach in the units EntityManager.isWithinRange takes; loadState overwrites the default of
     * 30.
     */
    public static byte attackRange = 30;

    /**
     * True while a harvest timer started by openLeftMenu runs: when the timer ends update sends
     * request 2053 instead of casting, the cast bar shows no label, and the target check that ends
     * casts is skipped.
     */
    private boolean skipWait = false;

    /**
     * Multiplier for the harvest timer, so rank 3 gives 3 * 1000 = 3000 ms.
     */
    public byte rank;
    public static boolean blinking;
    public static boolean showHitEffect = false;
    /**
     * Frame counter for the hit icon; the icon alternates between two images and, drawn before
     * each increment, shows for nine frames (counter 0 to 8) before the effect switches off.
     */
    private static byte effectFrame = 0;

    public static byte savedRank;
    public static short lastKey = -1;
    /**
     * Automatic fighting mode that cycles through quickSlots; while on, walking keys, named slot
     * skills and most slot actions are refused.
     */
    public boolean stayMode = false;
    /**
     * Three skill names cycled by nextQuickSlot in stay mode; null or "null" marks an empty slot.
     */
    public String[] quickSlots = new String[3];
    private byte quickIndex;

    /**
     * barBuffer is the finished bar image; barSource and the stretch tables are only used on
     * screens wider than 240 px, where the bar is drawn at 152 x 23 and scaled.
     */
    private Image barBuffer = null;
    private Image barSource = null;
    private Graphics barGraphics = null;
    /**
     * Narrow screens start at x 8; otherwise the bar starts 72 px left of centre, so a 240 px
     * screen gives 48.
     */
    private int barX = Screen.screenWidth < 200 ? 8 : (Screen.screenWidth >> 1) - 72, barY;
    private int barHeight = 23, barWidth = 152;

    /**
     * For each destination column or row, the source column or row to copy, built once by buildBar
     * on wide screens.
     */
    private int[] scrollMapX;
    private int[] scrollMapY;
    /**
     * Slot pitch in the painted bar; buildBar scales it once for wide screens, and onTouch divides
     * by it to map a tap to a slot.
     */
    private int slotWidth = 16;

    /**
     * Toggles every fifth frame while there are unread messages, which blinks the message icon.
     */
    private boolean cursorVisible;
    /**
     * Y of the last touch, read by onDrag to decide whether the drag began near the bottom edge.
     */
    private int touchY;

    private PlayerCharacter()
    {
        kind = 5;
        party = new Unit[4];
    }

    /**
     * Lazy accessor; since the static field is set during class initialisation, this normally just
     * returns it.
     */
    public static PlayerCharacter getInstance()
    {
        if(instance == null)
            instance = new PlayerCharacter();
        return instance;
    }

    /**
     * Same creation as getInstance, for callers that only need the object to exist.
     */
    public static void ensureInstance()
    {
        if(instance == null)
            instance = new PlayerCharacter();
    }

    /**
     * Reads the player record field by field in a fixed order that must match the sender. An
     * IOException stops reading and is swallowed, leaving every field read so far in place.
     */
    public final void loadState(DataInputStream stream)
    {
        try
        {
            // Clears the expired flag so the unit counts as live again after a reload.
            expired = false;

            this.lastMoveSendTime = Screen.frameTime;

            currentHp = stream.readInt();
            maxHp = stream.readInt();

            // A negative id marks the record with kind 11 and puts the canvas into death mode; any
            // other id restores kind 5.
            id = stream.readLong();
            if(id < 0)
            {
                kind = 11;
                main.Game.canvas.deathMode = true;
            }
            else
                kind = 5;
            job = stream.readByte();
            // One byte of the record is read and dropped to keep the stream aligned.
            stream.readByte();
            spriteIndex = (byte)(stream.readByte() >> 1);
            level = stream.readShort();

            name = stream.readUTF();

            hp = stream.readInt();
            energy = stream.readInt();
            rage = stream.readInt();
            hpLimit = stream.readInt();
            energyLimit = stream.readInt();
            rageLimit = stream.readInt();

            // State 11 is stored but not passed through setStatus; any other value goes through
            // it.
            state = stream.readByte();
            if(state != 11)
                setStatus(state);

            // The vertical step is half the horizontal one, so a horizontal step of 8 px gives 4
            // px; stepTo scales DIRECTIONS by these.
            stepSize[0] = stream.readByte();
            stepSize[1] = (byte)(stepSize[0] >> 1);

            weaponType = stream.readByte();
            attackRange = stream.readByte();

            // This local id shadows the field, which is why the entity lookup below uses this.id.
            String id = stream.readUTF();

            // The same resource name is loaded twice: appearance supplies spriteIndex from byte 7
            // (halved, replacing the earlier value), and the second copy feeds labelOffset.
            appearance = main.Loader.loadBytes(id);
            byte[] mapData = main.Loader.loadBytes(id);

            spriteIndex = (byte)(appearance[7] >> 1);
            badge = stream.readByte();

            // Empties the party and also sets the canvas resumed flag, before labelOffset is
            // worked out.
            instance.clearParty();
            labelOffset = (byte)(sumFrom(0, mapData) + TextStyle.lineHeight);

            // If an entity with this id is already registered, action, facing and registration are
            // left alone so the player is not added twice.
            if(EntityManager.findEntityById(this.id) != null)
                return;

            setAction((byte)0);
            setFacing((byte)1);
            EntityManager.addEntity(this);
        }
        catch(IOException e) { }
    }

    /**
     * Replaces the static skill table with one rebuilt from the stream: a short count, then per
     * skill three strings, a short, a list of option names, seven bytes and a short in the order
     * read here. A failed read logs the exception and leaves the partly filled table in place.
     */
    public final void loadSkills(DataInputStream stream)
    {
        try
        {
            // The new table is published before any record is read, so a failure part way leaves
            // the earlier entries visible.
            LookupTable table = PlayerCharacter.skillTable = new LookupTable();

            final DataInputStream reader = stream;
            final LookupTable tableRef = table;

            {
                final short count = reader.readShort();
                for(int i = 0; i < count; i++)
                {
                    final ItemDefinition skill = new ItemDefinition(tableRef);

                    skill.name = reader.readUTF();
                    skill.description = reader.readUTF();
                    skill.iconName = reader.readUTF();

                    skill.level = reader.readShort();

                    // A byte count of option names follows; useSkill treats them as skills that
                    // must appear in learnedSkills.
                    final byte optionCount = reader.readByte();
                    skill.options = new String[optionCount];
                    for(int j = 0; j < optionCount; j++)
                        skill.options[j] = reader.readUTF();

                    // useSkill and castSkill read these: flags is the weapon type the skill needs
                    // (-1 for any), slot picks where the effect goes and how the target is
                    // checked, maxLevel is the target type, category is the cast time in seconds
                    // and price the cooldown in seconds.
                    skill.flags = reader.readByte();
                    skill.rarity = (byte)reader.readByte();
                    skill.slot = (byte)reader.readByte();
                    skill.maxLevel = (byte)reader.readByte();
                    skill.category = (byte)reader.readByte();
                    skill.price = reader.readShort();
                    // A byte between price and minLevel is read and discarded; minLevel then holds
                    // the effect id castSkill plays.
                    reader.readByte();
                    skill.minLevel = (byte)reader.readByte();

                    // Rarity 2 forces a three-second cooldown, since castSkill multiplies price by
                    // 1000.
                    if(skill.rarity == 2)
                    {
                        skill.price = 3;
                    }

                    // Keyed by name, so a later record with the same name replaces the earlier
                    // one.
                    tableRef.entries.put(skill.name, skill);
                }
            }
            // Runs after the table is full so the bar can resolve skill icons.
            this.buildBar();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null before loadSkills has run or after a full reset.
     */
    public static Hashtable getSkillTable()
    {
        if(PlayerCharacter.skillTable == null) return null;
        return PlayerCharacter.skillTable.entries;
    }

    public final void draw(Graphics graphics)
    {
        super.draw(graphics);
    }

    /**
     * Draws only during a cast (state 6). progress is the percentage elapsed: 500 ms into a 2000
     * ms cast gives 500 * 100 / 2000 = 25, so the fill is 25 px of the 100 px track.
     */
    public final void paintCastBar(Graphics graphics)
    {
        if(state != 6) return;

        final int progress = (int)((Screen.frameTime - castStart) * 100L / castDuration);
        final int left = (Screen.screenWidth >> 1) - 50;
        final int top  = Screen.screenHeight - 70;

        String label = "";

        // The label is empty for a harvest, the quick-slot skill's description in stay mode, and
        // otherwise the selected bar slot's description; if that slot no longer names a known
        // skill nothing is painted.
        if(skipWait)
            label = "";
        else if(pendingSkill != null)
        {
            ItemDefinition skill = (ItemDefinition)skillTable.entries.get(pendingSkill);
            label = skill.description;
        }
        else
        {
            if(skillTable.entries.get(skillSlots[skillPage * 9 + skillIndex]) == null) return;
            ItemDefinition skill = (ItemDefinition)skillTable.entries.get(skillSlots[skillPage * 9 + skillIndex]);
            label = skill.description;
        }
        main.Loader.drawText(graphics, label, Screen.screenWidth >> 1, top - 4, 0, 0x00FFFFFF, Graphics.HCENTER | Graphics.BOTTOM);

        // A 104 x 10 frame, then a 100 x 6 track, then an outline and fill whose width is the
        // progress in pixels.
        graphics.setColor(5719343);
        graphics.fillRoundRect(left - 2, top - 2, 104, 10, 4, 4);
        graphics.setColor(2501666);
        graphics.fillRoundRect(left, top, 100, 6, 3, 3);
        graphics.setColor(11900001);
        graphics.drawRoundRect(left, top + 1, progress, 3, 2, 2);
        graphics.setColor(6572844);
        graphics.fillRect(left + 1, top + 2, progress - 1, 2);
    }

    /**
     * Creates the bar images on the first call and redraws the slot icons on every call, which is
     * why togglePage calls it after a page change. On screens wider than 240 px the bar is drawn
     * at its native 152 x 23 into barSource and then stretched into barBuffer by the screen width
     * over 200.
     */
    public final void buildBar()
    {
        if(barBuffer == null)
        {
            if(Screen.screenWidth > 240)
            {
                barSource = Image.createImage(152, 23);
                // For a 320 px screen: 152 * 320 / 200 = 243 px wide and 23 * 320 / 200 = 36 px
                // high after integer division.
                barWidth = (152 * Screen.screenWidth) / 200;
                barHeight = (23 * Screen.screenWidth) / 200;
                barBuffer = Image.createImage(barWidth, barHeight);
                barGraphics = barSource.getGraphics();
                barX = (Screen.screenWidth - barWidth) >> 1;

                int barW = barWidth;
                int barH = barHeight;

                // column lookup for stretching the 152 px wide source bar
                {
                    // Fills scrollMapX so that destination column i shows source column about 152
                    // * (i + 1) / barW; xStep makes xIdx lag one iteration, so k = i + 1 writes
                    // entry i. With barW 243: column 0 gets source 0, column 1 gets 1 (carry 304 -
                    // 243 = 61), column 2 stays on 1 (carry 213).
                    int xIdx = 0;
                    int xAcc = 0;
                    int xCarry = 0;
                    int xStep = 0;
                    this.scrollMapX = new int[barW];
                    for(int k = 0; k <= barW; k++)
                    {
                        this.scrollMapX[xIdx] = (short)xAcc;
                        xCarry += 152;
                        xStep += barW;
                        if(xCarry > barW)
                        {
                            xCarry -= barW;
                            xAcc++;
                        }
                        if(xStep > barW)
                        {
                            xStep -= barW;
                            xIdx++;
                        }
                    }
                }

                // row lookup for stretching the 23 px high source bar
                {
                    // Same scheme for rows: with barH 36, rows 0, 1, 2, 3 take source rows 0, 1,
                    // 1, 2.
                    int yIdx = 0;
                    int yAcc = 0;
                    int yCarry = 0;
                    int yStep = 0;
                    this.scrollMapY = new int[barH];
                    for(int k = 0; k <= barH; k++)
                    {
                        this.scrollMapY[yIdx] = (short)yAcc;
                        yCarry += 23;
                        yStep += barH;
                        if(yCarry > barH)
                        {
                            yCarry -= barH;
                            yAcc++;
                        }
                        if(yStep > barH)
                        {
                            yStep -= barH;
                            yIdx++;
                        }
                    }
                }

                // Scaled once, since this branch only runs while barBuffer is still null: 16 * 320
                // / 200 = 25 px on a 320 px screen.
                slotWidth = (slotWidth * Screen.screenWidth) / 200;
            }
            else
            {
                // Narrow screens draw straight into the buffer at 152 x 23 with no stretching.
                barBuffer = Image.createImage(barWidth, barHeight);
                barGraphics = barBuffer.getGraphics();
            }
        }

        Graphics g = barGraphics;
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

        // First slot at x 5, each later one 16 px further, matching the 152 px bar background.
        int x = 5;

        g.setColor(1903107);
        g.fillRect(0, 0, 220, 23);

        g.setColor(5789187);
        g.drawRect(0, 0, 151, 22);

        g.setColor(16775577);
        g.drawRect(1, 1, 149, 20);

        g.setColor(13656579);
        g.drawLine(2, 20, 149, 20);

        g.setColor(16763770);
        g.drawLine(3, 21, 149, 21);

        g.setColor(10630400);
        g.drawLine(2, 22, 150, 22);

        {
            // Half of skillSlots, that is the nine slots of the current page.
            int slotCount = this.skillSlots.length >> 1;
            for(int s = 0; s < slotCount; s++)
            {
                main.Game.icons.drawIcon(g, 45, x, 4, 0);
                int slotIndex = this.skillPage * 9 + s;
                if(this.skillSlots[slotIndex] != null && !"null".equals(this.skillSlots[slotIndex]))
                {
                    // A named skill's icon number is taken from its level field; names missing
                    // from the table leave just the empty slot background.
                    if(!this.skillSlots[slotIndex].startsWith("0"))
                    {
                        if(skillTable.entries.containsKey(this.skillSlots[slotIndex]))
                        {
                            ItemDefinition skill = (ItemDefinition)skillTable.entries.get(this.skillSlots[slotIndex]);
                            main.Game.icons.drawIcon(g, skill.level, x + 1, 5, 0);
                        }
                    }
                    else
                    {
                        // For a "0"-prefixed entry the characters after the leading 0 are an index
                        // into itemIcons, so "05" selects row 5, whose column 1 holds the icon
                        // number; indexes past the end draw nothing.
                        byte itemIdx;
                        if((itemIdx = Byte.parseByte(this.skillSlots[slotIndex].substring(1, this.skillSlots[slotIndex].length()))) < main.Loader.itemIcons.length)
                        {
                            main.Game.icons.drawIcon(g, Integer.parseInt(main.Loader.itemIcons[itemIdx][1]), x + 1, 5, 0);
                        }
                    }
                }
                x += 16;
            }
        }

        main.Game.icons.drawIcon(g, 13, 12, 16, 0);

        // Stretch pass: first each destination column copies one source column, then the buffer is
        // stretched vertically onto itself.
        if(Screen.screenWidth > 240)
        {
            Image barSourceLocal = barSource;
            int barW = barWidth;
            int barH = barHeight;

            {
                Graphics g2 = barBuffer.getGraphics();
                for(int k = 0; k < barW; k++)
                {
                    // A one-column clip with the image shifted by k - scrollMapX[k] copies exactly
                    // source column scrollMapX[k] into column k.
                    g2.setClip(k, 0, 1, 23);
                    g2.drawImage(barSourceLocal, k - scrollMapX[k], 0, 20);
                }
                // Rows are copied bottom-up because each row k reads row scrollMapY[k], which is
                // never below k, so the source rows above are not yet overwritten.
                for(int k = barH - 1; k >= 0; k--)
                {
                    g2.setClip(0, k, barW, 1);
                    g2.drawImage(barBuffer, 0, k - scrollMapY[k], 20);
                }
            }
        }
    }

    public final void paintSkillBar(Graphics graphics)
    {
        // The bar image is built once the skills have come (loadSkills).
        if(barBuffer == null) return;
        // The bar sits 9 px above the bottom edge in height terms, and the image is drawn 8 px
        // below barY.
        barY = Screen.screenHeight - barHeight - 9;
        graphics.drawImage(barBuffer, barX, barY + 8, 0);
        int i = barX + 2, j = barY + 3;
        Graphics g = graphics;

        // A zero maximum is replaced by 1 with current 0, which avoids dividing by zero and paints
        // an empty health bar.
        if(this.maxHp == 0) { this.maxHp = 1; this.currentHp = 0; }
        // Full fill is barWidth - 32 px; a partial value scales it with a long product so large
        // values cannot overflow, e.g. 30 of 60 on a 152 px bar gives 120 * 30 / 60 = 60 px.
        int hpWidth = this.barWidth - 32;
        int barEnd = this.barWidth - 20;

        if(this.currentHp < this.maxHp)
            hpWidth = (int)((long)this.currentHp * hpWidth / this.maxHp);

        int by;

        g.setColor(1903107);
        g.fillRect(i + 15, (by = j - 8) + 6, barEnd - 14, 5);

        // Each column gets its own colour blended by its position along the filled width, giving a
        // gradient.
        for(int i2 = 0; i2 < hpWidth; i2++)
        {
            g.setColor(Node.blendColor(14228311, 15068757, i2, hpWidth));
            g.fillRect(i + 15 + i2, by + 6, 1, 5);
        }

        g.setColor(15172100);
        g.drawLine(i + 15, by + 11, i + barEnd, by + 11);

        g.setColor(16777071);
        g.drawLine(i + 15, by + 5, i + barEnd, by + 5);
        g.fillRect(i + 15, by + 5, 1, 7);
        g.fillRect(i + barEnd, by + 5, 1, 7);

        g.setColor(3213058);
        g.drawLine(i + 16, by + 6, i + barEnd - 2, by + 6);
        g.drawLine(i + 15, by + 12, i + barEnd, by + 12);

        g.fillRect(i + barEnd - 1, by + 6, 1, 5);
        g.fillRect(i + 16, by + 6, 1, 5);

        // The hit icon follows the end of the health fill.
        if(showHitEffect)
        {
            main.Game.icons.drawIcon(g, TemplateUtil.iconBase + 61 + (effectFrame % 2), i + 18 + hpWidth, by + 2, 0);
            if(++effectFrame > 8) { showHitEffect = false; effectFrame = 0; }
        }

        // cooldown shading over the skill slots
        int slotX = barX + 5;
        int slotY = barY + 12;
        // Slot width used to size the shading steps, scaled like the bar on wide screens.
        int sw = 14;
        if(Screen.screenWidth > 240)
            sw = 14 * Screen.screenWidth / 200;
        int slotCount = this.skillSlots.length >> 1;
        for(int s = 0; s < slotCount; s++)
        {
            int slotIndex = this.skillPage * 9 + s;
            if(this.skillSlots[slotIndex] != null && !"null".equals(this.skillSlots[slotIndex]))
            {
                // Total cooldown in ms: a named skill uses price * 1000, and anything else falls
                // back to 10000, matching the 10 s lock activateSlot gives special actions.
                long total = 10000L;
                if(!this.skillSlots[slotIndex].startsWith("0"))
                {
                    if(skillTable.entries.containsKey(this.skillSlots[slotIndex]))
                        total = ((ItemDefinition)skillTable.entries.get(this.skillSlots[slotIndex])).price * 1000;
                }
                else if(isSpecialAction((byte)0))
                    total = 10000L;

                if(this.cooldowns.containsKey(this.skillSlots[slotIndex]))
                {
                    int step = (int)(total / (sw >> 1));
                    long remaining;
                    int lines;
                    // Cooldown values are absolute expiry times in Screen.frameTime ms, stored as Long.
                    if((remaining = (Long)this.cooldowns.get(this.skillSlots[slotIndex]) - Screen.frameTime) <= 0L)
                        lines = 0;
                    else
                        lines = (int)(remaining / step);
                    for(int k = 0; k < lines; k++)
                        g.drawLine(slotX, slotY + (k << 1), slotX + slotWidth - 3, slotY + (k << 1));
                }
            }
            slotX += slotWidth;
        }

        // The message icon sits 28 px from the right edge, lower on screens 200 px or wider, and
        // moves up 19 px while a notice icon is shown above it.
        int iconX = Screen.screenWidth - 28;
        int iconY = Screen.screenWidth < 200 ? Screen.screenHeight - 52 : Screen.screenHeight - 32;

        // The notice end is compared with the wall clock, not Screen.frameTime.
        if(main.Loader.noticeEnd > System.currentTimeMillis())
        {
            main.Game.icons.drawIcon(graphics, TemplateUtil.iconBase + 63, iconX - 3, iconY - 11, 0);
            iconY -= 19;
        }

        if(main.Game.canvas.unreadCount > 0)
        {
            if(main.Game.frameCount % 5 == 0)
            {
                this.cursorVisible = !this.cursorVisible;
            }
        }
        else
        {
            this.cursorVisible = true;
        }

        if(this.cursorVisible)
        {
            main.Game.icons.drawIcon(graphics, 277, iconX, iconY, 0);
        }

        // While blinking is set the extra icon shows in three frames out of four.
        if(blinking && main.Game.frameCount % 4 != 0)
        {
            main.Game.icons.drawIcon(graphics, 278, iconX + 14, iconY - 13, 0);
        }
        main.Game.icons.drawNumber(graphics, main.Game.canvas.unreadCount, iconX + 14, iconY);
    }

    /** Rows of buff icons above the party list. */
    private int headerLines()
    {
        return buffIds[0] != 0 ? 1 : 0;
    }

    /**
     * Lists party members down the left side, starting at y 40 on screens wider than 180 px or 25
     * otherwise. The list moves down by a text line plus 4 px when chat messages show in display
     * mode 0 or 1, and by 11 px per buff row; members are 30 px apart with gaps from null slots
     * closed up.
     */
    public final void paintParty(Graphics graphics)
    {
        int i = 0; byte byte0 = 0;
        int i1;
        if(main.ChatMessages.messages.size() > 0 && main.ChatMessages.displayMode < 2) i = 1;
        if(Screen.screenWidth > 180) i1 = 40; else i1 = 25;

        for(int i2 = 0; i2 < 4; i2++)
        {
            if(party[i2] == null) continue;

            graphics.setColor(2045931);
            String s = party[i2].name;
            // Names longer than two characters are cut to their first two plus "..", so "Abcd"
            // shows as "Ab..".
            if(party[i2].name.length() > 2) s = (new StringBuffer()).append(party[i2].name.substring(0, 2)).append("..").toString();
            graphics.drawString(s, 35, i1 + headerLines() * 11 + byte0 * 30 + (i != 0 ? TextStyle.lineHeight + 4 : 0), Graphics.TOP | Graphics.LEFT);
            main.Loader.drawText(graphics, s, 35, i1 + headerLines() * 11 + byte0 * 30 + (i != 0 ? TextStyle.lineHeight + 4 : 0), 2045931, 0, Graphics.TOP | Graphics.LEFT);
            main.Game.canvas.drawMemberStatus(graphics, party[i2], 0, i1 + 10 + byte0 * 30 + headerLines() * 11, 3);
            byte0++;
        }
    }

    /**
     * Puts the unit in the first free slot and marks it inParty; with all four slots taken the
     * call does nothing.
     */
    public final void addToParty(Unit c)
    {
        for(int i = 0; i < 4; i++)
            if(party[i] == null)
            {
                party[i] = c;
                party[i].inParty = true;
                break;
            }
    }

    /**
     * Compares by reference, not by id.
     */
    public final boolean isInParty(Unit c)
    {
        for(int i = 0; i < 4; i++)
            if(party[i] == c)
                return true;

        return false;
    }

    /**
     * Flips between page 0 and 1 and rebuilds the bar so the other nine slot icons show.
     */
    public final void togglePage()
    {
        skillPage = (byte)(1 - skillPage);
        buildBar();
    }

    public final boolean hasPartyMember()
    {
        for(int i = 0; i < 4; i++)
            if(party[i] != null)
                return true;

        return false;
    }

    /**
     * Removes at most the first matching member. inParty is cleared only while the entity still
     * exists and mode is 3.
     */
    public final void removeFromParty(long l)
    {
        for(int i = 0; i < 4; i++)
        {
            if(party[i] == null || party[i].id != l) continue;
            if(EntityManager.findEntityById(l) != null && mode == 3)
                party[i].inParty = false;
            party[i] = null;
            break;
        }
    }

    /**
     * Besides emptying all four slots it sets the canvas resumed flag and clears the player's own
     * selected flag.
     */
    public final void clearParty()
    {
        main.Game.canvas.setResumed(true);
        for(int i = 0; i < 4; i++)
            party[i] = null;

        if(selected) selected = false;
    }

    /**
     * Checks the player's own id first, then the party; null when neither matches.
     */
    public final Unit findMember(long id)
    {
        if(id == this.id)
            return this;

        for(int i = 0; i < 4; i++)
            if(party[i] != null && party[i].id == id)
                return party[i];

        return null;
    }

    /**
     * Gives selected to exactly the unit whose id matches and clears it on the player and every
     * other member.
     */
    public final void markActive(long id)
    {
        if(id == this.id)
            selected = true;
        else
            selected = false;

        for(int i = 0; i < 4; i++)
        {
            if(party[i] == null) continue;

            if(party[i].id == id)
                party[i].selected = true;
            else
                party[i].selected = false;
        }
    }

    /**
     * Builds form markup with one link per member, each ending in a backquote. The member's
     * escaped name, picture id 70 when selected or -1 otherwise, its id and the given command are
     * put into the template, so command "x" and id 42 give cmd='r1:x:42'.
     */
    public final String buildFormXml(String command)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<form pl='fw' w='80' h='100'>");

        for(int i = 0; i < 4; i++)
        {
            if(party[i] == null) continue;

            String entry = "<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='setOpe(false)'>$name</a>`";
            entry = TemplateUtil.replace(entry, "$name", TemplateUtil.escape(party[i].name));

            if(party[i].selected)
                entry = TemplateUtil.replace(entry, "$pid", "70");
            else
                entry = TemplateUtil.replace(entry, "$pid", "-1");

            entry = TemplateUtil.replace(entry, "$id", Long.toString(party[i].id));
            entry = TemplateUtil.replace(entry, "$m", command);

            sb.append(entry);
        }
        sb.append("</form>");

        return sb.toString();
    }

    /**
     * Per-frame step: handles input and timers for the current state, then lets Unit.update run.
     */
    public final void update()
    {
        switch(state)
        {
        default:
            animate(true);
            break;

        case 0: // '\0'
        case 15: // '\017'
            // While the unit stands off its start position, request 776 is repeated at most every
            // 800 ms.
            if(Screen.frameTime - this.lastMoveSendTime >= 800L && (startX != x || startY != y))
            {
                main.Game.net.send(PacketCodec.version, (short)776, null);
                this.lastMoveSendTime = Screen.frameTime;
            }
            handleInput:
            {
                // Input is read only when the game is not in state 7, no screen is open (or the
                // open one is of type "sm"), the canvas is idle and the player is visible.
                if(main.Game.state != 7 && (main.Game.canvas.getScreen() == null || main.Game.canvas.getScreen().type.equals("sm")) && main.Game.canvas.isIdle() && isVisible())
                {
                    PlayerCharacter c = this;
                    // Only the first matching input in this chain is handled per frame: direction
                    // press, action 14, action 16, slot key, action 0, action 17, and otherwise
                    // the walk action is reset once the unit stands on its target tile.
                    if(canAct())
                    {
                        // A direction press either asks to leave stay mode, stops an active path
                        // (by dialog or at once, per confirmExitPath), or takes a single step.
                        if(c.canWalk && (c.pendingKey = findKey(DIRECTION_KEYS, (byte)10, false)) != -1)
                        {
                            if(c.stayMode)
                            {
                                main.Game.canvas.openScreenFile("/xml/exitStay.xml");
                                break handleInput;
                            }
                            if(c.path.size() > 0 || main.Game.travelling && c.onRoute)
                            {
                                if(main.Game.confirmExitPath)
                                    main.Game.canvas.openScreenFile("/xml/exitPath.xml");
                                else
                                    c.cancelPath();
                            }
                            else
                            {
                                c.stepTo(c.pendingKey);
                                c.autoMove = false;
                            }
                            // A target that is not selected is replaced by the player itself after
                            // a step.
                            if(EntityManager.currentTarget != null && !EntityManager.currentTarget.selected)
                                EntityManager.currentTarget = c;
                        } else
                        if(!c.stayMode && main.Game.canvas.isActionDown((byte)14))
                        {
                            if(c.path.size() > 0 || main.Game.travelling && c.onRoute)
                            {
                                if(main.Game.confirmExitPath)
                                    main.Game.canvas.openScreenFile("/xml/exitPath.xml");
                                else
                                    c.cancelPath();
                            }
                            else
                            {
                                c.engage();
                                c.autoMove = false;
                            }
                        } else
                        if(!c.stayMode && main.Game.canvas.isActionDown((byte)16))
                        {
                            c.autoMove = false;
                            EntityManager.selectNextTarget();
                            if(c != EntityManager.currentTarget)
                                link(c, EntityManager.currentTarget);
                            if(c.fighting)
                            {
                                main.Game.net.send(PacketCodec.version, (short)1285, null);
                                c.fighting = false;
                            }
                            main.Game.canvas.clearKeys();
                        } else
                        if((c.skillIndex = findKey(SKILL_KEYS, (byte)1, false)) != -1)
                        {
                            if(c.path.size() > 0 || main.Game.travelling && c.onRoute)
                            {
                                if(main.Game.confirmExitPath)
                                    main.Game.canvas.openScreenFile("/xml/exitPath.xml");
                                else
                                    c.cancelPath();
                            }
                            else
                            {
                                c.activateSlot(c.skillIndex, false);
                            }
                        } else
                        if(main.Game.canvas.isActionDown((byte)0))
                        {
                            c.togglePage();
                            main.Game.canvas.clearKeys();
                        } else
                        if(main.Game.canvas.isActionDown((byte)17))
                        {
                            c.openLeftMenu();
                        } else
                        if(!isBusy(c.action) && c.targetRow == c.gridX && c.targetCol == c.gridY)
                            c.setAction((byte)0);
                        // A tapped direction (wasActionTapped rather than held) starts auto-walk
                        // in that direction, unless a path or route is running; the walk itself
                        // happens further down.
                        if(!c.stayMode && c.canWalk && (c.pendingKey = findKey(DIRECTION_KEYS, (byte)10, true)) != -1 && c.path.size() <= 0 && (!main.Game.travelling || !c.onRoute))
                        {
                            c.autoDirection = c.pendingKey;
                            c.autoMove = true;
                        }
                        // With no target, or the player as target, fight and pending-move flags
                        // drop.
                        if(EntityManager.currentTarget == null || EntityManager.currentTarget == c)
                        {
                            c.fighting = false;
                            c.pendingMove = false;
                        }
                        // Stay mode fights on its own: once the attack timer has passed and a
                        // live, selected target exists, it attacks and tries the current
                        // quick-slot skill when in reach, or walks toward the target otherwise.
                        // Without such a target it sends request 1804 once 800 ms have passed
                        // since the last move request.
                        if(c.stayMode)
                        {
                            PlayerCharacter c1 = c;
                            if(EntityManager.currentTarget != null && EntityManager.currentTarget != c1 && EntityManager.currentTarget.state != 11 && EntityManager.currentTarget.selected && c1.nextAttackTime < Screen.frameTime)
                            {
                                if(PlayerCharacter.isTargetInReach())
                                {
                                    c1.sendFight();
                                    if(c1.useSkill(c1.quickSlots[c1.quickIndex], false))
                                    {
                                        // An instant skill casts and advances to the next quick
                                        // slot at once; a timed one enters state 6 and is finished
                                        // by the cast branch.
                                        if(c1.castDuration == 0L)
                                        {
                                            c1.pendingSkill = c1.quickSlots[c1.quickIndex];
                                            main.Game.net.send(PacketCodec.version, (short)1796, null);
                                            c1.castSkill((byte)0, (byte)0, c1.quickSlots[c1.quickIndex]);
                                            c1.nextQuickSlot();
                                            c1.endCast();
                                        } else
                                        {
                                            c1.pendingSkill = c1.quickSlots[c1.quickIndex];
                                            c1.castStart = Screen.frameTime;
                                            c1.setStatus((byte)6);
                                            main.Game.net.send(PacketCodec.version, (short)1796, null);
                                        }
                                        main.Game.canvas.clearKeys();
                                    } else
                                    {
                                        // A quick-slot skill that useSkill refuses is skipped, so
                                        // one unusable skill does not stall the loop.
                                        c1.nextQuickSlot();
                                    }
                                } else
                                {
                                    c1.pendingMove = true;
                                    c1.moveTo(EntityManager.currentTarget.gridX, EntityManager.currentTarget.gridY, false);
                                }
                            } else
                            if(Screen.frameTime - c1.lastMoveSendTime >= 800L)
                                main.Game.net.send(PacketCodec.version, (short)1804, null);
                        }
                        // Auto-walk repeats a step in the stored direction every frame until
                        // something clears autoMove.
                        if(c.autoMove)
                            c.stepTo(c.autoDirection);
                    }
                } else
                if((main.Game.canvas.getScreen() != null || main.Game.state == 7) && autoMove)
                    stepTo(autoDirection);
            }
            // Triggers the scene change only when travelling or walking on a zone tile, standing
            // on the target tile, with no pending requests. The inZone check also sets
            // TileMap.zoneIndex.
            if(!main.Game.travelling && action != 1 && action != 15 && action != 7 || !inZone(gridY, gridX) || main.Game.pendingCount != 0)
                break;
            // The walk action is reset, the game moves to state 1, requests 768 and 513 go out,
            // and travelling is cleared.
            setAction((byte)0);
            main.Game.setState((byte)1);
            main.Game.net.send(PacketCodec.version, (short)768, null);
            main.Game.net.send(PacketHandler.version, (short)513, null);
            main.Game.travelling = false;
            break;

        // Cast frame: the action stays 4 until the timer ends, then the harvest request or the
        // stored cast is sent and the state returns to 0.
        case 6: // '\006'
            setAction((byte)4);
            if(Screen.frameTime - castStart >= castDuration)
            {
                if(skipWait)
                {
                    skipWait = false;
                    main.Game.net.send(PacketCodec.version, (short)2053, null);
                } else
                {
                    castSkill(castRow, castCol, pendingSkill);
                }
                setStatus((byte)0);
            }
            // Any direction, action 14, action 16 or slot key interrupts the cast; a slot key ends
            // it and starts that slot instead.
            if((pendingKey = findKey(DIRECTION_KEYS, (byte)10, false)) != -1)
            {
                stepTo(pendingKey);
                endCast();
            } else
            if(main.Game.canvas.isActionDown((byte)14))
            {
                engage();
                endCast();
            } else
            if(main.Game.canvas.isActionDown((byte)16))
            {
                EntityManager.selectNextTarget();
                endCast();
            } else
            {
                byte key;
                if((key = findKey(SKILL_KEYS, (byte)1, false)) != -1)
                {
                    endCast();
                    skillIndex = key;
                    activateSlot(skillIndex, false);
                }
            }
            // An ordinary cast is cancelled when the target is gone or no longer matches the
            // skill's stored slot and type.
            if(!skipWait && (EntityManager.currentTarget == null || !isTargetValid(costType, costValue)))
                endCast();
            animate(false);
            break;

        // In states 9 and 16, a direction key opens an exit screen, exitLife for 16 and exitMin
        // for 9.
        case 9: // '\t'
        case 16: // '\020'
            if(main.Game.canvas.getScreen() == null)
            {
                if(PlayerCharacter.findKey(DIRECTION_KEYS, DIRECTION_KEYS[0], false) != -1)
                {
                    main.Game.canvas.openScreenFile(state == 16 ? "/xml/exitLife.xml" : "/xml/exitMin.xml");
                } else
                if((skillIndex = findKey(SKILL_KEYS, (byte)SKILL_KEYS[0], false)) != -1)
                    if(skillSlots[(skillPage << 1) + skillIndex] == "")
                        activateSlot(skillIndex, false);
            }
            animate(true);
            break;

        // Opens the deathatn screen unless a screen named "death" is already open, checked every
        // frame so it reopens if closed.
        case 11: // '\013'
            if(main.Game.canvas.findScreenByName("death") == null)
                main.Game.canvas.openScreenFile("/xml/deathatn.xml");
            animate(true);
            break;
        }
        super.update();
    }

    /**
     * Handles a tap when no screen is open, the canvas is idle and the player can act outside stay
     * mode. A tap above the bar area picks a map tile, and a tap inside the bar area fires a slot
     * or requests the menu.
     */
    public final void onTouch(int x, int y)
    {
        touchY = y;
        if(main.Game.canvas.getScreen() == null && main.Game.canvas.isIdle() && isVisible())
        {
            if(canAct() && !stayMode)
            {
                if(y <= Screen.screenHeight - 18 - 15)
                {
                    int i = Screen.screenWidth < 200 ? Screen.screenHeight - 63 : Screen.screenHeight - 43;
                    // The top-right box beside the message icon toggles compact mode and
                    // recomputes the map view height instead of picking a tile.
                    if(x > Screen.screenWidth - 31 && y > i && y < i + 18)
                    {
                        main.Game.compactMode = !main.Game.compactMode;
                        TileMap.viewHeight = main.Game.canvas.mapHeight();
                        return;
                    }
                    if(fighting)
                    {
                        main.Game.net.send(PacketCodec.version, (short)1285, null);
                        fighting = false;
                    }
                    autoMove = false;
                    pendingMove = false;
                    // Screen x is moved into map pixels by the player's map x minus its screen x,
                    // and screen y by the view offset; pickTile packs the row in the high 16 bits
                    // and the column in the low 16, so 0x00030005 is row 3, column 5.
                    int tile = TileMap.pickTile(x + this.x - screenX(), y + TileMap.viewY);
                    short col = (short)tile;
                    short row = (short)(tile >> 16);
                    GameObject cc = EntityManager.findEntityAt(row, col);
                    // With an entity on the tile (or walking disabled): tapping the current target
                    // opens its menu or starts a fight, a kind-1 object sends request 1560, a unit
                    // within targetRange becomes the target, and any other unit is walked toward.
                    if(cc != null || !canWalk)
                    {
                        if(EntityManager.currentTarget != null && cc != null)
                            if(cc == EntityManager.currentTarget)
                            {
                                if(openLeftMenu()) return;
                                link(this, (Unit)cc);
                                startFight();
                                return;
                            } else
                            if(cc.kind == 1)
                            {
                                targetId = cc.id;
                                main.Game.net.send(main.StatusHandler.version, (short)1560, null);
                                return;
                            } else
                            if(EntityManager.isWithinRange((Unit)cc, EntityManager.targetRange))
                            {
                                EntityManager.setTarget((Unit)cc, true);
                                link(this, (Unit)cc);
                                return;
                            } else
                            {
                                moveTo(row, col, false);
                                EffectManager.addEffect(x + TileMap.viewX, y + TileMap.viewY, 72, true);
                            }
                        return;
                    }
                    if(path.size() > 0 || main.Game.travelling && onRoute)
                    {
                        if(main.Game.confirmExitPath)
                            main.Game.canvas.openScreenFile("/xml/exitPath.xml");
                        else
                            cancelPath();
                    } else
                    {
                        // A second tap on a tile no local path reached asks the server to route.
                        moveTo(row, col, row == targetRow && col == targetCol);
                    }
                    EffectManager.addEffect(x + TileMap.viewX, y + TileMap.viewY, 72, true);
                } else
                if(y > Screen.screenHeight - barHeight - 9 && y < Screen.screenHeight - 2)
                {
                    if(!canAct()) return;
                    if(state == 9 || state == 16) return;
                    if(x > barX && x < Screen.screenWidth - 25)
                    {
                        skillIndex = (byte)((x - barX) / slotWidth);
                        activateSlot(skillIndex, false);
                        return;
                    }
                    if(x > Screen.screenWidth - 18)
                        main.Game.canvas.menuRequested = true;
                }
                return;
            }
        }
    }

    /**
     * A drag starting in the bottom 35 px and moving down more than 4 px flips the skill page.
     */
    public final void onDrag(int y)
    {
        if(touchY > Screen.screenHeight - 35 && y - touchY > 4)
        {
            togglePage();
            touchY = 0; // once per drag: the next tap sets it again
        }
    }

    /**
     * False while invisible or in state 5 or 11.
     */
    private boolean canAct()
    {
        if(!isVisible()) return false;
        if(state == 5) return false;
        if(state == 11) return false;
        return true;
    }

    /**
     * Handles the current target when it is someone else and not selected, and returns true when
     * it did so, which tells callers not to start a fight. Kind 2 starts a harvest timer if
     * harvestable or sends request 3073 otherwise; kinds 0 and 3 open a menu template with the
     * target id filled in. Any other unselected kind returns true with nothing opened.
     */
    private boolean openLeftMenu()
    {
        animate(false);
        main.Game.canvas.clearKeys();
        if(EntityManager.currentTarget == null || EntityManager.currentTarget == this)
            return false;
        Unit.link(this, EntityManager.currentTarget);
        if(EntityManager.currentTarget.selected)
            return false;
        String src = null;
        boolean openDialog = false;
        if(EntityManager.currentTarget.kind == 2)
        {
            if(EntityManager.currentTarget.harvestable)
            {
                // The harvest reuses the cast state: rank seconds, with skipWait making update
                // send the harvest request instead of a skill.
                castDuration = rank * 1000;
                castStart = Screen.frameTime;
                setStatus((byte)6);
                skipWait = true;
            } else
            {
                main.Game.net.send(PacketCodec.version, (short)3073, null);
            }
            fighting = false;
            pendingMove = false;
            return true;
        }
        if(EntityManager.currentTarget.kind == 0)
        {
            src = main.Loader.readText("/xml/leftMenu1.xml");
            openDialog = true;
        } else
        if(EntityManager.currentTarget.kind == 3)
        {
            src = main.Loader.readText("/xml/leftMenu3.xml");
            openDialog = true;
        }
        if(openDialog)
        {
            // Each "$id" in the template becomes the target's id before the markup is fed to the
            // canvas as a screen.
            String s = TemplateUtil.replace(src, "$id", Long.toString(EntityManager.currentTarget.id));
            InputStream is = TemplateUtil.toStream(s);
            main.Game.canvas.loadScreen(is);
        }
        fighting = false;
        pendingMove = false;
        return true;
    }

    /**
     * Moves one step in direction key (0..3), trying the straight step and then the two diagonals.
     * The horizontal step is stepSize[0] and the vertical step stepSize[1]. The position changes only if
     * the camera agrees to scroll by the same amount.
     */
    private void stepTo(byte key)
    {
        // Walking ends a running fight first, with request 1285.
        if(fighting)
        {
            main.Game.net.send(PacketCodec.version, (short)1285, null);
            fighting = false;
        }
        pendingMove = false;
        setFacing(key);
        setAction((byte)1);
        boolean found = false;
        for(int k = 0; k < 3; k++)
        {
            if(TileMap.canPass(x + DIRECTIONS[key][k][0] * stepSize[0], y + DIRECTIONS[key][k][1] * stepSize[1], gridX, gridY))
            {
                found = true;
                neighborDx = DIRECTIONS[key][k][0] * stepSize[0];
                neighborDy = DIRECTIONS[key][k][1] * stepSize[1];
                break;
            }
        }
        if(!found)
        {
            for(int k = 0; k < 3; k++)
            {
                if(TileMap.canPass(x + DIRECTIONS[key][k][0] * stepSize[0], y + DIRECTIONS[key][k][1] * stepSize[1], gridX, gridY))
                {
                    found = true;
                    neighborDx = DIRECTIONS[key][k][0] * stepSize[0];
                    neighborDy = DIRECTIONS[key][k][1] * stepSize[1];
                    break;
                }
            }
        }
        // With no passable option the offsets are zeroed, so only facing and the walk action
        // change.
        if(!found)
        {
            neighborDy = 0;
            neighborDx = 0;
        }
        // Camera move codes 3, 2, 1 and 0 are right, left, down and up, each given a positive
        // amount; the unit moves only by what the camera accepts.
        if(neighborDx > 0)
        {
            if(TileMap.window.move(3, neighborDx))
                x += neighborDx;
        } else
        if(neighborDx < 0 && TileMap.window.move(2, -neighborDx))
            x += neighborDx;
        if(neighborDy > 0)
        {
            if(TileMap.window.move(1, neighborDy))
                y += neighborDy;
        } else
        if(neighborDy < 0 && TileMap.window.move(0, -neighborDy))
            y += neighborDy;
        // Grid position is recomputed from pixels and the target tile set to it, so the unit
        // counts as standing on its target.
        targetCol = gridY = TileMap.toGridY(x, y);
        targetRow = gridX = TileMap.toGridX(x, y);
        TileMap.setDecorFlag(gridX, gridY, true);
    }

    /**
     * A blinking marker on the player's tile wins first; if the target is the player itself,
     * picking a best target ends the call; otherwise the target menu is tried before a fight.
     */
    private void engage()
    {
        if(hasNearbyEnemy(this) || (EntityManager.currentTarget == this && EntityManager.selectBestTarget())) return;
        if(openLeftMenu()) return;
        startFight();
    }

    /**
     * Attacks only a live, selected target other than the player and only after nextAttackTime;
     * out of reach it walks to the target's tile with pendingMove set so sendFight resends the
     * fight requests on arrival.
     */
    private void startFight()
    {
        Unit.link(this, EntityManager.currentTarget);
        setAction((byte)2);
        if(EntityManager.currentTarget != null && EntityManager.currentTarget != this && EntityManager.currentTarget.state != 11 && EntityManager.currentTarget.selected)
        {
            if(nextAttackTime >= Screen.frameTime) return;
            if(isTargetInReach())
            {
                sendFight();
            } else
            {
                pendingMove = true;
                moveTo(EntityManager.currentTarget.gridX, EntityManager.currentTarget.gridY, false);
            }
        }
    }

    /**
     * Advances cyclically past entries that are null or that "null" ends with (such as "null" or
     * ""); it needs at least one filled quick slot, which code 19 checks before stay mode turns
     * on.
     */
    private void nextQuickSlot()
    {
        do
        {
            quickIndex++;
            if(quickIndex == 3) quickIndex = 0;
        } while(quickSlots[quickIndex] == null || "null".endsWith(quickSlots[quickIndex]));
    }

    /**
     * Requests 776 and 1280 go out only when no fight is running or a move toward the target was
     * pending; the 3 s attack timer and the hit effect on the target are renewed every call.
     */
    public final void sendFight()
    {
        if(!fighting || (fighting && pendingMove))
        {
            main.Game.net.send(PacketCodec.version, (short)776, null);
            main.Game.net.send(PacketCodec.version, (short)1280, null);
            System.out.println("sendfight");
            fighting = true;
        }
        nextAttackTime = Screen.frameTime + 3000L;
        EffectManager.addSpriteEffect(EntityManager.currentTarget, 69, true);
        pendingMove = false;
    }

    /**
     * Returns the first action in array order that is down (or was tapped, when useRelease is
     * set), minus offset, e.g. code 12 with offset 10 gives 2; -1 when none matches.
     */
    public static final byte findKey(byte[] keys, byte offset, boolean useRelease)
    {
        int len = keys.length;
        for(int i = 0; i < len; i++)
        {
            if(useRelease)
            {
                if(main.Game.canvas.wasActionTapped(keys[i]))
                    return (byte)(keys[i] - offset);
            } else
                if(main.Game.canvas.isActionDown(keys[i]))
                    return (byte)(keys[i] - offset);
        }

        return -1;
    }

    /**
     * Slot values 0 and 2 place the effect on the caster or its position, so any target passes.
     * Otherwise type 1 needs an unselected target, type 0 a selected one, type 2 anything, and
     * other types fail.
     */
    private static boolean isTargetValid(byte slot, byte type)
    {
        if(slot == 0 || slot == 2) return true;
        switch(type)
        {
        case 1: // '\001'
            if(EntityManager.currentTarget != null && !EntityManager.currentTarget.selected) return true;
            break;
        case 0: // '\0'
            if(EntityManager.currentTarget != null && EntityManager.currentTarget.selected) return true;
            break;
        case 2: // '\002'
            return true;
        }
        return false;
    }

    /**
     * False when the current target is outside attackRange.
     */
    public static boolean isTargetInReach()
    {
        // Uses attackRange, loaded from the player record, as the range limit.
        if(!EntityManager.isWithinRange(EntityManager.currentTarget, attackRange)) return false;
        return true;
    }

    /**
     * Checks, in order, readiness and cooldown, weapon type, energy, rage, hp, target type and
     * required learnt skills; the first failure shows a message (except in stay mode) and returns
     * false. quiet only skips the canAct test, not the cooldown. On success it stores the cast
     * time and target rule for the caller.
     */
    public final boolean useSkill(String key, boolean quiet)
    {
        ItemDefinition skill = (ItemDefinition)skillTable.entries.get(key);
        if(skill == null) return false;

        if(!quiet && !canAct() || (Long)cooldowns.get(key) > Screen.frameTime)
        {
            if(!stayMode)
                main.Game.showMessage("Thời gian làm mát chưa đến", 5);
            return false;
        }
        if(skill.flags != -1 && weaponType != skill.flags)
        {
            if(!stayMode)
                main.Game.showMessage("Thiết bị không đáp ứng", 5);
            return false;
        }
        // Only spriteIndex 0 and 1 have an energy message; others fail silently.
        if(this.energy < skill.attack)
        {
            if(!stayMode)
                switch(spriteIndex)
                {
                case 0:
                    main.Game.showMessage("Thiếu giá trị vật lý", 5);
                    break;
                case 1:
                    main.Game.showMessage("Thiếu mana", 5);
                    break;
                }
            return false;
        }
        if(rage < skill.defense)
        {
            if(!stayMode)
                main.Game.showMessage("Thiếu sự giận dữ", 5);
            return false;
        }
        if(hp < skill.health)
        {
            if(!stayMode)
                main.Game.showMessage("Thấp hơn giá trị của cuộc sống", 5);
            return false;
        }
        if(!isTargetValid(skill.slot, skill.maxLevel))
        {
            if(!stayMode)
                main.Game.showMessage("Kỹ năng không thể hành động theo mục tiêu", 5);
            return false;
        }
        // Every option name must be a key of learnedSkills; a skill with no options passes even
        // while learnedSkills is null.
        String reqs[] = skill.options;
        boolean hasAll = true;

        for(int i = 0; i < reqs.length; i++)
        {
            if(learnedSkills != null && learnedSkills.containsKey(reqs[i])) continue;
            hasAll = false;
            break;
        }

        if(hasAll)
        {
            castDuration = skill.category * 1000;
            costType = skill.slot;
            costValue = skill.maxLevel;
            return true;
        }
        if(!stayMode)
            main.Game.showMessage("Việc phát hành của nhà nước không đáp ứng", 5);
        return false;
    }

    /**
     * Fires a slot on the current page. A "0"-prefixed key is a built-in action whose code is the
     * whole key parsed as a number ("05" is 5); other keys are skill names cast through useSkill.
     * Codes 5, 6 and 7 are locked while their cooldown runs and get a new 10 s lock after each
     * use, even when stay mode skipped the action.
     */
    private void activateSlot(byte index, boolean quiet)
    {
        if(index >= 9) return;

        String key = skillSlots[skillPage * 9 + index];
        if(key == null || "null".equals(key)) return;

        if(key.startsWith("0"))
        {
            byte code = Byte.parseByte(key.substring(0, key.length()));
            if(isSpecialAction(code) && (Long)cooldowns.get(key) > Screen.frameTime)
            {
                return;
            }
            // In stay mode only code 19 runs, so stay mode can be switched off from the bar.
            if((stayMode && code == 19) || !stayMode)
                switch(code)
                {
                case 0: // '\0'
                    main.Game.canvas.setResumed(false);
                    main.Game.net.send(main.StatusHandler.version, (short)1536, null);
                    main.Game.canvas.clearKeys();
                    break;

                case 1: // '\001'
                    main.Game.canvas.setResumed(false);
                    main.Game.net.send(PacketCodec.version, (short)770, null);
                    main.Game.canvas.clearKeys();
                    break;

                case 2: // '\002'
                    main.Game.canvas.setResumed(false);
                    main.Game.net.send(main.StatusHandler.version, (short)2821, null);
                    break;

                case 3: // '\003'
                    engage();
                    break;

                case 4: // '\004'
                    main.Game.canvas.setResumed(false);
                    main.Game.net.send(main.StatusHandler.version, (short)3328, null);
                    main.Game.canvas.clearKeys();
                    break;

                case 5: // '\005'
                    moveMode = 0;
                    main.Game.net.send(main.StatusHandler.version, (short)1561, null);
                    break;

                case 6: // '\006'
                    moveMode = 2;
                    main.Game.net.send(main.StatusHandler.version, (short)1561, null);
                    break;

                case 7: // '\007'
                    moveMode = 1;
                    main.Game.net.send(main.StatusHandler.version, (short)1561, null);
                    break;

                case 8: // '\b'
                    // Cycles the mode through 0 to 3 (3 wraps to 0), shows its name and stores it
                    // in canvas setting 1.
                    mode = (byte)((mode + 1) % 4);
                    main.Game.showMessage(main.Loader.modeNames[1][mode], 5);
                    main.Game.canvas.settings[1] = mode;
                    main.Game.canvas.clearKeys();
                    break;

                case 9: // '\t'
                    main.Game.canvas.cycleChatLines();
                    main.Game.canvas.clearKeys();
                    break;

                case 10: // '\n'
                    main.Game.canvas.setResumed(false);
                    main.Game.net.send(main.StatusHandler.version, (short)2308, null);
                    main.Game.canvas.clearKeys();
                    break;

                case 11: // '\013'
                    main.Game.canvas.openChat();
                    main.Game.canvas.clearKeys();
                    break;

                case 12: // '\f'
                    main.Game.canvas.setResumed(false);
                    main.Game.net.send(main.StatusHandler.version, (short)3075, null);
                    main.Game.canvas.clearKeys();
                    break;

                case 13: // '\r'
                case 14: // '\016'
                case 15: // '\017'
                case 16: // '\020'
                    // Codes 13 to 16 step once in direction code - 13, unless state 9 or 16 calls
                    // for an exit screen.
                    if(main.Game.canvas.getScreen() == null)
                    {
                        if(state == 9)
                        {
                            main.Game.canvas.openScreenFile("/xml/exitMin.xml");
                            break;
                        }
                        if(state == 16)
                        {
                            main.Game.canvas.openScreenFile("/xml/exitLife.xml");
                            break;
                        }
                        autoMove = false;
                        stepTo((byte)(code - 13));
                    }
                    break;

                case 17: // '\021'
                    main.Game.net.send(PacketCodec.version, (short)8193, ":");
                    main.Game.canvas.clearKeys();
                    break;

                case 18: // '\022'
                    EntityManager.setTarget(this, true);
                    break;

                case 19: // '\023'
                    if(stayMode)
                    {
                        main.Game.canvas.openScreenFile("/xml/exitStay.xml");
                    } else
                    {
                        // Stay mode turns on only if some quick slot holds a skill, and both
                        // requests go out before the flag flips; quickIndex restarts at 0 either
                        // way.
                        boolean flag = false;
                        for(int i = 0; i < quickSlots.length; i++)
                        {
                            if(quickSlots[i] == null || "null".endsWith(quickSlots[i])) continue;
                            flag = true;
                        }

                        if(flag)
                        {
                            main.Game.net.send(PacketCodec.version, (short)1801, null);
                            main.Game.net.send(PacketCodec.version, (short)1804, null);
                            stayMode = !stayMode;
                        } else
                        {
                            main.Game.showMessage("Bạn chưa thiết lập các kỹ năng móc, thiết lập các câu sau khi bắt đầu", 5);
                        }
                    }
                    quickIndex = 0;
                    main.Game.canvas.clearKeys(); // once per press: a key still latched next frame would turn it back
                    break;
                }
            if(isSpecialAction(code))
                cooldowns.put(key, new Long(Screen.frameTime + 10000L));
            return;
        }
        // Named skills are refused in stay mode, since that mode casts from the quick slots.
        if(stayMode) return;

        if(!useSkill(key, false)) return;

        // A zero cast time casts at once; otherwise the page and slot are stored for update and
        // state 6 begins, and the skill "zhanche" also drops the current path.
        if(castDuration == 0L)
        {
            main.Game.net.send(PacketCodec.version, (short)1796, null);
            castSkill(skillPage, index, null);
            endCast();
        } else
        {
            castRow = skillPage;
            castCol = index;
            castStart = Screen.frameTime;
            setStatus((byte)6);
            if("zhanche".equals(key))
                clearPath();
            main.Game.net.send(PacketCodec.version, (short)1796, null);
        }
        main.Game.canvas.clearKeys();
    }

    /**
     * Request 777 goes out only when a path was cleared; request 776 always goes out.
     */
    public final void clearPath()
    {
        autoMove = false;
        if(path.size() > 0)
        {
            path.removeAllElements();
            main.Game.net.send(PacketCodec.version, (short)777, null);
        }
        main.Game.net.send(PacketCodec.version, (short)776, null);
    }

    /**
     * Plays the skill's effect and starts its cooldown. s names the skill directly; when null, the
     * page i and slot j give it. skill.slot chooses the effect spot: 0 on the player, 1 on the
     * target, 2 at the player's map position, 3 at the target's, each using minLevel as the effect
     * id.
     */
    public final void castSkill(byte i, byte j, String s)
    {
        skillIndex = j;
        String temp = s;
        if(s == null)
            temp = skillSlots[i * 9 + j];
        ItemDefinition skill = (ItemDefinition)skillTable.entries.get(temp);

        switch(skill.slot)
        {
        case 0: // '\0'
            EffectManager.addSpriteEffect(this, skill.minLevel, true);
            break;

        case 1: // '\001'
            EffectManager.addSpriteEffect(EntityManager.currentTarget, skill.minLevel, true);
            break;

        case 2: // '\002'
            EffectManager.addEffect(screenX() + TileMap.viewX, screenY() + TileMap.viewY, skill.minLevel, true);
            break;

        case 3: // '\003'
            EffectManager.addEffect(EntityManager.currentTarget.screenX() + TileMap.viewX, EntityManager.currentTarget.screenY() + TileMap.viewY, skill.minLevel, true);
            break;
        }
        main.Game.net.send(PacketCodec.version, (short)1793, null);
        if(temp == null)
        {
            cooldowns.put(skillSlots[i * 9 + j], new Long(Screen.frameTime + skill.price * 1000));
            return;
        }

        // The cooldown ends price seconds from now, so price 4 gives frameTime + 4000;
        // pendingSkill is cleared since the cast is done.
        pendingSkill = null;
        cooldowns.put(temp, new Long(Screen.frameTime + skill.price * 1000));
    }

    /**
     * The stay-mode skill while one is pending, else the selected slot on the current page.
     */
    public final String getCurrentSkill()
    {
        if(pendingSkill != null) return pendingSkill;
        return skillSlots[skillPage * 9 + skillIndex];
    }

    /**
     * Scans all entities for the first kind-1 object on the caller's tile whose marker is
     * blinking; if found it records the id, sends request 1560, clears keys, triggers the blink
     * and returns true.
     */
    public static boolean hasNearbyEnemy(Unit caller)
    {
        int count = EntityManager.getEntityCount();
        for(int i = 0; i < count; i++)
        {
            GameObject ce;
            if((ce = EntityManager.getEntity(i)).kind == 1 && ce.gridX == caller.gridX && ce.gridY == caller.gridY && ((TargetMarker) ce).isBlinking())
            {
                PlayerCharacter.targetId = ce.id;
                main.Game.net.send(main.StatusHandler.version, (short)1560, null);
                main.Game.canvas.clearKeys();
                ((TargetMarker) ce).triggerBlink();
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only in state 6 and sets state 0 directly rather than through setStatus, also dropping
     * the harvest flag.
     */
    public final void endCast()
    {
        if(state == 6)
        {
            state = 0;
            skipWait = false;
            setAction((byte)0);
        }
    }

    /**
     * partial 1 clears combat, movement, buffs and queued effects; any other value also drops
     * loaded extras, the static skill table and learnt skills, so loadSkills must run again before
     * skills can be used.
     */
    public final void reset(byte partial)
    {
        fighting = false;
        pendingMove = false;
        path.removeAllElements();
        autoMove = false;
        buffIds = new byte[5];
        buffTimes = new int[5];
        buffLevels = new byte[5];
        effectQueue.removeAllElements();
        if(partial == 1) return;

        extraData = null;
        extraInfo = null;
        PlayerCharacter.skillTable = null;
        extraLoaded = false;
        infoLoaded = false;
        learnedSkills = null;
    }

    /**
     * True when (col, row) falls inside one of TileMap.objectPositions' rectangles [row, col,
     * height, width], edges inclusive. That rectangle's index is stored in TileMap.zoneIndex.
     * Always false while the player is still walking to a target tile.
     */
    public static boolean inZone(short col, short row)
    {
        boolean flag = false;
        if(instance.gridX != instance.targetRow) return false;
        if(instance.gridY != instance.targetCol) return false;

        if(TileMap.objectPositions == null) return false;

        byte b = (byte)TileMap.objectPositions.length;
        for(byte b0 = 0; b0 < b; b0++)
        {
            // A rectangle [row 4, col 10, height 2, width 3] covers columns 10 to 13 and rows 4 to
            // 6, so column 13 is inside and 14 is not.
            if(col < TileMap.objectPositions[b0][1]
                    || col > TileMap.objectPositions[b0][3] + TileMap.objectPositions[b0][1]
                    || row < TileMap.objectPositions[b0][0]
                    || row > TileMap.objectPositions[b0][2] + TileMap.objectPositions[b0][0])
                continue;
            flag = true;
            TileMap.zoneIndex = b0;
            break;
        }
        return flag;
    }

    /**
     * Tries each DIRECTIONS entry doubled as a grid offset, in table order, and moves the unit to
     * the first tile that is passable and not in a zone, flagging the map for rebuild. inZone's
     * gate on the player's target tile applies, so while the player is still walking every
     * candidate counts as outside a zone.
     */
    public static void pushOutOfZone(Unit ut)
    {
        for(int i = 0; i < DIRECTIONS.length; i++)
            for(int j = 0; j < DIRECTIONS[i].length; j++)
                if(!inZone((short)(ut.gridY + (DIRECTIONS[i][j][0] << 1)), (short)(ut.gridX + (DIRECTIONS[i][j][1] << 1)))
                        && TileMap.isPassable((short)(ut.gridX + (DIRECTIONS[i][j][1] << 1)), (short)(ut.gridY + (DIRECTIONS[i][j][0] << 1))))
                {
                    ut.setPosition(TileMap.toScreenX(ut.gridX + (DIRECTIONS[i][j][1] << 1), ut.gridY + (DIRECTIONS[i][j][0] << 1)), TileMap.toScreenY(ut.gridX + (DIRECTIONS[i][j][1] << 1), ut.gridY + (DIRECTIONS[i][j][0] << 1)));
                    TileMap.needsRebuild = true;
                    return;
                }
    }

    /**
     * Seeds a ready entry (expiry = now) for every non-null bar slot and quick slot that has none,
     * so later unchecked lookups find a value; existing cooldowns are kept.
     */
    public final void initCooldowns()
    {
        for(int i = 0; i < 18; i++)
            if(skillSlots[i] != null && !cooldowns.containsKey(skillSlots[i]))
                cooldowns.put(skillSlots[i], new Long(Screen.frameTime));

        initQuickCooldowns();
    }

    public final void initQuickCooldowns()
    {
        for(int i = 0; i < 3; i++)
        {
            if(quickSlots[i] == null || "null".equals(quickSlots[i])) continue;
            if(!cooldowns.containsKey(quickSlots[i]))
                cooldowns.put(quickSlots[i], new Long(Screen.frameTime));
        }
    }

    /**
     * idx 0, 1 and 2 pick the keys "05", "07" and "06", and idx 3 picks all three. true locks the
     * chosen keys for 10 s and false makes them ready now; keys not yet in the table are left out.
     */
    public final void setCooldown(byte idx, boolean val)
    {
        String keys[] = {"05", "07", "06"};

        if(idx != 3)
        {
            if(cooldowns.containsKey(keys[idx])) {

                if(val)
                    cooldowns.put(keys[idx], new Long(Screen.frameTime + 10000L));
                else
                    cooldowns.put(keys[idx], new Long(Screen.frameTime));
            }
        } else
        {
            for(int i = 0; i < keys.length; i++)
            {
                if(!cooldowns.containsKey(keys[i])) continue;
                if(val)
                    cooldowns.put(keys[i], new Long(Screen.frameTime + 10000L));
                else
                    cooldowns.put(keys[i], new Long(Screen.frameTime));
            }
        }
    }

    /**
     * Codes 5, 6 and 7, the slot actions that set moveMode and share the 10 s lock.
     */
    private static boolean isSpecialAction(byte code)
    {
        if(code == 5 || code == 7 || code == 6)
            return true;
        return false;
    }
}
