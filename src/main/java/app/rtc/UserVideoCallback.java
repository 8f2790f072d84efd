/*
 * Logs a remote user's video enable or disable event. In video sessions it hands the listener the
 * uid with the inverted flag as camera-off.
 */
package app.rtc;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UserVideoCallback extends Lambda implements Function0 {
    public final AgoraCallSession session;
    public final int uid;
    public final boolean enabled;

    public UserVideoCallback(AgoraCallSession session, int uid, boolean enabled) {
        super(0);
        this.session = session;
        this.uid = uid;
        this.enabled = enabled;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        AgoraCallSession.getDiagnostic(this.session).invoke("onUserEnableVideo", MapsKt.mapOf(
                TuplesKt.to("remote_uid", this.uid & 0xFFFFFFFFL),
                TuplesKt.to("enabled", this.enabled)
        ));
        if (AgoraCallSession.isVideoEnabled(this.session)) {
            // The inversion means enabled true becomes false, so a peer turning video back on
            // clears the camera-off state.
            AgoraCallSession.getRemoteVideoListener(this.session).activateIfClaimed(this.uid, !this.enabled);
        }
    }
}
