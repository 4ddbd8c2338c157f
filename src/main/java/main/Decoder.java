package main;

import java.io.ByteArrayOutputStream;

/**
 * Unpacks a message body the server sent packed (flag byte 1): runs of bytes, each led by a
 * count byte n; n >= 0 is followed by n + 1 plain bytes, n < 0 by one byte repeated 1 - n times.
 */
public final class Decoder
{

    public final byte[] decode(byte[] data)
    {
        // Twice the packed size is only a starting capacity; the stream grows when runs unpack to
        // more.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        for(int i = 0; i < data.length;)
        {
            int n = data[i++];
            if(n >= 0)
            {
                // A run longer than the bytes left copies only what remains; i then passes the end
                // and the loop stops.
                out.write(data, i, Math.min(n + 1, data.length - i));
                i += n + 1;
            } else
            if(i < data.length)
            {
                // For example, n = -3 repeats the next byte 4 times.
                for(int k = 1 - n; k > 0; k--)
                    out.write(data[i]);
                i++;
            }
        }
        return out.toByteArray();
    }
}
