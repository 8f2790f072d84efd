package app.call;

import kotlin.text.StringsKt;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/** 1v1 通话实时事件。 */
public final class CallEventFilter {
    public static final CallEventFilter instance = new CallEventFilter();

    /**
     * The event counts as handled at once when the isBlank check on the extracted call id passes.
     * Otherwise only a customEvent name that passes the "onevone_" test counts, and a missing
     * customEvent is not handled.
     */
    public final boolean isHandled(@NotNull Map<String, ?> data) {
        if (!StringsKt.isBlank(extractCallId(data))) return true;
        Object event = data.get("customEvent");
        if (event == null) {
            return false;
        }
        String eventName = event.toString();
        return eventName != null && StringsKt.startsWith(eventName, "onevone_", false);
    }

    /**
     * Lookup order is top-level call_id, then customExts.call_id, then call_id inside the
     * customExts payload JSON. It returns an empty string when customExts is not a map.
     */
    public final String extractCallId(@NotNull Map<String, ?> data) {
        Object direct = data.get("call_id");
        if (direct != null) {
            String value = direct.toString();
            if (value != null && !StringsKt.isBlank(value)) {
                return value;
            }
        }
        Object rawExts = data.get("customExts");
        Map<?, ?> exts = rawExts instanceof Map ? (Map<?, ?>) rawExts : null;
        if (exts == null) {
            return "";
        }
        Object nested = exts.get("call_id");
        if (nested != null) {
            String value = nested.toString();
            if (value != null && !StringsKt.isBlank(value)) {
                return value;
            }
        }
        // 最后从 payload 的 JSON 中读取，解析失败时返回空串
        String callId;
        try {
            Object payload = exts.get("payload");
            String encoded = payload != null ? payload.toString() : null;
            // optString yields an empty string when the payload JSON has no call_id.
            callId = new JSONObject(encoded == null ? "" : encoded).optString("call_id");
        } catch (Throwable error) {
            callId = "";
        }
        return callId;
    }
}
