/*
 * Plans how stored history is replayed into a room. planHistoryReplay picks the messages,
 * buildRevealSchedule times them, and buildHistoryCompleteEvent builds the marker that follows the
 * last one. All functions are static and keep no state.
 */
package app.im;

public final class HistoryReplayPlanner {
    public static final java.util.Map<java.lang.String, java.lang.Object> buildHistoryCompleteEvent(java.lang.String imChannelId, long generation, int historyChatCount) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(imChannelId, "imChannelId");
        // Negative counts are clamped to 0, and the same count is written under both a camel-case
        // and a snake-case key. The messageId joins channel and generation, so channel "c1" at
        // generation 3 gives "history-complete:c1:3", one id per generation.
        java.util.Map<java.lang.String, java.lang.Object> event = kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to("customEvent", "history_complete"), kotlin.TuplesKt.to("type", "history_complete"), kotlin.TuplesKt.to("channelId", imChannelId), kotlin.TuplesKt.to("messageId", "history-complete:" + imChannelId + ":" + generation), kotlin.TuplesKt.to("roomGeneration", Long.valueOf(generation)), kotlin.TuplesKt.to("historyChatCount", kotlin.ranges.RangesKt.coerceAtLeast(historyChatCount, 0)), kotlin.TuplesKt.to("history_chat_count", kotlin.ranges.RangesKt.coerceAtLeast(historyChatCount, 0)), kotlin.TuplesKt.to("isHistory", Boolean.TRUE));
        return event;
    }

    /**
     * Gap before the message at this index: 100 ms before the second message (index 1), and 500 ms
     * before every later one.
     */
    public static final long messageDelayFor(int index) {
        return index == 1 ? 100L : 500L;
    }

    /**
     * Offsets are cumulative from the first message at 0. For 3 messages: 0, then 0+100 = 100,
     * then 100+500 = 600, and completion is 600 + messageDelayFor(3) = 1100. For 1 message: [0]
     * with completion 100. Zero or negative counts give an empty list with completion 0.
     */
    public static final app.im.RoomHistoryRevealSchedule buildRevealSchedule(int historyCount) {
        int count = kotlin.ranges.RangesKt.coerceAtLeast(historyCount, 0);
        if (count == 0) {
            java.util.List<java.lang.Long> empty = kotlin.collections.CollectionsKt.emptyList();
            return new app.im.RoomHistoryRevealSchedule(empty, 0L);
        }
        java.util.ArrayList<java.lang.Long> arrayList = new java.util.ArrayList<>(count);
        long elapsed = 0;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                elapsed += messageDelayFor(i);
            }
            arrayList.add(java.lang.Long.valueOf(elapsed));
        }
        return new app.im.RoomHistoryRevealSchedule(arrayList, elapsed + messageDelayFor(count));
    }

    /**
     * Always false for non-history payloads. Both limits are strict, so a payload exactly at a
     * limit fails.
     */
    public static final boolean isWithinLimits(int payloadBytes, int chatMessageCount, boolean isHistory, int maxRoomPayloadBytes, int maxRoomMessages) {
        return isHistory && payloadBytes < maxRoomPayloadBytes && chatMessageCount < maxRoomMessages;
    }

    /**
     * maxRoomMessages must not be negative, because takeLast throws for a negative count. A value
     * of 0 gives no chats and an empty schedule.
     */
    public static final <T> app.im.RoomHistoryReplayPlan<T> planHistoryReplay(java.util.List<? extends T> sortedMessages, int maxRoomMessages, kotlin.jvm.functions.Function1<? super T, java.lang.Boolean> isEntry, kotlin.jvm.functions.Function1<? super T, java.lang.Boolean> isPublicChat) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sortedMessages, "sortedMessages");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(isEntry, "isEntry");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(isPublicChat, "isPublicChat");
        java.util.ArrayList<T> publicChats = new java.util.ArrayList<>();
        java.util.Iterator<? extends T> it = sortedMessages.iterator();
        while (it.hasNext()) {
            T next = it.next();
            if (((java.lang.Boolean) isPublicChat.invoke(next)).booleanValue()) {
                publicChats.add(next);
            }
        }
        // The latest chats: the input runs oldest first.
        java.util.List<T> chats = kotlin.collections.CollectionsKt.takeLast(publicChats, maxRoomMessages);
        // Entries come from the whole input, in input order and with no limit. A message that
        // matches both predicates lands in both lists.
        java.util.ArrayList<T> entries = new java.util.ArrayList<>();
        java.util.Iterator<? extends T> forEntries = sortedMessages.iterator();
        while (forEntries.hasNext()) {
            T message = forEntries.next();
            if (((java.lang.Boolean) isEntry.invoke(message)).booleanValue()) {
                entries.add(message);
            }
        }
        return new app.im.RoomHistoryReplayPlan<T>(entries, chats, buildRevealSchedule(chats.size()));
    }
}
