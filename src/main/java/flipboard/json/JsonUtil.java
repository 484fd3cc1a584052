/*
 * Shares a single Gson instance for the app's JSON: toJson writes any object, and fromJson decodes
 * the bytes as UTF-8 text before parsing them into the given class.
 */
package flipboard.json;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public final class JsonUtil {
    private static final Gson gson = new Gson();

    private JsonUtil() {
    }

    public static Gson getGson() {
        return gson;
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        return gson.fromJson(new String(json, StandardCharsets.UTF_8), type);
    }
}
