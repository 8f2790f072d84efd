/*
 * Adapts a string map to a Kotlin one-argument function, so a lookup by key returns the trimmed
 * value.
 */
package app.im;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/** The message param under a key, trimmed ("" when missing). */
public final class GiftNameFromParams implements Function1<String, String> {
    public final Map<String, String> params;

    public GiftNameFromParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String invoke(String key) {
        // Null here means the key is absent or maps to null, and both give "".
        String value = params.get(key);
        return value == null ? "" : value.trim();
    }
}
