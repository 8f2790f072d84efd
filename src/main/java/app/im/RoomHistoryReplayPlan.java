/*
 * Value holder for a planned history replay: the entry messages, the chat messages to reveal, and
 * the schedule that times those chats. Equality, hashing and text form cover all three parts.
 */
package app.im;

public final class RoomHistoryReplayPlan<T> {
    public final java.util.List<T> chats;
    public final java.util.List<T> entries;
    public final app.im.RoomHistoryRevealSchedule schedule;

    /**
     * Parameter order is entries, chats, schedule. The lists are stored as given, not copied, so
     * changes the caller makes to them show through the plan.
     */
    public RoomHistoryReplayPlan(java.util.List<? extends T> entries, java.util.List<? extends T> chats, app.im.RoomHistoryRevealSchedule schedule) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entries, "entries");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(chats, "chats");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(schedule, "schedule");
        this.entries = (java.util.List<T>) entries;
        this.chats = (java.util.List<T>) chats;
        this.schedule = schedule;
    }

    public final java.util.List<T> getChats() {
        return this.chats;
    }

    public final java.util.List<T> getEntries() {
        return this.entries;
    }

    public final app.im.RoomHistoryRevealSchedule getSchedule() {
        return this.schedule;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof app.im.RoomHistoryReplayPlan)) {
            return false;
        }
        app.im.RoomHistoryReplayPlan other = (app.im.RoomHistoryReplayPlan) o;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.entries, other.entries)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.chats, other.chats)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.schedule, other.schedule)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (this.entries.hashCode() * 31 + this.chats.hashCode()) * 31 + this.schedule.hashCode();
    }

    @Override
    public java.lang.String toString() {
        return "RoomHistoryReplayPlan(entries=" + this.entries + ", chats=" + this.chats + ", schedule=" + this.schedule + ")";
    }
}
