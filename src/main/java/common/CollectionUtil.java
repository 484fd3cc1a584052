package common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * A menu title: the text with its first letter in upper case.
     */
    public static CharSequence formatTitle(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static List<String> listOf(String[] values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    /**
     * The map stored under key, or an empty map when the value is missing or not a map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }
}
