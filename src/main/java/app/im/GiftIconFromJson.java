package app.im;

import org.json.JSONObject;

/** The payload's value under a key, trimmed ("" when missing). */
public final class GiftIconFromJson extends GiftNameFromJson {
    public GiftIconFromJson(JSONObject payload) {
        super(payload);
    }
}
