/*
 * Creates the Game canvas, starts it and makes it the current display; the lifecycle callbacks
 * forward to Game.canvas as stop, hideNotify and showNotify.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChatMidlet extends MIDlet
{
    public ChatMidlet()
    {
        Display display = Display.getDisplay(this);
        Game canvas = new Game(this);
        canvas.start();
        
        try
        {
            // A failure to show the canvas is printed, and construction still completes.
            display.setCurrent(canvas);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        Game.canvas.stop();
        exitMIDlet();
    }

    protected void pauseApp()
    {
        Game.canvas.hideNotify();
    }

    protected void startApp()
    {
        Game.canvas.showNotify();
    }

    public void exitMIDlet()
    {
        notifyDestroyed();
    }
}
