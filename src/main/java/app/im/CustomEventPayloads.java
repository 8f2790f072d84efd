/*
 * Helpers that recognize toast events from their string parameters, and that flatten a custom
 * event plus its message metadata into one map keyed by field name.
 */
package app.im;

public final class CustomEventPayloads {
    /**
     * True only when params maps "type" to exactly "toast"; a missing key yields null and so
     * false.
     */
    public static final boolean isToastEvent(java.util.Map<java.lang.String, java.lang.String> params) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(params, "params");
        return kotlin.jvm.internal.Intrinsics.areEqual(params.get("type"), "toast");
    }

    /**
     * Returns null when event is empty or whitespace only. accountUserId and imChannelId may be
     * null and are stored as null in the map.
     */
    public static final java.util.Map<java.lang.String, java.lang.Object> buildCustomEventPayload(java.lang.String event, java.util.Map<java.lang.String, java.lang.String> params, java.lang.String messageId, java.lang.String chatType, java.lang.String fromUserId, java.lang.String toUserId, java.lang.String accountUserId, long createdAt, boolean isHistory, java.lang.String imChannelId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(event, "event");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(params, "params");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(messageId, "messageId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(chatType, "chatType");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fromUserId, "fromUserId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(toUserId, "toUserId");
        if (kotlin.text.StringsKt.isBlank(event)) {
            return null;
        }
        // params is copied, so later changes to the caller's map do not show in the payload.
        // isMine is true only when fromUserId equals accountUserId; with a null accountUserId it
        // is false, since fromUserId is checked non-null.
        return kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to("customEvent", event), kotlin.TuplesKt.to("customExts", new java.util.LinkedHashMap<>(params)), kotlin.TuplesKt.to("messageId", messageId), kotlin.TuplesKt.to("chatType", chatType), kotlin.TuplesKt.to("fromUserId", fromUserId), kotlin.TuplesKt.to("toUserId", toUserId), kotlin.TuplesKt.to("accountUserId", accountUserId), kotlin.TuplesKt.to("createdAt", Long.valueOf(createdAt)), kotlin.TuplesKt.to("isMine", Boolean.valueOf(kotlin.jvm.internal.Intrinsics.areEqual(fromUserId, accountUserId))), kotlin.TuplesKt.to("isHistory", Boolean.valueOf(isHistory)), kotlin.TuplesKt.to("channelId", imChannelId));
    }
}
