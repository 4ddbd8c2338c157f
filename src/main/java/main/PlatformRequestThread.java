/*
 * Hands a URL to the platform on a separate thread, then resumes the canvas and ends the MIDlet;
 * if any step throws, the trace is printed and the MIDlet stays alive.
 */
package main;

final class PlatformRequestThread extends Thread
{

    PlatformRequestThread(Game game, String url)
    {
        canvas = game;
        this.url = url;
    }

    public final void run()
    {
        try
        {
            canvas.midlet.platformRequest(url);
            canvas.resume();
            canvas.midlet.notifyDestroyed();
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private final Game canvas;
    private final String url;
}
