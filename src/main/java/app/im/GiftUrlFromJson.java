package app.im;

import org.json.JSONObject;

/** The payload's value under a key, trimmed ("" when missing). */
public final class GiftUrlFromJson extends GiftNameFromJson {
    public GiftUrlFromJson(JSONObject payload) {
        super(payload);
    }
}
