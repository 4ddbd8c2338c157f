package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The form script interpreter. A form's script (its &lt;s&gt;) defines subs:
 * <pre>sub ope() setOpe(true) end</pre>
 * and a snippet (open, run, close, ob, oc, ot, of) is a list of calls separated by blanks or
 * ';', e.g. <pre>ope(); setText('who', getVal('name'))</pre>
 * Arguments are 'text' or "text", integers, true/false, variables (set with setVariable, such as
 * cmd) and calls. A call runs the sub of that name, else the command of that name.
 */
public final class Args {

    private final Hashtable subs = new Hashtable();
    private final Hashtable variables = new Hashtable();
    private CommandSet commands;
    private String source = "";
    private int pos;

    /** Reads the subs of a form's script; text outside them is ignored. */
    public final void setScript(String script) {
        subs.clear();
        source = script == null ? "" : script;
        pos = 0;
        while (skipBlanks()) {
            // Anything but the word "sub" is stepped over; a character that starts no name moves
            // pos by one.
            if (!"sub".equals(name())) {
                pos++;
                continue;
            }
            skipBlanks();
            String sub = name();
            skipBlanks();
            // The "()" after a sub's name may be left out.
            if (source.startsWith("()", pos)) {
                pos += 2;
            }
            int start = pos;
            int end;
            do {
                end = pos;
                skipBlanks();
                if (pos < source.length() && (source.charAt(pos) == '\'' || source.charAt(pos) == '"')) {
                    // Quoted text is skipped whole, so "end" inside quotes does not close the sub.
                    pos = source.indexOf(source.charAt(pos), pos + 1) + 1;
                    if (pos == 0) {
                        throw new RuntimeException("script: unclosed text in sub " + sub);
                    }
                } else if (name().length() == 0 && pos < source.length()) {
                    pos++;
                }
            } while (pos < source.length() && !"end".equals(source.substring(end, pos).trim()));
            subs.put(sub, source.substring(start, end));
        }
    }

    public final void setCommands(CommandSet commands) {
        this.commands = commands;
    }

    public final void setVariable(String name, Result value) {
        variables.put(name, value);
    }

    /** Runs a snippet and returns the value of its last call. */
    public final Result runScript(String script) {
        // The caller's text and position are saved so that a sub run in the middle of a call comes
        // back to the right place. The finally block restores them even when the sub throws.
        String outerSource = source;
        int outerPos = pos;
        source = script;
        pos = 0;
        Result result = null;
        try {
            while (skipBlanks()) {
                // An empty snippet returns null.
                result = value();
            }
        } finally {
            source = outerSource;
            pos = outerPos;
        }
        return result;
    }

    /** Takes the first argument off the list. */
    public static Result pop(Vector args) {
        Result r = (Result) args.elementAt(0);
        args.removeElementAt(0);
        return r;
    }

    private Result value() {
        char c = source.charAt(pos);
        if (c == '\'' || c == '"') {
            int end = source.indexOf(c, pos + 1);
            if (end < 0) {
                throw new RuntimeException("script: unclosed text in " + source);
            }
            String text = source.substring(pos + 1, end);
            pos = end + 1;
            return new StringValue(text);
        }
        if (c == '-' || Character.isDigit(c)) {
            int start = pos++;
            while (pos < source.length() && Character.isDigit(source.charAt(pos))) {
                pos++;
            }
            return new IntValue(Integer.parseInt(source.substring(start, pos)));
        }
        String name = name();
        if (name.length() == 0) {
            throw new RuntimeException("script: unexpected '" + c + "' in " + source);
        }
        if (pos < source.length() && source.charAt(pos) == '(') {
            pos++;
            Vector args = new Vector();
            // Arguments may be separated by ',' or by blanks alone.
            while (skipBlanks() && source.charAt(pos) != ')') {
                args.addElement(value());
                skipBlanks();
                if (pos < source.length() && source.charAt(pos) == ',') {
                    pos++;
                }
            }
            // The text ran out before ')'.
            if (pos >= source.length()) {
                throw new RuntimeException("script: missing ')' after " + name + " in " + source);
            }
            pos++;
            return call(name, args);
        }
        // true and false are read as values, so no variable of those names can be read.
        if (name.equals("true") || name.equals("false")) {
            return new BoolValue(name.equals("true"));
        }
        if (!variables.containsKey(name)) {
            throw new RuntimeException("script: unknown variable " + name);
        }
        return (Result) variables.get(name);
    }

    private Result call(String name, Vector args) {
        // A sub shadows a command of the same name. A sub gets no arguments: the ones given are
        // evaluated and dropped.
        String sub = (String) subs.get(name);
        if (sub != null) {
            return runScript(sub);
        }
        String[] names = commands.getCommandNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                // The command is identified by its index in getCommandNames.
                return commands.execute(this, args, i);
            }
        }
        throw new RuntimeException("script: unknown call " + name);
    }

    private String name() {
        int start = pos;
        while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos)) || source.charAt(pos) == '_')) {
            pos++;
        }
        return source.substring(start, pos);
    }

    /** Skips blanks and ';' and tells whether anything is left. */
    private boolean skipBlanks() {
        // Any character up to ' ' counts as blank, including line breaks and tabs.
        while (pos < source.length() && (source.charAt(pos) <= ' ' || source.charAt(pos) == ';')) {
            pos++;
        }
        return pos < source.length();
    }
}
