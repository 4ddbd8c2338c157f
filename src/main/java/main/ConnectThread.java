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
            canvas.socket = (SocketConnection)Connector.open("socket://203.0.113.66:10086", 2, true);
            OutputStream outputstream;
            (outputstream = canvas.socket.openOutputStream()).write(0);
            outputstream.flush();
            canvas.connectResult = 1;
            canvas.connectPending = 0;
            canvas.socket.close();
        }
        catch(Exception exception)
        {
            canvas.connectResult = 0;
            canvas.connectPending = 0;
        }
        canvas.socket = null;
    }

    private final Game canvas;
}
