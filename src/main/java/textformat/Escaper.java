/*
 * Escapes format arguments and reverses that escaping in formatted text.
 */
package textformat;

public interface Escaper {
    String unescape(String input);
    Object[] escapeArgs(Object[] args);
}
