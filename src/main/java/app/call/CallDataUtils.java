/*
 * Static helpers that check and trim call state JSON. validateCall accepts a payload only when
 * call_id is a positive integer (and equals the expected id if one is given), status is in
 * activeStatuses and kind is voice or video; otherwise it throws IllegalArgumentException.
 * filterCallFields keeps a fixed list of keys, parseRtcUid turns rtc_uid into an int, and
 * toHangupAction picks the action for leaving a call.
 */
package app.call;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

/** 1v1 通话状态工具。 */
public final class CallDataUtils {
    public static final CallDataUtils instance = new CallDataUtils();

    @NotNull
    public static String toHangupAction(@NotNull String status) {
        // Only the exact status "ringing" yields "cancel"; any other value, empty included, yields
        // "hangup".
        return Intrinsics.areEqual(status, "ringing") ? "cancel" : "hangup";
    }

    public static boolean isPositiveInteger(@NotNull String value) {
        // The whole string must match, with no leading zero or sign: "12" passes, while "0", "012"
        // and "-5" fail.
        return new Regex("[1-9][0-9]*").matches(value);
    }

    @NotNull
    public static JSONObject filterCallFields(@NotNull JSONObject data) throws JSONException {
        JSONObject filtered = new JSONObject();
        for (String field : (Iterable<String>) CollectionsKt.listOf(new String[]{"call_id", "kind", "status", "peer_nickname",
                "peer_avatar", "peer_level", "price_per_min", "started_at", "duration_sec",
                "call_diamonds", "gift_diamonds", "rated", "ring_left_sec", "reconnect_left_sec",
                "balance_warning", "end_reason"})) {
            // Absent keys are skipped rather than written as null, so the result holds at most the
            // 16 listed fields.
            if (data.has(field)) filtered.put(field, data.get(field));
        }
        return filtered;
    }

    @NotNull
    public final Set<String> getEndedStatuses() {
        return endedStatuses;
    }

    /** 解析音视频用户编号。 */
    public static int parseRtcUid(@NotNull JSONObject data) {
        @NotNull String value = data.optString("rtc_uid");
        Long parsed = StringsKt.toLongOrNull(value);
        long uid = parsed != null ? parsed : 0L;
        // Accepts 1 to 4294967295; a missing or non-numeric value parses to 0 and is rejected.
        if (1L > uid || uid >= 4294967296L) {
            throw new IllegalArgumentException("音视频用户编号无效");
        }
        // Values above Integer.MAX_VALUE keep their 32 bits and come back negative, e.g.
        // 4294967295 returns -1.
        return (int) uid;
    }

    /** 校验通话状态。 */
    @NotNull
    public static JSONObject validateCall(@NotNull JSONObject data, @Nullable String expectedCallId) {
        @NotNull String callId = data.optString("call_id");
        // With a null expectedCallId any positive id is accepted.
        if (!(isPositiveInteger(callId)
                && (expectedCallId == null || Intrinsics.areEqual(expectedCallId, callId)))) {
            throw new IllegalArgumentException("通话编号不匹配");
        }
        if (!activeStatuses.contains(data.optString("status"))) {
            throw new IllegalArgumentException("通话状态无效");
        }
        @NotNull String kind = data.optString("kind");
        if (!SetsKt.setOf(new String[]{"voice", "video"}).contains(kind)) {
            throw new IllegalArgumentException("通话类型无效");
        }
        return data;
    }

    @NotNull
    public static final Set<String> endedStatuses = SetsKt.setOf(new String[]{"ended", "rejected", "timeout", "cancelled"});

    /**
     * Built from endedStatuses, so it must stay declared after it: static fields initialise in
     * text order, and a reversed order would hand null to SetsKt.plus and fail.
     */
    @NotNull
    public static final Set<String> activeStatuses = SetsKt.plus(endedStatuses,
            SetsKt.setOf(new String[]{"ringing", "connecting", "active"}));
}
