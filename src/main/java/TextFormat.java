// Fills the "{0}" of a text with a number.
final class TextFormat {

    /**
     * Every "{0}" in pattern is replaced by the decimal form of arg.
     */
    static String format(String pattern, int arg) {
        return Strings.format(pattern, String.valueOf(arg));
    }
}
