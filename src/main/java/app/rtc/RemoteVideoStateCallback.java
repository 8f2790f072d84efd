/*
 * Logs a remote video state change with the unsigned uid, state, reason and elapsed time. The uid,
 * state and reason go to the remote-video listener only when the session joined with video.
 * Audio-only sessions just log the event.
 */
package app.rtc;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RemoteVideoStateCallback extends Lambda implements Function0 {
    public final AgoraCallSession session;
    public final int uid;
    public final int state;
    public final int reason;
    public final int elapsed;

    public RemoteVideoStateCallback(AgoraCallSession session, int uid, int state, int reason, int elapsed) {
        super(0);
        this.session = session;
        this.uid = uid;
        this.state = state;
        this.reason = reason;
        this.elapsed = elapsed;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        AgoraCallSession.getDiagnostic(this.session).invoke("onRemoteVideoStateChanged", MapsKt.mapOf(
                TuplesKt.to("remote_uid", this.uid & 0xFFFFFFFFL),
                TuplesKt.to("state", this.state),
                TuplesKt.to("reason", this.reason),
                TuplesKt.to("sdk_elapsed_ms", this.elapsed)
        ));
        // isVideoEnabled reads the flag fixed at join time, not whether any video is currently
        // flowing.
        if (AgoraCallSession.isVideoEnabled(this.session)) {
            AgoraCallSession.getRemoteVideoListener(this.session).handleEvent(this.uid, this.state, this.reason);
        }
    }
}
