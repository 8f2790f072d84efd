/*
 * Logs a remote user's video mute change. In video sessions it forwards the muted flag unchanged
 * as camera-off, unlike the enable callbacks, which invert their flag.
 */
package app.rtc;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UserMuteCallback extends Lambda implements Function0 {
    public final AgoraCallSession session;
    public final int uid;
    public final boolean muted;

    public UserMuteCallback(AgoraCallSession session, int uid, boolean muted) {
        super(0);
        this.session = session;
        this.uid = uid;
        this.muted = muted;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        AgoraCallSession.getDiagnostic(this.session).invoke("onUserMuteVideo", MapsKt.mapOf(
                TuplesKt.to("remote_uid", this.uid & 0xFFFFFFFFL),
                TuplesKt.to("muted", this.muted)
        ));
        if (AgoraCallSession.isVideoEnabled(this.session)) {
            AgoraCallSession.getRemoteVideoListener(this.session).activateIfClaimed(this.uid, this.muted);
        }
    }
}
