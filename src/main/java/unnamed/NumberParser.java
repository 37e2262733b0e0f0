package unnamed;

/**
 * Reads the data file's values as numbers or text.
 */
public final class NumberParser {
    private NumberParser() {
    }

    /** A Long from a Long, a number string or a Boolean (1 or 0); null stays null. */
    public static Long asNumber(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Boolean) {
            return new Long(((Boolean) value).booleanValue() ? 1 : 0);
        }
        return Long.valueOf(value.toString().trim());
    }

    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }
}
