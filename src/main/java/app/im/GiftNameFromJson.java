package app.im;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/** The payload's value under a key, trimmed ("" when missing). */
public class GiftNameFromJson implements Function1<String, String> {
    public final JSONObject payload;

    public GiftNameFromJson(JSONObject payload) {
        this.payload = payload;
    }

    @Override
    public String invoke(String key) {
        return payload.optString(key).trim();
    }
}
