package app.im;

public final class CustomEventPayloads {
    public static final boolean isToastEvent(java.util.Map<java.lang.String, java.lang.String> params) {
        I4.Intrinsics.f(params, "params");
        // True only when "type" maps to "toast".
        return I4.Intrinsics.a(params.get("type"), "toast");
    }

    /**
     * customExts holds a copy of params, so later changes to params do not reach the payload.
     * isMine is true when fromUserId equals accountUserId.
     */
    public static final java.util.Map<java.lang.String, java.lang.Object> buildCustomEventPayload(java.lang.String event, java.util.Map<java.lang.String, java.lang.String> params, java.lang.String messageId, java.lang.String chatType, java.lang.String fromUserId, java.lang.String toUserId, java.lang.String accountUserId, long createdAt, boolean isHistory, java.lang.String imChannelId) {
        I4.Intrinsics.f(event, "event");
        I4.Intrinsics.f(params, "params");
        I4.Intrinsics.f(messageId, "messageId");
        I4.Intrinsics.f(chatType, "chatType");
        I4.Intrinsics.f(fromUserId, "fromUserId");
        I4.Intrinsics.f(toUserId, "toUserId");
        if (R4.t_2.t(event)) {
            return null;
        }
        return v4.F_2.i(u4.TuplesKt.a("customEvent", event), u4.TuplesKt.a("customExts", new java.util.LinkedHashMap<>(params)), u4.TuplesKt.a("messageId", messageId), u4.TuplesKt.a("chatType", chatType), u4.TuplesKt.a("fromUserId", fromUserId), u4.TuplesKt.a("toUserId", toUserId), u4.TuplesKt.a("accountUserId", accountUserId), u4.TuplesKt.a("createdAt", Long.valueOf(createdAt)), u4.TuplesKt.a("isMine", Boolean.valueOf(I4.Intrinsics.a(fromUserId, accountUserId))), u4.TuplesKt.a("isHistory", Boolean.valueOf(isHistory)), u4.TuplesKt.a("channelId", imChannelId));
    }
}
