package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Fills the markup templates that forms and chat rows are built from.
 */
public final class TemplateUtil {

    /** Atlas index of the first interface icon. */
    public static int iconBase = 0;

    /**
     * Replaces every occurrence of key in s with value.
     */
    public static String replace(String s, String key, String value) {
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        // key must not be empty, because from would never advance and the loop would not end.
        while ((at = s.indexOf(key, from)) != -1) {
            sb.append(s.substring(from, at)).append(value);
            from = at + key.length();
        }
        return sb.append(s.substring(from)).toString();
    }

    /**
     * Text as the form parser shows it: markup characters written as entities.
     */
    public static String escape(String s) {
        // & is replaced first. Done later, it would also turn the & of the other entities into
        // &amp;, so "<" would give "&amp;lt;" instead of "&lt;".
        return replace(replace(replace(replace(replace(s, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "'", "&apos;"), "\"", "&quot;");
    }

    /**
     * The UTF-8 bytes of a markup string, for the form parser.
     */
    public static InputStream toStream(String s) {
        try {
            return new ByteArrayInputStream(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new ByteArrayInputStream(s.getBytes());
        }
    }
}
