/*
 * Runs chat in the live client against a GameServer shared by the class. Setup starts the server,
 * points server.port at it, starts the MIDlet and waits until the player's name matches. Incoming
 * lines are built as 2048 payloads and handed to a StatusHandler directly. Outgoing lines are
 * typed into the chat form's fields and sent by pressing FIRE on its send item, so they pass
 * through the server and come back. waitFor joins ChatMessages.messages into one text and polls it
 * for every part. Each test closes the window with setNext(null) so the next test starts with it
 * closed.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import main.ChatMessages;
import main.Game;
import main.GameStartTest;
import main.StatusHandler;
import server.GameServer;

/** Chat in the running game, against the server stand-in: receiving, sending, the private reply. */
public class ChatTest {

    static Game game;
    static GameServer server;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        server = new GameServer(0);
        server.start();
        // Set before startMidlet, which picks a port itself only when none is set.
        System.setProperty("server.port", Integer.toString(server.port));
        game = GameStartTest.startMidlet();
        ChatMessages.setDisplayMode((byte) 1); // several lines over the game
        // The loop has no assert; if the name never matches, the tests fail on their own checks.
        for (long end = System.currentTimeMillis() + 15000; !server.player.name.equals(PlayerCharacter.instance.name)
                && System.currentTimeMillis() < end;)
            Thread.sleep(50);
    }

    @AfterClass
    public static void leave() {
        server.stop();
    }

    /** Waits until the chat lines over the game, read as one text, hold every one of the parts. */
    static void waitFor(String what, String[] parts) throws InterruptedException {
        // The text is rebuilt on every pass because messages keeps changing. The lines are joined
        // with nothing between them, so a part split across two wrapped lines still matches.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < ChatMessages.messages.size(); i++)
                text.append(ChatMessages.messages.elementAt(i));
            boolean all = true;
            for (int j = 0; j < parts.length; j++)
                all &= text.toString().indexOf(parts[j]) >= 0;
            if (all)
                return;
        }
        // On timeout the failure message carries the chat lines and the server log.
        fail(what + " " + ChatMessages.messages + " " + server.log);
    }

    /** Types into the chat window's fields and presses its send item. */
    static void send(String to, String text) throws Exception {
        Thread.sleep(300); // a frame lays the window out after the tab switch
        FormNode chat = game.getCurrentForm();
        ((InputField) chat.findByName("addname")).value = to;
        ((InputField) chat.findByName("msg")).value = text;
        // Focus moves to the send item before the key press, so FIRE acts on that item.
        chat.setFocused(chat.findByName("send"));
        int fire = game.getKeyCode(Canvas.FIRE);
        game.keyPressed(fire);
        Thread.sleep(120); // held a frame or two: a paint clears a press latched before the game reads it
        game.keyReleased(fire);
        Thread.sleep(400);
    }

    /** Another player's chat line (2048) as the server sends it. */
    static void receive(int channel, long id, String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The field order is the channel byte, the sender id, the sender name and the text,
        // followed by a boolean written as false.
        out.writeByte(channel);
        out.writeLong(id);
        out.writeUTF(name);
        out.writeUTF(text);
        out.writeBoolean(false);
        new StatusHandler().receive((short) 2048, bytes.toByteArray());
    }

    @Test
    public void aReceivedLineShowsOverTheGameWrappedInItsColourAndInItsChannelsRows() throws Exception {
        // The text opens with a closing tag and an opening tag that set colour ff0000, and it is
        // long enough to wrap. The last wrapped line must therefore start with that colour again.
        receive(3, 77L, "Ann", "</a><a c='ff0000'>red words wrap over more than one line on a small screen, colour kept END");

        waitFor("the wrapped end", new String[] {"END"});
        String last = (String) ChatMessages.messages.lastElement();
        assertTrue("the colour goes on after the break", last.startsWith("<ff0000"));
        assertTrue("unread tab blinks", ChatMessages.unread[3]);

        game.openChat();
        // Choosing channel 3 clears its unread flag. Its rows in "ctb" then hold one row, with the
        // node named by sender id 77 labelled Ann.
        game.handleCommand(null, "chat:3");
        assertEquals(3, ChatMessages.selectedChannel);
        assertFalse(ChatMessages.unread[3]);
        BoxItem rows = (BoxItem) ChatMessages.form.findByName("ctb");
        assertEquals(1, rows.getChildCount());
        assertEquals("Ann", ((ContainerNode) rows.getChild(0)).findByName("77").getLabel());
        game.setNext(null);
    }

    @Test
    public void markupCharactersInALineShowAsTypedInItsChannelsRows() throws Exception {
        receive(2, 79L, "Dan", "I <3 you & me");
        game.openChat();
        game.handleCommand(null, "chat:2");
        ContainerNode row = (ContainerNode) ((BoxItem) ChatMessages.form.findByName("ctb")).getChild(0);
        ContainerNode cell = (ContainerNode) row.getChild(0);
        // The last child's label must hold the received text as sent, with its < and & intact,
        // after a fixed prefix.
        assertEquals("\u8BF4\uFF1AI <3 you & me", cell.getChild(cell.getChildCount() - 1).getLabel());
        game.setNext(null);
    }

    @Test
    public void aPrivateLineWithTheWindowClosedCountsUntilTheWindowOpens() throws Exception {
        game.openChat();
        game.setNext(null);
        receive(0, 78L, "Cid", "psst");
        assertTrue(game.unreadCount > 0);
        game.openChat();
        assertEquals(0, game.unreadCount);
        game.setNext(null);
    }

    @Test
    public void theSendItemSendsTheTypedTextOnTheChosenChannelAndItComesBack() throws Exception {
        game.openChat();
        // Channel 6 is chosen and the name field is left empty. Both the echo of the player's own
        // line and the reply from Other are awaited.
        game.handleCommand(null, "chat:6");
        send("", "hello all");
        waitFor("own line", new String[] {server.player.name, "hello all"});
        waitFor("another player's line", new String[] {"Other", "Re: hello all"});
        game.setNext(null);
    }

    @Test
    public void aPrivateReplyGoesToTheLastPrivatePartnerUntilAChannelTabIsChosen() throws Exception {
        game.openChat();
        game.handleCommand(null, "chat:0");
        send("Bob", "psst");
        waitFor("whisper echoed", new String[] {"Bob", "psst"});
        game.handleCommand(null, "chat:-2"); // the reply item
        assertTrue(ChatMessages.form.findByName("who").getLabel().indexOf("Bob") >= 0);
        send("", "again");
        waitFor("reply reached Bob", new String[] {"Bob", "again"});
        game.handleCommand(null, "chat:0");
        // Choosing channel 0 again clears the who label, so the next line goes to the name typed
        // in the field, Cat.
        assertNull(ChatMessages.form.findByName("who").getLabel());
        send("Cat", "for cat");
        waitFor("line to the name in the field", new String[] {"B\u1EA1nCat", "for cat"});
        game.setNext(null);
    }

    @Test
    public void anEmptyMessageSendsNothing() throws Exception {
        game.openChat();
        game.handleCommand(null, "chat:6");
        // Comparing the last index of 2048 in the server log before and after shows whether
        // anything was sent.
        int sent = server.log.lastIndexOf(2048);
        send("", "");
        assertEquals(sent, server.log.lastIndexOf(2048));
        game.setNext(null);
    }
}
