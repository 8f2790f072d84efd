/*
 * Immutable value describing a live container at one moment: mode and overlay, room id, a playing
 * flag, room capabilities, an optional enter session, an RTC in-place upgrade flag, an optional
 * error message, an int switchGeneration and a feed navigation context string. toMap exports mode
 * and overlay by name() and nests capabilities and session as maps. equals and hashCode cover all
 * ten fields.
 */
package app.live;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class LiveContainerSnapshot {
    public final LiveRoomCapabilities capabilities;
    public final String errorMessage;
    public final LiveMode mode;
    public final LiveContainerState overlay;
    public final boolean playing;
    public final String roomId;
    public final boolean rtcUpgradedInPlace;
    public final LiveEnterSession session;
    public final int switchGeneration;
    public final String feedNavContext;

    public LiveContainerSnapshot(LiveMode mode, LiveContainerState overlay, String roomId, boolean playing, LiveRoomCapabilities capabilities, LiveEnterSession liveEnterSession, boolean rtcUpgradedInPlace, String errorMessage, int switchGeneration, String feedNavContext) {
        // mode, overlay, roomId, capabilities and feedNavContext must be non-null and throw
        // otherwise. session and errorMessage may be null, and toMap, equals and hashCode handle
        // that case.
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(overlay, "overlay");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(capabilities, "capabilities");
        Intrinsics.checkNotNullParameter(feedNavContext, "feedNavContext");
        this.mode = mode;
        this.overlay = overlay;
        this.roomId = roomId;
        this.playing = playing;
        this.capabilities = capabilities;
        this.session = liveEnterSession;
        this.rtcUpgradedInPlace = rtcUpgradedInPlace;
        this.errorMessage = errorMessage;
        this.switchGeneration = switchGeneration;
        this.feedNavContext = feedNavContext;
    }

    public final LiveRoomCapabilities getCapabilities() {
        return this.capabilities;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final LiveMode getMode() {
        return this.mode;
    }

    public final LiveContainerState getOverlay() {
        return this.overlay;
    }

    public final boolean isPlaying() {
        return this.playing;
    }

    public final String getRoomId() {
        return this.roomId;
    }

    public final boolean getRtcUpgradedInPlace() {
        return this.rtcUpgradedInPlace;
    }

    public final LiveEnterSession getSession() {
        return this.session;
    }

    public final int getSwitchGeneration() {
        return this.switchGeneration;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LiveContainerSnapshot)) return false;
        LiveContainerSnapshot livecontainersnapshot = (LiveContainerSnapshot) other;
        // mode and overlay are compared by reference with !=, not with areEqual.
        if (this.mode != livecontainersnapshot.mode) return false;
        if (this.overlay != livecontainersnapshot.overlay) return false;
        if (!Intrinsics.areEqual(this.roomId, livecontainersnapshot.roomId)) return false;
        if (this.playing != livecontainersnapshot.playing) return false;
        if (!Intrinsics.areEqual(this.capabilities, livecontainersnapshot.capabilities)) return false;
        if (!Intrinsics.areEqual(this.session, livecontainersnapshot.session)) return false;
        if (this.rtcUpgradedInPlace != livecontainersnapshot.rtcUpgradedInPlace) return false;
        if (!Intrinsics.areEqual(this.errorMessage, livecontainersnapshot.errorMessage)) return false;
        if (this.switchGeneration != livecontainersnapshot.switchGeneration) return false;
        return Intrinsics.areEqual(this.feedNavContext, livecontainersnapshot.feedNavContext);
    }

    public final Map<String, Object> toMap() {
        // The enums are exported as name() strings. A null session is stored as a null value, so
        // the "session" key is always present.
        return MapsKt.mapOf(
                TuplesKt.to("mode", this.mode.name()),
                TuplesKt.to("overlay", this.overlay.name()),
                TuplesKt.to("roomId", this.roomId),
                TuplesKt.to("playing", Boolean.valueOf(this.playing)),
                TuplesKt.to("capabilities", this.capabilities.toMap()),
                TuplesKt.to("session", this.session != null ? this.session.toMap() : null),
                TuplesKt.to("rtcUpgradedInPlace", Boolean.valueOf(this.rtcUpgradedInPlace)),
                TuplesKt.to("errorMessage", this.errorMessage),
                TuplesKt.to("switchGeneration", Integer.valueOf(this.switchGeneration)),
                TuplesKt.to("feedNavContext", this.feedNavContext));
    }

    @Override
    public int hashCode() {
        // The fold is split in two so that the nullable session and errorMessage each add 0 when
        // null. The order of fields is kept the same as in equals.
        int line = ((((((((((((this.mode.hashCode() * 31) + this.overlay.hashCode()) * 31) + this.roomId.hashCode()) * 31) + Boolean.hashCode(this.playing)) * 31) + this.capabilities.hashCode()) * 31) + (this.session == null ? 0 : this.session.hashCode())) * 31) + Boolean.hashCode(this.rtcUpgradedInPlace)) * 31;
        String str = this.errorMessage;
        return ((((line + (str != null ? str.hashCode() : 0)) * 31) + Integer.hashCode(this.switchGeneration)) * 31) + this.feedNavContext.hashCode();
    }

    @Override
    public String toString() {
        return "LiveContainerSnapshot(mode=" + this.mode + ", overlay=" + this.overlay + ", roomId=" + this.roomId + ", playing=" + this.playing + ", capabilities=" + this.capabilities + ", session=" + this.session + ", rtcUpgradedInPlace=" + this.rtcUpgradedInPlace + ", errorMessage=" + this.errorMessage + ", switchGeneration=" + this.switchGeneration + ", feedNavContext=" + this.feedNavContext + ")";
    }
}
