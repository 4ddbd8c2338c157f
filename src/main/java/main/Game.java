package main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionItem;
import unnamed.CommandHandler;
import unnamed.Companion;
import unnamed.EffectManager;
import unnamed.EntityManager;
import unnamed.FormNode;
import unnamed.LookupTable;
import unnamed.MapView;
import unnamed.MessageChannel;
import unnamed.Node;
import unnamed.PacketCodec;
import unnamed.PacketHandler;
import unnamed.PlayerCharacter;
import unnamed.ReliableDatagram;
import unnamed.Resources;
import unnamed.Screen;
import unnamed.TextStyle;
import unnamed.TileMap;
import unnamed.Unit;

/**
 * The game's canvas and its start: one instance, kept in {@link #canvas}, runs the game loop,
 * draws the map, the units, the effects, the player's bars and the chat lines, and carries out
 * the commands that the forms send.
 */
public final class Game extends Screen implements CommandHandler, Runnable
{
    /** The one running canvas. */
    public static Game canvas;

    /** The link to the game server (a ReliableDatagram once connected). */
    public static MessageChannel net;

    /** The game state: 7 while the world map is shown, 8 while the game is paused. */
    public static byte state;

    public static byte specialState;

    /** The state the game was in when it was paused. */
    private static byte pausedState;

    /** The icon atlas every part draws its icons, frames and numbers with. */
    public static Resources icons;

    public static TileMap map;

    /** Unit types by typeId (their price sets a structure's label height). */
    public static LookupTable unitTable = new LookupTable();

    /**
     * Counted up once per update, so once per pass of the game loop.
     */
    public static int frameCount;

    public static int pendingCount;

    public static boolean travelling;

    public static boolean confirmExitPath = true;

    public static boolean warned = true;

    public static boolean redraw;

    public static boolean dirty;

    public static boolean busy;

    public static boolean legacyTypes;

    public static boolean ignoreConstraints;

    public static boolean compactMode;

    public static boolean highlightSelected = true;

    /** The unit the keys move: the player, or the companion while it is controlled. */
    public Unit controlled;

    /** The companion of 5376, the unit select hands control to and back from. */
    public Companion companion;

    /** Option bytes the server reads (775) and sets (782, 785). */
    public byte[] keyStates = new byte[24];

    /** The player's settings; [1] is the mode that action code 8 cycles. */
    public byte[] settings = new byte[8];

    /** Spawn points of 3073: {x, y, kind}. */
    public short[][] spawns;

    /**
     * Cleared whenever the chat window is opened.
     */
    public int unreadCount;

    /**
     * Taken and cleared by the next update, on the loop thread.
     */
    public boolean menuRequested;

    public boolean deathMode;

    public Font font;

    /** The slot 522 names as active (-1 none). */
    public byte activeSlot = -1;

    SocketConnection socket;

    /**
     * Volatile because ConnectThread is handed this canvas and runs on its own thread while the
     * loop reads these.
     */
    volatile int connectResult;

    volatile int connectPending;

    /**
     * Volatile: stop may run on a thread other than the loop, which reads this once per pass.
     */
    private volatile boolean running;

    private Thread loop;

    public Game(MIDlet midlet)
    {
        super(midlet);
    }

    public final void start()
    {
        // Set first, because parts drawn later read Game.canvas, such as its font in
        // Loader.paintNotice.
        canvas = this;
        active = true;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        TextStyle.setFont(font);
        icons = new Resources(Resources.loadImage("/icons.png"));
        setOverlay(icons);
        map = new TileMap();
        EffectManager.loadData();
        ChatMessages.initialize();
        // The field starts at 0, which update takes as the probe's answer. Setting 1 before either
        // thread starts keeps connect from running before the probe has finished.
        connectPending = 1;
        new Thread(new ConnectThread(this)).start();
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public final void run()
    {
        long loopStart = System.currentTimeMillis();
        while(running)
        {
            long begin = System.currentTimeMillis();
            try
            {
                // the link times its acks by differences: it takes the milliseconds since the loop started
                if(net != null)
                    net.dispatch((int)(begin - loopStart));
                // An exception in dispatch or update is printed and the loop goes on with the next
                // frame.
                update();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - begin;
            try
            {
                // A frame takes about 80 ms: 30 ms of work leaves 50 ms of sleep. An overrun frame
                // still sleeps 10 ms.
                Thread.sleep(Math.max(10L, 80L - spent));
            }
            catch(InterruptedException e)
            {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    /** Takes the probe's answer: opens the link and enters the world, or tells the player the server cannot be reached. */
    private void connect()
    {
        // Set to -1 before anything else, so update calls this only once.
        connectPending = -1;
        if(connectResult == 1)
        {
            controlled = PlayerCharacter.instance;
            // The link is created here, on the loop thread, which is also the thread that
            // dispatches it.
            net = new ReliableDatagram("datagram://" + ConnectThread.address(this));
            // All three handlers are registered before the first message goes out.
            net.registerHandler(PacketHandler.getInstance());
            net.registerHandler(PacketCodec.getInstance());
            net.registerHandler(new StatusHandler());
            net.send(PacketHandler.version, (short)513, null);
        } else
        {
            // The notice stays up for 30 seconds.
            showMessage("Kh\u00F4ng th\u1EC3 k\u1EBFt n\u1ED1i m\u00E1y ch\u1EE7", 30);
        }
    }

    /** Pausing keeps the state in pausedState and puts the game into state 8 (no input, no forms). */
    public final void hideNotify()
    {
        // A second pause while already paused must not overwrite the saved state with 8, or resume
        // would stay paused.
        if(state != 8)
            pausedState = state;
        state = 8;
    }

    public final void showNotify()
    {
        resume();
    }

    /** Puts back the state the pause kept. */
    public final void resume()
    {
        // Outside a pause this does nothing.
        if(state == 8)
            state = pausedState;
    }

    /** Ends the game loop and closes the link. */
    public final void stop()
    {
        running = false;
        if(net != null)
            net.close();
    }

    public final InputStream openResource(String path)
    {
        return getClass().getResourceAsStream(path);
    }

    public final void renderContent(Graphics g)
    {
        // The clip is reset and the whole screen cleared to black before every frame.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // In state 7 the world map takes the place of the game view.
        if(state == 7)
            MapView.paint(g);
        else
        if(controlled != null)
        {
            // The map follows the controlled unit: its x is moved from world coordinates into the
            // map's origin, and its y is used unchanged.
            map.paint(g, controlled.x - TileMap.worldOriginX + TileMap.originX, controlled.y);
            EntityManager.drawStructureOverlays(g);
            EffectManager.renderEffects(g);
        }
        renderScreen(g, false);
    }

    public final void update()
    {
        frameCount++;
        if(connectPending == 0)
            connect();
        if(state == 7)
            MapView.update();
        if(controlled != null)
            EntityManager.updateEntities();
        if(menuRequested)
        {
            // A tap on the chat icon at the skill bar's right end does what action code 11 does.
            menuRequested = false;
            openChat();
        }
        ChatMessages.tick();
    }

    /** A tap with no form open goes to the unit that has the keys. */
    public final void handleRelease(int x, int y)
    {
        // The companion gets taps only while it has the keys. With any other unit in control, the
        // tap goes to the player.
        if(controlled instanceof Companion)
            ((Companion)controlled).onTouch(x, y);
        else
        if(controlled != null)
            PlayerCharacter.instance.onTouch(x, y);
    }

    /** A drag with no form open: a downward drag from the skill bar switches its page. */
    public final void handleDrag(int x, int y)
    {
        if(controlled instanceof Companion)
            ((Companion)controlled).onDrag(y);
        else
        if(controlled != null)
            PlayerCharacter.instance.onDrag(y);
    }

    public final void renderScreen(Graphics g, boolean overForm)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(controlled != null)
        {
            PlayerCharacter player = PlayerCharacter.getInstance();
            player.paintSkillBar(g);
            player.paintParty(g);
            player.paintCastBar(g);
            if(companion != null)
                companion.paintCastBar(g);
        }
        ChatMessages.paint(g, ChatMessages.displayMode);
        Loader.paintNotice(g);
    }

    public static void showMessage(String text, int seconds)
    {
        Loader.showMessage(text);
        // Replaces the three-second end that Loader.showMessage set: 30 seconds gives 30000 ms.
        Loader.noticeEnd = System.currentTimeMillis() + seconds * 1000L;
    }

    /** Sets activeSlot to value when it is slot, or in any case when force is set (522 while busy). */
    public final void setSlot(int slot, int value, boolean force)
    {
        // With activeSlot 2, setSlot(2, -1, false) clears it, while setSlot(3, 5, false) leaves it
        // alone.
        if(force || activeSlot == slot)
            activeSlot = (byte)value;
    }

    /** Hands the keys to u: the player, or the companion; only the unit that has them is visible (takes the keys). */
    public final void select(Unit u)
    {
        controlled = u;
        // Exactly one of the player and the companion stays visible: the one that now has the
        // keys.
        PlayerCharacter.instance.visible = u == PlayerCharacter.instance;
        if(companion != null)
        {
            companion.visible = u == companion;
            companion.inControl = u == companion;
        }
        // The map is rebuilt because the view now follows a different unit.
        TileMap.needsRebuild = true;
    }

    /** Asks for a redraw; rebuild also redraws the map buffer. */
    public final void refresh(boolean rebuild)
    {
        redraw = true;
        if(rebuild)
            TileMap.needsRebuild = true;
    }

    /** The map's height: the whole screen in compact mode, else above the skill bar. */
    public final int mapHeight()
    {
        // The skill bar takes the bottom 32 px unless compact mode is on.
        return compactMode ? screenHeight : screenHeight - 32;
    }

    /** A party member's hp and mp beside its name. */
    public final void drawMemberStatus(Graphics g, Unit u, int x, int y, int style)
    {
        // The selected member's numbers are yellow, the others white.
        Loader.drawText(g, u.hp + "/" + u.mp, x + 35, y, 0, u.selected ? 0xFFFF00 : 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
    }

    /** Action code 9: cycles how many chat lines show over the game. */
    public final void cycleChatLines()
    {
        // The mode runs 0, 1, 2 and back to 0.
        ChatMessages.setDisplayMode((byte)((ChatMessages.displayMode + 1) % 3));
    }

    /** Action code 11: opens the chat window. */
    public final void openChat()
    {
        unreadCount = 0;
        ChatMessages.refreshChannel(ChatMessages.selectedChannel);
        // The chat form is opened only once. While it is shown, a further call just refreshes the
        // channel.
        if(findNode("chatf") == null)
            openForm(ChatMessages.form);
    }

    public static void setState(byte newState)
    {
        state = newState;
    }

    public static void setSpecialMode(byte mode)
    {
        specialState = mode;
    }

    /**
     * What the forms send (an item's command, then ":name=value" for each field of its form):
     * "path" stops the walk the exit dialog asks about, "stay" leaves stay mode, "idle" ends
     * harvesting or mining, "n:ID[:text]" sends message ID (the text as its body, else what its
     * handler builds), "url:ADDRESS" opens the address on the phone and ends the game.
     */
    public final void handleCommand(Node node, String command)
    {
        // After the first token is read, rest holds what follows it: "n:1801:hi" gives name "n",
        // id 1801 and the body "hi".
        StringBuffer rest = new StringBuffer(command);
        String name = ActionItem.readToken(rest, ':');
        if(name.equals("path"))
            controlled.cancelPath();
        else
        if(name.equals("stay"))
        {
            // Both messages are sent, and stay mode is cleared here without waiting for the
            // server's answer.
            net.send(PacketCodec.version, (short)1801, null);
            net.send(PacketCodec.version, (short)1804, null);
            PlayerCharacter.instance.stayMode = false;
        } else
        if(name.equals("idle"))
            PlayerCharacter.instance.setStatus((byte)0);
        else
        if(name.equals("n"))
        {
            short id = Short.parseShort(ActionItem.readToken(rest, ':'));
            // With nothing after the id, null is passed, so the handler builds the body.
            net.send(PacketCodec.version, id, rest.length() > 0 ? rest.toString() : null);
        } else
        if(name.equals("url"))
            new PlatformRequestThread(this, rest.toString()).start();
        else
        if(name.equals("chat"))
            ChatMessages.refreshChannel(Integer.parseInt(ActionItem.readToken(rest, ':')));
        else
        if("send".equals(node.getName()))
        {
            // chat: "channel:recipient:text" on the chosen channel; a private reply goes to the
            // sender that refreshChannel put in the item's command ("id:name")
            String text = command.substring(command.indexOf(":msg=") + 5);
            // Relies on ":addname=" coming before ":msg=" in the command, as the form's fields are
            // laid out.
            String to = command.substring(command.indexOf(":addname=") + 9, command.indexOf(":msg="));
            // A non-empty item command marks a private reply: its next token names the recipient.
            if(name.length() > 0)
                to = ActionItem.readToken(rest, ':');
            // An empty message sends nothing.
            if(text.length() > 0)
                net.send(StatusHandler.version, (short)2048, ChatMessages.selectedChannel + ":" + to + ":" + text);
        }
    }

    public final void openScreenFile(String path)
    {
        loadScreen(openResource(path));
    }

    public final void loadScreen(InputStream is)
    {
        FormNode form = new FormNode(this, this);
        try
        {
            // The markup's root must be "form". Any error is printed and no form is opened.
            form.loadFrom(is, "form");
            openForm(form);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void openForm(FormNode form)
    {
        // A form opened while others are shown goes on top of the last one.
        if(getCurrentForm() != null)
            getCurrentForm().setNext(form);
        else
            setNext(form);
    }

    public final FormNode findNode(String name)
    {
        return findScreenByName(name);
    }
}
