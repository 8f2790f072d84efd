/*
 * Logs whether a remote user's local video capture turned on or off. In video sessions it passes
 * that user's uid to the remote-video listener together with a camera-off flag.
 */
package app.rtc;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UserLocalVideoCallback extends Lambda implements Function0 {
    public final AgoraCallSession session;
    public final int uid;
    public final boolean enabled;

    public UserLocalVideoCallback(AgoraCallSession session, int uid, boolean enabled) {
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
        AgoraCallSession.getDiagnostic(this.session).invoke("onUserEnableLocalVideo", MapsKt.mapOf(
                TuplesKt.to("remote_uid", this.uid & 0xFFFFFFFFL),
                TuplesKt.to("enabled", this.enabled)
        ));
        if (AgoraCallSession.isVideoEnabled(this.session)) {
            // The flag is inverted, so enabled false arrives as true. Example: a peer switching
            // capture off calls activateIfClaimed(uid, true).
            AgoraCallSession.getRemoteVideoListener(this.session).activateIfClaimed(this.uid, !this.enabled);
        }
    }
}
