/*
 * Logs a remote user leaving with the unsigned uid and the reason. It reports the peer gone before
 * anything else, then, in video sessions only, releases that uid from the remote-video listener.
 */
package app.rtc;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UserOfflineCallback extends Lambda implements Function0 {
    public final AgoraCallSession session;
    public final int uid;
    public final int reason;

    public UserOfflineCallback(AgoraCallSession session, int uid, int reason) {
        super(0);
        this.session = session;
        this.uid = uid;
        this.reason = reason;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        AgoraCallSession.getDiagnostic(this.session).invoke("onUserOffline", MapsKt.mapOf(
                TuplesKt.to("remote_uid", this.uid & 0xFFFFFFFFL),
                TuplesKt.to("reason", this.reason)
        ));
        // Reports the peer gone for any departing uid, without checking which uid the listener
        // holds.
        AgoraCallSession.getPeerCallback(this.session).invoke(false);
        if (AgoraCallSession.isVideoEnabled(this.session)) {
            AgoraCallSession.getRemoteVideoListener(this.session).release(this.uid);
        }
    }
}
