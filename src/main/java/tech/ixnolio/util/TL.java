package tech.ixnolio.util;

public class TL {
    /**
     * True when any value is null or an empty string.
     */
    public static boolean isEmpty(Object... values) {
        for (Object v : values) {
            if (v == null || "".equals(v))
                return true;
        }
        return false;
    }
}
