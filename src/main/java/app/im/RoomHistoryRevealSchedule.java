/*
 * Timing for revealing replayed history: one start offset per message, measured from the first
 * message, plus the delay at which the completion marker follows.
 */
package app.im;

public final class RoomHistoryRevealSchedule {
    /**
     * Uses the same clock as the message offsets. For 3 messages from the planner it is 1100 ms,
     * while the last message starts at 600 ms.
     */
    public final long completionDelayMs;
    /**
     * As built by the planner, one entry per revealed message: non-decreasing, and starting at 0
     * when not empty.
     */
    public final java.util.List<java.lang.Long> messageDelaysMs;

    public RoomHistoryRevealSchedule(java.util.List<java.lang.Long> messageDelaysMs, long completionDelayMs) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(messageDelaysMs, "messageDelaysMs");
        this.messageDelaysMs = messageDelaysMs;
        this.completionDelayMs = completionDelayMs;
    }

    public final long getCompletionDelayMs() {
        return this.completionDelayMs;
    }

    public final java.util.List<java.lang.Long> getMessageDelaysMs() {
        return this.messageDelaysMs;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof app.im.RoomHistoryRevealSchedule)) {
            return false;
        }
        app.im.RoomHistoryRevealSchedule other = (app.im.RoomHistoryRevealSchedule) o;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.messageDelaysMs, other.messageDelaysMs)) {
            return false;
        }
        return this.completionDelayMs == other.completionDelayMs;
    }

    @Override
    public int hashCode() {
        return this.messageDelaysMs.hashCode() * 31 + java.lang.Long.hashCode(this.completionDelayMs);
    }

    @Override
    public java.lang.String toString() {
        return "RoomHistoryRevealSchedule(messageDelaysMs=" + this.messageDelaysMs + ", completionDelayMs=" + this.completionDelayMs + ")";
    }
}
