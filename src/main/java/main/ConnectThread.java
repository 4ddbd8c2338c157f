/*
 * Probes the game server as a Runnable: it opens a write-only socket to the configured host and
 * port, sends one zero byte and closes. The outcome goes into shared Game fields. connectResult
 * becomes 1 on success or 0 on any exception, and connectPending drops to 0 in both cases. socket
 * is cleared at the end.
 */
package main;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class ConnectThread
    implements Runnable
{

    ConnectThread(Game game)
    {
        canvas = game;
    }

    public final void run()
    {
        try
        {
            canvas.socket = (SocketConnection)Connector.open("socket://" + address(canvas), Connector.WRITE, true);
            OutputStream out = canvas.socket.openOutputStream();
            out.write(0);
            out.flush();
            out.close();
            canvas.connectResult = 1;
            canvas.connectPending = 0;
            canvas.socket.close();
        }
        catch(Exception exception)
        {
            canvas.connectResult = 0;
            canvas.connectPending = 0;
            if(canvas.socket != null)
                try { canvas.socket.close(); } catch(Exception closing) { }
        }
        canvas.socket = null;
    }

    /** host:port of the game server, from the MIDlet's "server.host"/"server.port" properties or the system's */
    static String address(Game game)
    {
        return setting(game, "server.host", "127.0.0.1") + ":" + setting(game, "server.port", "10086");
    }

    /**
     * Looks the key up in the MIDlet's application properties, then in the system properties, and
     * uses the given fallback when neither has it.
     */
    private static String setting(Game game, String key, String fallback)
    {
        String value = game.midlet.getAppProperty(key);
        if(value == null)
            value = System.getProperty(key);
        return value != null ? value : fallback;
    }

    private final Game canvas;
}
