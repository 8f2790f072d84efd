/*
 * Handles a remote user joining. It logs the event, and in video sessions it records the uid in
 * the listener and binds remoteView to that uid's video. It always reports a peer present through
 * onPeerChanged.
 */
package app.rtc;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UserJoinedCallback extends Lambda implements Function0 {
    public final AgoraCallSession session;
    public final int uid;
    public final int elapsed;

    public UserJoinedCallback(AgoraCallSession session, int uid, int elapsed) {
        super(0);
        this.session = session;
        this.uid = uid;
        this.elapsed = elapsed;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        AgoraCallSession.getDiagnostic(this.session).invoke("onUserJoined", MapsKt.mapOf(
                TuplesKt.to("remote_uid", this.uid & 0xFFFFFFFFL),
                TuplesKt.to("sdk_elapsed_ms", this.elapsed)
        ));
        if (AgoraCallSession.isVideoEnabled(this.session)) {
            // setIfAbsent is told about every joining uid. What it does when one is already held
            // is up to the listener.
            AgoraCallSession.getRemoteVideoListener(this.session).setIfAbsent(this.uid);
            RtcEngine engine = AgoraCallSession.getEngine(this.session);
            // Binding is skipped when no engine is set, but the listener call above and the peer
            // report below still run.
            if (engine != null) {
                engine.setupRemoteVideo(new VideoCanvas(
                        AgoraCallSession.getRemoteView(this.session),
                        1,
                        this.uid
                ));
            }
        }
        // Runs in audio-only sessions too, so the peer callback does not depend on video.
        AgoraCallSession.getPeerCallback(this.session).invoke(true);
    }
}
