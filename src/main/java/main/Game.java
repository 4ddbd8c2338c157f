package main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.CommandListener2;
import unnamed.EffectManager;
import unnamed.EntityManager;
import unnamed.FormNode;
import unnamed.MessageChannel;
import unnamed.Node;
import unnamed.PlayerCharacter;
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
public final class Game extends Screen implements CommandListener2, Runnable
{
    /** The one running canvas. */
    public static Game canvas;

    /** The link to the game server (a ReliableDatagram once connected). */
    public static MessageChannel net;

    /** The game state: 7 while the world map is shown, 8 while the game is paused. */
    public static byte state;

    public static byte specialState;

    /** The icon atlas every part draws its icons, frames and numbers with. */
    public static Resources icons;

    public static TileMap map;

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

    public Font font;

    SocketConnection socket;

    volatile int connectResult;

    volatile int connectPending;

    private volatile boolean running;

    private Thread loop;

    public Game(MIDlet midlet)
    {
        super(midlet);
    }

    public final void start()
    {
        canvas = this;
        active = true;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        TextStyle.setFont(font);
        icons = new Resources(Resources.loadImage("/icons.png"));
        map = new TileMap();
        EffectManager.loadData();
        ChatMessages.initialize();
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public final void run()
    {
        while(running)
        {
            long begin = System.currentTimeMillis();
            try
            {
                if(net != null)
                    net.dispatch(begin);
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
                Thread.sleep(Math.max(10L, 80L - spent));
            }
            catch(InterruptedException e)
            {
                return;
            }
        }
    }

    public final void hideNotify()
    {
        setPaused(true);
    }

    public final void resume()
    {
        setPaused(false);
    }

    public final InputStream openResource(String path)
    {
        return getClass().getResourceAsStream(path);
    }

    public final void renderContent(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(controlled != null)
        {
            map.paint(g, controlled.getX(), controlled.getY());
            EntityManager.drawEntities(g);
            EffectManager.renderEffects(g);
        }
        renderScreen(g, false);
    }

    public final void update()
    {
        frameCount++;
        if(controlled != null)
            PlayerCharacter.getInstance().update();
        ChatMessages.tick();
    }

    public final void renderScreen(Graphics g, boolean overForm)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(controlled != null)
        {
            PlayerCharacter player = PlayerCharacter.getInstance();
            player.paintSkillBar(g);
            player.paintParty(g);
        }
        ChatMessages.paint(g, ChatMessages.displayMode);
    }

    public static void showMessage(String text, int seconds)
    {
        Loader.showMessage(text);
    }

    public static void setState(byte newState)
    {
        state = newState;
    }

    public static void setSpecialMode(byte mode)
    {
        specialState = mode;
    }

    public final void handleCommand(Node node, String command)
    {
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
            form.loadFrom(is, "form");
            setScreen(form);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final FormNode findNode(String name)
    {
        return findScreenByName(name);
    }
}
