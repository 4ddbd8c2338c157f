/*
 * Checks the Attributes pull parser on loose markup, the ParseException BoxItem raises for
 * malformed tables, and the Args interpreter running subs, variables and commands supplied by a
 * CommandSet; Calls records what scripts pass to it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The form parser's and the script interpreter's rules and error paths. */
public class ScriptAndParserTest {

    static Attributes parse(String xml) throws Exception {
        Attributes p = new Attributes();
        p.open(TemplateUtil.toStream(xml), "UTF-8");
        return p;
    }

    @Test
    public void theParserTakesTheLooseMarkupFormsAreWrittenIn() throws Exception {
        // A prolog, a comment, no space before cmd and entities: the parser must take them all.
        Attributes p = parse("<?xml version='1.0'?>\n<!-- c -->\n<tr><td><a nm='42'cmd=\"m:m\" c='ff'>a &lt;b&gt; &amp; &#65;</a><br/></td></tr>\n");
        // The test expects 2 for a start tag, 3 for an end tag and 1 for the end of the document.
        assertEquals(2, p.next());
        assertEquals("tr", p.getTagName());
        p.next();
        assertEquals(2, p.getDepth());
        assertEquals(2, p.next());
        assertEquals("42", p.getAttribute(null, "nm"));
        assertEquals("m:m", p.getAttribute(null, "cmd"));
        // nm, cmd and c.
        assertEquals(3, p.getCount());
        assertEquals("a <b> & A", p.nextText());
        assertEquals(3, p.getEventType());
        assertEquals(3, p.getDepth());
        assertEquals(2, p.next()); // <br/> is a start tag and an end tag at one depth
        assertEquals(3, p.getDepth());
        assertEquals(3, p.next());
        assertEquals(3, p.getDepth());
        p.seek(3, null, "tr");
        assertEquals(1, p.getDepth());
        assertEquals(1, p.next()); // the blank after the root is no text event
    }

    @Test
    public void aMalformedFormRaisesParseException() throws Exception {
        // A mismatched end tag, two roots, the wrong root, an unquoted value and an unclosed
        // table.
        String[] bad = {"<tb><tr><td><a>x</td></tr></tb>", "<tb></tb><tb></tb>", "<tr></tr>", "<tb><a nm=x/></tb>", "<tb><tr>"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new BoxItem(null).loadFrom(TemplateUtil.toStream(bad[i]), "tb");
                fail(bad[i]);
            } catch (ParseException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf("(position:") > 0);
            }
        }
    }

    /** Records the calls scripts hand over. */
    static class Calls extends CommandSet {
        Vector log = new Vector();

        public String[] getCommandNames() {
            return new String[] {"getNum", "say"};
        }

        public Result execute(Args args, Vector argv, int id) {
            // id indexes getCommandNames: 0 is getNum, which returns 7; anything else is say.
            if (id == 0) {
                return new IntValue(7);
            }
            String line = "";
            while (!argv.isEmpty()) {
                Result r = Args.pop(argv);
                // Strings go in as they are, ints after "#", booleans after "?".
                line += r instanceof StringValue ? ((StringValue) r).getString() : r instanceof IntValue ? "#" + ((IntValue) r).intValue() : "?" + ((BoolValue) r).booleanValue();
            }
            log.addElement(line);
            return null;
        }
    }

    @Test
    public void scriptsRunSubsVariablesAndCommandsWithTheirArgumentsInOrder() {
        Args args = new Args();
        Calls calls = new Calls();
        args.setCommands(calls);
        args.setScript("sub hi() say('hi; end', -3) end\nsub twice() hi() hi() end");
        args.setVariable("cmd", new StringValue("m:x"));
        args.runScript("twice(); say(cmd, getNum(), true, \"q\")");
        // twice calls hi twice, and the ";" and "end" inside quotes stay text, giving "hi; end#-3"
        // each time; the last call logs "m:x#7?trueq".
        assertEquals("[hi; end#-3, hi; end#-3, m:x#7?trueq]", calls.log.toString());
    }

    @Test
    public void anUnknownCallOrVariableIsAnError() {
        Args args = new Args();
        args.setCommands(new Calls());
        // An unknown command, an unknown variable, a missing ")" and an unclosed string.
        String[] bad = {"nosuch()", "say(nope)", "say('x'", "say('x)"};
        for (int i = 0; i < bad.length; i++) {
            try {
                args.runScript(bad[i]);
                fail(bad[i]);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("script:"));
            }
        }
    }
}
