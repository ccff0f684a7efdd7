/*
 * Three static checks that treat null the same as empty text, so callers need no separate null
 * check.
 */
package unnamed;

/**
 * Null-safe string predicates.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        // Uses Character.isWhitespace, so tabs and newlines count as blank. The first other
        // character returns false at once.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
