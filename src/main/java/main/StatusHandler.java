package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.MessageHandler;
import unnamed.PlayerCharacter;
import unnamed.TemplateUtil;

/**
 * The third message handler: builds the player's status requests (1536, 1560, 1561, 2308, 2821,
 * 3075, 3328) and receives what neither PacketHandler nor PacketCodec reads: the panel the server
 * answers a request with (form markup under the request's id) and chat lines (2048).
 */
public final class StatusHandler
    implements MessageHandler
{

    /**
     * Messages sent with this type, such as chat 2048, are built and received here.
     */
    public static byte version = 3;

    public final byte getType()
    {
        return version;
    }

    public final void receive(short id, byte[] payload)
        throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        switch(id)
        {
        case 1536:
        case 2308:
        case 2821:
        case 3075:
        case 3328:
            Game.canvas.loadScreen(TemplateUtil.toStream(in.readUTF()));
            break;

        case 2048:
            // Java evaluates arguments left to right, so the fields are read in their wire order:
            // byte, long, text, text, boolean.
            ChatMessages.addMessage(in.readByte(), in.readLong(), in.readUTF(), in.readUTF(), in.readBoolean());
            break;
        }
        in.close();
    }

    public final byte[] buildPayload(short id)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch(id)
        {
        case 1560:
            out.writeLong(PlayerCharacter.targetId);
            break;

        case 1561:
            out.writeByte(PlayerCharacter.moveMode);
            break;
        }
        // 1536, 2308, 2821, 3075 and 3328 ask for a panel and carry no body
        byte[] data = bytes.toByteArray();
        // The bytes are taken before close; DataOutputStream does not buffer, so they are
        // complete.
        out.close();
        return data;
    }
}
