/*
 * Keeps the chat log in two forms: short text lines for the on-screen overlay, and markup rows for
 * the chat form loaded from inputf.xml. addMessage drops muted channels and rewrites "#n" smileys
 * and colour tags. It then wraps the text into the parallel messages, msgOpacity and msgType
 * vectors, and builds a row that pushLine files into the lines array and that also goes into the
 * form's "ctb" box when the chat form is found. tick and paintMessages age and draw the overlay
 * lines, and refreshChannel rebuilds the box for a chosen tab. initialize has to run before any
 * call that touches the form or the lines array, because it creates them.
 */
package main;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.ActionItem;
import unnamed.BoxItem;
import unnamed.FormNode;
import unnamed.Node;
import unnamed.PlayerCharacter;
import unnamed.Screen;
import unnamed.TemplateUtil;
import unnamed.TextStyle;

public final class ChatMessages
{

    public static void initialize()
    {
        form = new FormNode(Game.canvas, Game.canvas);
        try
        {
            form.loadFrom(Game.canvas.openResource("/xml/inputf.xml"), "form");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The overlay may use a third of the screen height, less 14 pixels, in text lines; e.g. a
        // 320 pixel screen with 12 pixel lines gives (320-14)/3/12 = 8 lines.
        maxMessageCount = (byte)((Screen.screenHeight - 14) / 3 / TextStyle.lineHeight);
        if(Screen.screenHeight > 240)
            visibleLines = 3;
        else
            visibleLines = 1;
        // 130 slots hold the rows of six storage blocks: 20 each for channels 0 to 3 (starting at
        // 0, 20, 40, 60), 30 for channel 4 from 80, and 20 for channel 5 from 110; channel 6 is
        // stored as 5.
        lines = new String[130];
        unread = new boolean[7];
       
    }

    public static void reset()
    {
        // The three vectors are parallel by index and are always filled, emptied or trimmed
        // together.
        messages.removeAllElements();
        msgOpacity.removeAllElements();
        msgType.removeAllElements();
        Node node = form.findByName("ctb");
        if(node != null && (node instanceof BoxItem))
            ((BoxItem)node).clearChildren();
        lines = new String[130];
        unread = new boolean[7];
    }

    private static int channelOffset(byte index)
    {
        // Maps a digit from "#n" to an icon index: 0 to 7 give 288 to 295, and anything above 7
        // gives -1.
        if(index > 7)
            return -1;
        else
            return index + 288;
    }

    public static void addMessage(byte channel, long senderId, String senderName, String text, boolean fromSelf)
    {
        // labelIndex keeps the unclamped channel for the bracket label, so channel 7 still shows
        // the eighth label while muting, storage and colour use channel 6.
        byte labelIndex = channel;
        if(channel > 6)
            channel = 6;
        // A channel whose isMuted entry is 1 drops the message before anything is recorded, even
        // the unread flag.
        if(isMuted[channel] == 1)
        {
            return;
        }
        unread[channel] = true;
        String original = text;
        // "#n" becomes a bar glyph, a "<... c=rrggbb>" tag becomes a colour marker
        StringBuffer buffer = new StringBuffer();
        // text must be non-empty because its first character is read here; that character is
        // deleted again at i == 0, so the buffer effectively starts empty.
        buffer.append(text.charAt(0));
        for(int i = 0; i < text.length(); i++)
        {
            if(i == 0)
                buffer.deleteCharAt(0);
            char ch = text.charAt(i);
            char next = ' ';
            if(i < text.length() - 1)
                next = text.charAt(i + 1);
            // Both the ASCII and the full-width number sign start a smiley; the digit is consumed
            // and its bar glyph stands in for the pair, e.g. "#3" becomes barGlyphs[3].
            if((ch == '#' || ch == '\uFF03') && Character.isDigit(next) && Character.digit(next, 10) < 10 && 
                Character.digit(next, 10) >= 0)
            {
                i++;
                buffer.append(barGlyphs[Character.digit(next, 10)]);
            } else
            if(ch == '<')
            {
                // ch trails i by one, so a space followed by "c=" at i marks the colour attribute,
                // and the value starts three characters on, past "c=" and the quote. For "<a
                // c='ff0000'>" this appends " <ff0000"; a value beginning with '$' appends '>'
                // instead, which painting reads as a return to the channel colour.
                ch = text.charAt(i);
                while(ch != '>' && i < text.length()) 
                {
                    if(ch == ' ' && text.startsWith("c=", i))
                        if(text.charAt(i + 3) != '$')
                        {
                            buffer.append(' ');
                            buffer.append('<');
                            buffer.append(text.substring(i + 3, i + 9));
                        } else
                        {
                            buffer.append('>');
                        }
                    ch = text.charAt(i++);
                }
                // The scan leaves i one past the '>', and the loop's own increment would skip a
                // further character, so i steps back once.
                i--;
            } else
            {
                buffer.append(ch);
                // At the last character next is still the default space, so every converted text
                // ends with a space.
                if(i == text.length() - 1)
                    buffer.append(next);
            }
        }

        text = buffer.toString();
        StringBuffer line = new StringBuffer();
        if(channel != 0)
        {
            line.append(bracketLabels[labelIndex]);
            line.append(senderName);
            line.append("Cho bi\u1EBFt:");
            line.append(text);
        } else
        if(fromSelf)
        {
            line.append(bracketLabels[channel]);
            line.append("B\u1EA1n");
            line.append(senderName);
            line.append("Cho bi\u1EBFt:");
            line.append(text);
        } else
        {
            line.append(bracketLabels[channel]);
            line.append(senderName);
            line.append("N\u00F3i v\u1EDBi b\u1EA1n:");
            line.append(text);
        }
        // Only the player's own private messages update the reply target that refreshChannel later
        // puts into the who label and the send command.
        if(channel == 0 && fromSelf && lastSenderId != senderId)
        {
            lastSenderName = senderName;
            lastSenderId = senderId;
        }
        // The appended space matters because wrapText ends its final line just before the last
        // character.
        wrapText(Game.canvas.font, line.append(' '), Screen.screenWidth - 5, channel);
        int excess;
        // Trims the oldest overlay lines, so mode 0 keeps at most visibleLines lines and other
        // modes keep at most maxMessageCount.
        if(displayMode == 0)
        {
            if((excess = messages.size() - visibleLines) > 0)
            {
                for(int j = 0; j < excess; j++)
                {
                    messages.removeElementAt(0);
                    msgOpacity.removeElementAt(0);
                    msgType.removeElementAt(0);
                }

            }
        } else
        if((excess = messages.size() - maxMessageCount) > 0)
        {
            for(int j = 0; j < excess; j++)
            {
                messages.removeElementAt(0);
                msgOpacity.removeElementAt(0);
                msgType.removeElementAt(0);
            }

        }
        // Placeholders are filled one by one, and $text goes in before $c so the "$c" that
        // expandSmileys leaves in the text also receives the channel colour.
        String row = TemplateUtil.replace("<tr><td><a nm='$v' cmd='' oc='ope()'>$pd</a><a>$d</a><a nm='$id'cmd='$md'>$name</a><a>$e</a><a c='$c'>\u8BF4\uFF1A$text</a></td></tr>", "$name", TemplateUtil.escape(senderName));
        row = TemplateUtil.replace(row, "$text", expandSmileys(TemplateUtil.escape(original)));
        row = TemplateUtil.replace(row, "$c", colorCodes[channel]);
        row = TemplateUtil.replace(row, "$pd", bracketLabels[channel]);
        row = TemplateUtil.replace(row, "$v", Integer.toString(channel));
        // For the player's own id, or for -1, the $id and $md placeholders stay in the row
        // unreplaced.
        if(senderId != PlayerCharacter.instance.id && senderId != -1L)
        {
            row = TemplateUtil.replace(row, "$id", Long.toString(senderId));
            row = TemplateUtil.replace(row, "$md", "m:m");
        }
        if(channel == 0)
            if(fromSelf)
            {
                row = TemplateUtil.replace(row, "$d", "B\u1EA1n");
                row = TemplateUtil.replace(row, "$e", " ");
            } else
            {
                row = TemplateUtil.replace(row, "$d", " ");
                row = TemplateUtil.replace(row, "$e", "B\u1EA1n");
            }
        else
        {
            row = TemplateUtil.replace(row, "$d", " ");
            row = TemplateUtil.replace(row, "$e", " ");
        }
        // Channels 5 and 6 share one storage block, so both are filed as 5.
        if(channel == 6)
            channel = 5;
        pushLine(row, channel);
        // When a "chatf" node is found, the row is also added live if the selected tab shows this
        // channel; tab 6 covers the shared block 5.
        if(Game.canvas.findNode("chatf") != null)
        {
            byte shown = channel;
            boolean visible;
            if(selectedChannel == 6)
                visible = shown == 5 || shown == 6;
            else
                visible = selectedChannel == shown;
            if(visible)
            {
                // pushLine set chatCounter to the number of rows already in the block, so after
                // this increment it also counts the new row. When it reaches the slot count, the
                // child at chatCounter-1 is removed before the new row is inserted at the top.
                chatCounter++;
                Node box = form.findByName("ctb");
                InputStream inputstream = TemplateUtil.toStream(row);
                Node item = Node.parseNode(inputstream, Game.canvas, Game.canvas);
                if(box != null && (box instanceof BoxItem))
                {
                    if(chatCounter >= slotCount(channel))
                    {
                        ((BoxItem)box).removeChildAt(chatCounter - 1);
                        chatCounter--;
                    }
                    ((BoxItem)box).insertChild(item, 0);
                }
            }
        }
        // Channel 0 remembers its latest row, and an incoming private message raises the canvas
        // unread count unless chatf is found.
        if(channel == 0)
        {
            lastMessage = row;
            lastIsPrivate = !fromSelf;
            if(lastIsPrivate && Game.canvas.findNode("chatf") == null)
                Game.canvas.unreadCount++;
        }
    }

    /**
     * Replaces each "#n" in the escaped text with markup that closes the current anchor, inserts a
     * chat picture with pic set to channelOffset(n), and reopens an anchor coloured "$c". For
     * "hi#3x" the first match cuts result to "hi" and appends the picture with pic 291; after the
     * loop the tail from last+2, "x", is appended. With no match, s is returned unchanged.
     */
    private static String expandSmileys(String s)
    {
        String result = s;
        int count = 0;
        int last = -1;
        for(int k = 0; k < s.length(); k++)
            if((s.charAt(k) == '#' || s.charAt(k) == '\uFF03') && k + 1 < s.length() && Character.isDigit(s.charAt(k + 1)) && Character.digit(s.charAt(k + 1), 10) < 10)
            {
                byte index = (byte)Character.digit(s.charAt(k + 1), 10);
                String pic = TemplateUtil.replace("</a><a type='chat' pic='$p'/><a c='$c'>", "$p", channelOffset(index) + "");
                if(count == 0)
                    result = s.substring(0, k);
                String between = "";
                if(last >= 0 && last + 2 < k)
                    between = s.substring(last + 2, k);
                result = result + between + pic;
                last = k;
                count++;
            }

        if(last >= 0 && last + 2 < s.length())
        {
            result = result + s.substring(last + 2, s.length());
        }
        return result;
    }

    /**
     * Channel 4's block holds 30 rows; every other block holds 20.
     */
    private static byte slotCount(int i)
    {
        if(i == 4)
            return 30;
        else
            return 20;
    }

    /**
     * -1 and -2 both select channel 0 but also allow the reply setup below; -2 hides the send
     * control while no reply target exists.
     */
    public static void refreshChannel(int channel)
    {
        // The tab being left is marked read and reset to 0x2fffd, the same colour tick uses for
        // one blink phase.
        unread[selectedChannel] = false;
        Node node;
        if((node = form.findByName("c" + selectedChannel)) != null && (node instanceof ActionItem))
            ((ActionItem)node).setColor(0x2fffd);
        int requested = channel;
        if(channel < 0)
            channel = 0;
        selectedChannel = (byte)channel;
        unread[channel] = false;
        if(channel == 6)
            channel = 5;
        Node addName;
        if((addName = form.findByName("addname")) != null)
            if(channel == 0)
                addName.setVisible(true);
            else
                addName.setVisible(false);
        Node box = form.findByName("ctb");
        Node sendChat;
        if((sendChat = form.findByName("schat")) != null)
            if(requested == -2 && lastSenderId == -1L)
                sendChat.setVisible(false);
            else
                sendChat.setVisible(true);
        if(box != null && (box instanceof BoxItem))
        {
            ((BoxItem)box).clearChildren();
            // Rows come from the same block pushLine fills, newest first, e.g. channel 5 reads
            // slots 110 to 129.
            byte slots = slotCount(channel);
            int base = channel * 20;
            if(channel > 4)
                base += 10;
            for(int l = 0; l < slots; l++)
                if(lines[base + l] != null)
                {
                    InputStream inputstream = TemplateUtil.toStream(lines[base + l]);
                    Node item = Node.parseNode(inputstream, Game.canvas, Game.canvas);
                    ((BoxItem)box).insertChild(item, l);
                }

        }
        // A negative request for channel 0 with a known target fills the who label and sets the
        // send command to "id:name"; a request of 0 or more clears both, and a negative request
        // without a target leaves them as they are.
        if(channel == 0 && lastSenderId != -1L && requested < 0)
        {
            ActionItem who;
            (who = (ActionItem)form.findByName("who")).setLabel((new StringBuffer()).append(bracketLabels[0]).append("B\u1EA1n").append(lastSenderName).append("Cho bi\u1EBFt:").toString());
            ActionItem send;
            if((send = (ActionItem)form.findByName("send")) != null)
            {
                send.setValue("0");
                send.setCommand((new StringBuffer()).append(lastSenderId).append(":").append(lastSenderName).toString());
            }
        } else
        if(requested >= 0)
        {
            // a channel tab ends the reply: the send item and the who label as the form has them
            form.findByName("who").setLabel(null);
            ActionItem send = (ActionItem)form.findByName("send");
            send.setValue(null);
            send.setCommand("");
        }
    }

    // Each channel keeps its rows newest first in a block of 20 slots (30 for channel 4).
    private static void pushLine(String s, int channel)
    {
        // chatCounter restarts here and counts the occupied slots that get shifted; addMessage
        // then uses it when it updates the open box.
        chatCounter = 0;
        int shift = channel <= 4 ? 0 : 10;
        // Walks from the block's last slot downward, so each row moves one slot older without
        // overwriting the row it still has to move; the row in the last slot is lost. For channel
        // 0, slot 18 goes to 19, then 17 to 18, and so on.
        for(int k = slotCount(channel) - 1; k > 0; k--)
            if(lines[channel * 20 + k + shift - 1] != null)
            {
                lines[channel * 20 + k + shift] = lines[channel * 20 + (k + shift) - 1];
                chatCounter++;
            }

        lines[channel * 20 + shift] = s;
    }

    public static final void paint(Graphics g, byte mode)
    {
        // Mode 0 passes visibleLines and mode 1 passes maxMessageCount; any other mode draws
        // nothing.
        switch(mode)
        {
        case 0:
            paintMessages(g, visibleLines);
            return;

        case 1:
            paintMessages(g, maxMessageCount);
            break;
        }
    }

    public static final void tick()
    {
        // In mode 1 the oldest overlay line is dropped every 100 calls, or every 160 when it
        // belongs to channel 5.
        if(displayMode == 1 && messages.size() > 0)
        {
            tickCounter++;
            int period = 100;
            if(((Integer)msgType.elementAt(0)).intValue() == 5)
                period = 160;
            if(tickCounter % period == 0)
            {
                messages.removeElementAt(0);
                msgOpacity.removeElementAt(0);
                msgType.removeElementAt(0);
                tickCounter = 0;
            }
        }
        if(++blinkTicks > 1000)
            blinkTicks = 0;
        // channel tabs with unread messages blink
        for(int k = 0; k < 7; k++)
            if(k != 5 && k != selectedChannel && unread[k])
            {
                Node node;
                // blinkTicks / 2 % 2 flips every two calls, e.g. values 2 and 3 give 0x2fffd and
                // values 4 and 5 give 0xaeff00.
                if((node = form.findByName("c" + k)) != null && (node instanceof ActionItem))
                    ((ActionItem)node).setColor(blinkTicks / 2 % 2 != 0 ? 0x2fffd : 0xaeff00);
            }
    }

    private static void paintMessages(Graphics g, byte lineCount)
    {
        // lineCount only stops drawing when it is zero; otherwise every stored line is drawn.
        if(lineCount == 0)
            return;
        int count = messages.size();
        // Each row takes lineHeight + 4 pixels above a 41 pixel bottom margin. With lineHeight 12,
        // three lines and a 320 pixel screen, top is 320 - 48 - 36 - 5 = 231, so the rows start at
        // y 232, 248 and 264.
        int height = (TextStyle.lineHeight + 2) * count + 2 * count;
        int top = (Screen.screenHeight - height - 18 - 18) - 5;
        for(int l = 0; l < count; l++)
        {
            String s = (String)messages.elementAt(l);
            int type = ((Integer)msgType.elementAt(l)).intValue();
            int y = top + (TextStyle.lineHeight + 2 + 2) * l + 1;
            int left = 4;
            if(s != null && s.length() != 0)
            {
                int x = 0;
                // Each line starts in its channel colour from colorCodes, parsed as hexadecimal
                // RGB.
                g.setColor(Integer.parseInt(colorCodes[type], 16));
                for(int pos = 0; pos < s.length(); pos++)
                {
                    char ch = s.charAt(pos);
                    int glyph = -1;
                    for(int j = 0; j < barGlyphs.length; j++)
                        if(ch == barGlyphs[j])
                        {
                            glyph = j;
                            break;
                        }

                    byte glyphIndex;
                    // A bar glyph is drawn as the icon channelOffset gives for its index and
                    // advances 13 pixels. '<' switches to the six hex digits after it and '>'
                    // restores the channel colour; neither is drawn.
                    if((glyphIndex = (byte)glyph) >= 0)
                    {
                        Game.icons.drawIcon(g, channelOffset(glyphIndex), x + left, y, 0);
                        x += 13;
                    } else
                    if(ch == '<')
                    {
                        g.setColor(Integer.parseInt(s.substring(pos + 1, pos + 7), 16));
                        pos += 6;
                    } else
                    if(ch == '>')
                    {
                        g.setColor(Integer.parseInt(colorCodes[type], 16));
                    } else
                    {
                        Loader.drawText(g, String.valueOf(ch), x + left, y, 0, g.getColor(), Graphics.TOP | Graphics.LEFT);
                        x += Game.canvas.font.charWidth(ch);
                    }
                }

            }
        }

        // msgOpacity starts at the line's channel number and grows by one per paint; past 100 the
        // line is removed and the method returns, so at most one line ages out per call.
        for(int idx = 0; idx < count; idx++)
        {
            int age;
            if((age = ((Integer)msgOpacity.elementAt(idx)).intValue() + 1) > 100)
            {
                messages.removeElementAt(idx);
                msgType.removeElementAt(idx);
                msgOpacity.removeElementAt(idx);
                return;
            }
            msgOpacity.setElementAt(new Integer(age), idx);
        }
    }

    /**
     * The oldest lines are trimmed to the new mode's limit, as in addMessage, before the mode is
     * stored; setting the current mode again does nothing.
     */
    public static void setDisplayMode(byte mode)
    {
        if(mode == displayMode)
            return;
        if(mode == 0)
        {
            if(messages.size() > visibleLines)
            {
                byte excess = (byte)(messages.size() - visibleLines);
                for(int i = 0; i < excess; i++)
                {
                    messages.removeElementAt(0);
                    msgOpacity.removeElementAt(0);
                    msgType.removeElementAt(0);
                }

            }
        } else
        if(messages.size() > maxMessageCount)
        {
            byte excess = (byte)(messages.size() - maxMessageCount);
            for(int j = 0; j < excess; j++)
            {
                messages.removeElementAt(0);
                msgOpacity.removeElementAt(0);
                msgType.removeElementAt(0);
            }

        }
        displayMode = mode;
    }

    /**
     * Splits buffer into lines that fit maxWidth and appends each to the three vectors, with type
     * as its starting msgOpacity and its msgType. A "<rrggbb" tag is skipped, and its width, like
     * that of '>', is added to the limit so colour markup doesn't count as text. A line ends when
     * the text through pos reaches the limit, at the last character, or at a backquote; it
     * excludes the character at pos, and a line that is a single space is dropped.
     */
    private static final void wrapText(Font font, StringBuffer buffer, int maxWidth, int type)
    {
        int start = 0;
        int limit = maxWidth;
        boolean inColour = false;
        String colourTag = null;
        int pos = 0;
        while(pos < buffer.length()) 
        {
            char c;
            if((c = buffer.charAt(pos)) == '<')
            {
                colourTag = buffer.toString().substring(pos, pos + 7);
                limit += font.stringWidth(colourTag);
                pos += 7;
                inColour = true;
            }
            if(c == '>')
            {
                limit += font.stringWidth(">");
                pos++;
                inColour = false;
            }
            if(font.stringWidth(buffer.toString().substring(start, pos + 1)) >= limit || pos == buffer.length() - 1 || c == '`')
            {
                String line;
                if(!(line = buffer.toString().substring(start, pos)).equals(" "))
                {
                    messages.addElement(buffer.toString().substring(start, pos));
                    msgOpacity.addElement(new Integer(type));
                    msgType.addElement(new Integer(type));
                }
                limit = maxWidth;
                // a line broken inside a colour span repeats the colour tag on the next line
                if(inColour && pos < buffer.length() - 1)
                    buffer.insert(pos, (new StringBuffer()).append(" ").append(colourTag).toString());
                // After a backquote, or after a repeated colour tag, the next line starts past the
                // character at pos (the backquote or the inserted space); otherwise the
                // overflowing character begins the next line.
                if(c == '`' || inColour)
                    start = pos + 1;
                else
                    start = pos;
            }
            pos++;
        }
    }

    /**
     * Channel colours as hexadecimal RGB, indexed by channel 0 to 6.
     */
    private static String colorCodes[] = {
        "34d202", "f6c600", "fe00a7", "fa1004", "f0eded", "b982fc", "02cffb"
    };

    private static String lines[];

    private static int chatCounter;
    /**
     * Indexed by channel; the eighth entry is reached only when addMessage receives channel 7.
     */
    public static final String bracketLabels[] = {
        "[t\u01b0 nh\u00e2n]", "[\u0111\u1ed9i]", "[\u00dd ngh\u0129a]", "[Qu\u00e2n \u0111\u1ed9i]", "[tr\u01b0\u1eddng]", "[ch\u00ednh th\u1ee9c]", "[nh\u00e0 n\u01b0\u1edbc]", "[Th\u1ebf gi\u1edbi]"
    };

    /**
     * Per-channel flags: addMessage sets them, refreshChannel clears them, and tick reads them to
     * blink tabs.
     */
    public static boolean unread[] = new boolean[7];

    private static int tickCounter;
    public static FormNode form;
    public static byte displayMode = 0;
    private static byte maxMessageCount = 0;
    /**
     * Holds each overlay line's paint counter, parallel to messages and msgType.
     */
    private static Vector msgOpacity = new Vector();

    private static String lastSenderName;
    /**
     * -1 means no reply target yet; refreshChannel checks it before filling the reply fields.
     */
    private static long lastSenderId = -1L;
    public static boolean lastIsPrivate = false;
    public static String lastMessage;
    private static int blinkTicks;
    private static byte isMuted[] = new byte[7];

    public static byte visibleLines = 1;

    /**
     * The default 6 shows channels 5 and 6 together.
     */
    public static byte selectedChannel = 6;

    public static int messageLimit = 250;

    public static int lineHeight = 30;

    /**
     * Indexed by the digit of "#n"; painting finds a glyph's index again to draw its icon.
     */
    private static char barGlyphs[] = {
        '\u2585', '\u2584', '\u2588', '\u2587', '\u2586', 
        '\u2589', '\u2583', '\u2582', '\u2581', '\u2580'
    };

    public static Vector messages = new Vector();

    public static Vector msgType = new Vector();

}
