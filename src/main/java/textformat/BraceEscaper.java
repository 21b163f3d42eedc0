/*
 * Hides any literal "{{" inside string arguments behind a NUL pair before formatting, and unescape
 * turns NUL pairs back into "{{".
 */
package textformat;

import java.util.regex.Pattern;

public class BraceEscaper implements Escaper {

    public static final Pattern openBracePattern = Pattern.compile("\\{{2}");
    public static final Pattern nulPairPattern = Pattern.compile("\0{2}");

    @Override
    public String unescape(String input) {
        return nulPairPattern.matcher(input).replaceAll("{{");
    }

    @Override
    public Object[] escapeArgs(Object[] args) {
        if (args == null) {
            return null;
        }

        // Writes into the passed array and returns that same array; non-text arguments are left as
        // they are.
        for (int i = 0; i < args.length; i++) {
            Object o = args[i];
            if (o instanceof CharSequence) {
                // "{{" in an argument is hidden as a NUL pair until unescape restores it
                args[i] = openBracePattern.matcher((CharSequence) o).replaceAll("\0\0");
            }
        }
        return args;
    }
}
