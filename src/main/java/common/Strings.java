package common;

import java.util.Locale;

public final class Strings {
    private Strings() {
    }

    /**
     * String.format in a fixed locale, so ids and numbers read the same on every device.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
