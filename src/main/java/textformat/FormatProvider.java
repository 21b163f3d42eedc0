/*
 * Formats resource text; TextFormatter escapes arguments with getEscaper first.
 */
package textformat;

import android.content.Context;

public interface FormatProvider {
    CharSequence format(Context context, String input);
    Escaper getEscaper();
}
