package s5helper;

public class StringUtils {
    /** True for a null or zero-length text. */
    public static boolean isEmpty(CharSequence text) {
        // Whitespace counts as text, so " " is not empty.
        return text == null || text.length() == 0;
    }
}
