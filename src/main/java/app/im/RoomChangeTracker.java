/*
 * Remembers the last room id and generation and reports whether a new pair differs; the method is
 * synchronized so concurrent callers see one sequence of updates.
 */
package app.im;

public final class RoomChangeTracker {
    public java.lang.String roomId;
    public java.lang.Long generation;

    /**
     * True on the first call and whenever the room or generation changes; false only for an exact
     * repeat. For example, ("a",1) gives true, ("a",1) again gives false, and ("a",2) gives true.
     */
    public final synchronized boolean updateRoomIfChanged(java.lang.String roomId, long generation) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(roomId, "roomId");
        if (kotlin.jvm.internal.Intrinsics.areEqual(roomId, this.roomId)) {
            java.lang.Long previous = this.generation;
            if (previous != null && generation == previous.longValue()) {
                return false;
            }
        }
        this.roomId = roomId;
        this.generation = java.lang.Long.valueOf(generation);
        return true;
    }
}
