package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The pull parser forms are read with. Events: 0 start of document, 1 end of document, 2 start
 * tag, 3 end tag, 4 text. Lenient as the form markup needs: values in '...' or "...", no blank
 * needed between attributes, empty elements (&lt;br/&gt; gives a start and an end tag), the
 * prolog, comments and blank text outside the root skipped, the five standard entities and
 * &amp;#N; decoded. It is also the position a ParseException reports.
 */
public final class Attributes {

    private String source = "";
    private int pos;
    private int type;
    private String tag;
    private String text;
    private int depth;
    private boolean emptyElement;
    private final Vector names = new Vector();
    private final Vector values = new Vector();
    private final Vector open = new Vector();

    public final void open(InputStream is, String encoding) throws IOException {
        Reader reader = new InputStreamReader(is, encoding);
        StringBuffer buf = new StringBuffer();
        char[] chunk = new char[512];
        // The whole input is read into a string first; parsing then works on that string alone.
        for (int n; (n = reader.read(chunk)) > 0; ) {
            buf.append(chunk, 0, n);
        }
        source = buf.toString();
        pos = 0;
        type = 0;
        depth = 0;
        open.removeAllElements();
    }

    public final int next() {
        names.removeAllElements();
        values.removeAllElements();
        text = null;
        // depth drops one call after an end tag, so an end tag reports the same depth as its start
        // tag.
        if (type == 3) {
            depth--;
        }
        // An empty element gives its start tag and then, on the next call, an end tag. It is never
        // pushed onto open.
        if (emptyElement) {
            emptyElement = false;
            return type = 3;
        }
        while (true) {
            if (pos >= source.length()) {
                if (depth > 0) {
                    throw fail("end of document inside <" + tag + ">");
                }
                tag = null;
                return type = 1;
            }
            // "<!--" is tested to choose the terminator, because "<!" also matches comments. Other
            // "<?" and "<!" markup ends at the next '>'.
            if (source.startsWith("<?", pos) || source.startsWith("<!--", pos) || source.startsWith("<!", pos)) {
                String end = source.startsWith("<!--", pos) ? "-->" : ">";
                int e = source.indexOf(end, pos);
                if (e < 0) {
                    throw fail("unclosed markup");
                }
                pos = e + end.length();
                continue;
            }
            if (source.charAt(pos) != '<') {
                int e = source.indexOf('<', pos);
                if (e < 0) {
                    e = source.length();
                }
                String raw = source.substring(pos, e);
                pos = e;
                // Only blank text outside the root is skipped. Text inside elements, even blank
                // text, is returned.
                if (depth == 0 && raw.trim().length() == 0) {
                    continue;
                }
                tag = null;
                text = decode(raw);
                return type = 4;
            }
            pos++;
            if (source.charAt(pos) == '/') {
                pos++;
                tag = readName();
                skipBlanks();
                if (pos >= source.length() || source.charAt(pos) != '>') {
                    throw fail("bad end tag </" + tag);
                }
                pos++;
                // An end tag must close the innermost open element.
                if (open.isEmpty() || !tag.equals(open.lastElement())) {
                    throw fail("</" + tag + "> does not close " + (open.isEmpty() ? "anything" : "<" + open.lastElement() + ">"));
                }
                open.removeElementAt(open.size() - 1);
                return type = 3;
            }
            tag = readName();
            if (tag.length() == 0) {
                throw fail("bad tag");
            }
            while (true) {
                skipBlanks();
                if (pos >= source.length()) {
                    throw fail("unclosed <" + tag);
                }
                char c = source.charAt(pos);
                if (c == '>') {
                    pos++;
                    break;
                }
                if (c == '/' && source.startsWith("/>", pos)) {
                    pos += 2;
                    emptyElement = true;
                    break;
                }
                String name = readName();
                skipBlanks();
                // Every attribute needs '=' and a value; a bare name is an error.
                if (name.length() == 0 || pos >= source.length() || source.charAt(pos) != '=') {
                    throw fail("bad attribute in <" + tag);
                }
                pos++;
                skipBlanks();
                char quote = pos < source.length() ? source.charAt(pos) : 0;
                // A value ends at the next copy of its own quote, so the other quote may appear
                // inside it.
                int e = quote == '\'' || quote == '"' ? source.indexOf(quote, pos + 1) : -1;
                if (e < 0) {
                    throw fail("bad value of " + name + " in <" + tag);
                }
                names.addElement(name);
                values.addElement(decode(source.substring(pos + 1, e)));
                pos = e + 1;
            }
            // Empty elements count too; their depth is dropped after their synthetic end tag.
            depth++;
            if (!emptyElement) {
                open.addElement(tag);
            }
            return type = 2;
        }
    }

    /** The next start or end tag; text on the way is dropped. */
    public final int nextTag() {
        while (next() == 4) {
        }
        return type;
    }

    /** On a start tag: the text inside the element ("" for none); the parser is left on its end tag. */
    public final String nextText() {
        StringBuffer buf = new StringBuffer();
        int level = depth;
        // Text of nested elements is collected and their tags dropped: "<a>x<b>y</b>z</a>" gives
        // "xyz" and leaves the parser on the end tag of a.
        while (next() != 3 || depth != level) {
            if (type == 4) {
                buf.append(text);
            }
        }
        return buf.toString();
    }

    public final int getEventType() {
        return type;
    }

    /** The element name on a start or end tag, else null. */
    public final String getTagName() {
        return type == 2 || type == 3 ? tag : null;
    }

    /** Nesting level: the same on a start tag and on its end tag, 0 outside the root. */
    public final int getDepth() {
        return depth;
    }

    /** The text of a text event; null on tags. */
    public final String getText() {
        return text;
    }

    public final String getAttribute(String namespace, String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : (String) values.elementAt(i);
    }

    public final int getCount() {
        return names.size();
    }

    public final String getName(int i) {
        return (String) names.elementAt(i);
    }

    public final String getValue(int i) {
        return (String) values.elementAt(i);
    }

    /** The character offset the parser has reached. */
    public final int getOffset() {
        return pos;
    }

    /** Throws ParseException unless the current event is of that type (and name, when given). */
    public final void expect(int type, String namespace, String name) {
        // A null name matches any tag.
        if (this.type != type || name != null && !name.equals(getTagName())) {
            throw fail("expected event " + type + (name == null ? "" : " <" + name + ">") + ", found " + this.type + (getTagName() == null ? "" : " <" + getTagName() + ">"));
        }
    }

    /** Moves on until the current event is of that type and name; stays when it already is. */
    public final void seek(int type, String namespace, String name) {
        while (this.type != type || name != null && !name.equals(getTagName())) {
            next();
        }
    }

    /**
     * A malformed form raises ParseException from wherever the parser is called, also from the
     * node readers that declare no exceptions (as a pull parser's exception does).
     */
    private RuntimeException fail(String message) {
        // The cast to T is erased, so ParseException passes through methods that declare no
        // exceptions. The null return is never reached; it lets callers write "throw fail(...)".
        Attributes.<RuntimeException>raise(new ParseException(message, this, null));
        return null;
    }

    private static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    private String readName() {
        int start = pos;
        while (pos < source.length()) {
            char c = source.charAt(pos);
            // A name ends at a blank or at any character that is part of markup.
            if (c <= ' ' || c == '=' || c == '>' || c == '/' || c == '<' || c == '\'' || c == '"') {
                break;
            }
            pos++;
        }
        return source.substring(start, pos);
    }

    private void skipBlanks() {
        while (pos < source.length() && source.charAt(pos) <= ' ') {
            pos++;
        }
    }

    private static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer buf = new StringBuffer();
        int from = 0;
        for (; amp >= 0; amp = s.indexOf('&', from)) {
            int semi = s.indexOf(';', amp);
            buf.append(s.substring(from, amp));
            String entity = semi < 0 ? "" : s.substring(amp + 1, semi);
            // "&#65;" and "&#x41;" give a character by number. An unknown entity, or a '&' with no
            // ';' after it, is kept as a plain '&' and the scan goes on after it.
            int c = entity.equals("lt") ? '<' : entity.equals("gt") ? '>' : entity.equals("amp") ? '&'
                    : entity.equals("quot") ? '"' : entity.equals("apos") ? '\'' : -1;
            if (c < 0 && entity.startsWith("#") && entity.length() > 1) {
                c = entity.charAt(1) == 'x' ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
            }
            if (c < 0) {
                buf.append('&');
                from = amp + 1;
            } else {
                buf.append((char) c);
                from = semi + 1;
            }
        }
        return buf.append(s.substring(from)).toString();
    }
}
