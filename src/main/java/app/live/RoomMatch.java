/*
 * Returns true only when the active room equals the target, airborne is false, and airborneRoomId
 * differs from the target.
 */
package app.live;

import kotlin.jvm.internal.Intrinsics;

public final class RoomMatch {
    public static final boolean matchesTargetRoom(String activeRoomId, String targetRoomId, boolean airborne, String airborneRoomId) {
        Intrinsics.checkNotNullParameter(targetRoomId, "targetRoomId");
        return Intrinsics.areEqual(activeRoomId, targetRoomId) && !airborne && !Intrinsics.areEqual(airborneRoomId, targetRoomId);
    }
}
