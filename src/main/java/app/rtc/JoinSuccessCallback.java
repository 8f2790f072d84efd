/*
 * Handles a successful first join on the main thread. It logs the channel, the uid as unsigned and
 * the SDK's elapsed time, turns on the speakerphone and reports connected. The connected state
 * change does the same two things, so the owner may hear true more than once.
 */
package app.rtc;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class JoinSuccessCallback extends Lambda implements Function0 {
    public final AgoraCallSession session;
    public final String channel;
    public final int uid;
    public final int elapsed;

    public JoinSuccessCallback(AgoraCallSession session, String channel, int uid, int elapsed) {
        super(0);
        this.session = session;
        this.channel = channel;
        this.uid = uid;
        this.elapsed = elapsed;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        AgoraCallSession.getDiagnostic(this.session).invoke("onJoinChannelSuccess", MapsKt.mapOf(
                TuplesKt.to("channel", this.channel),
                TuplesKt.to("rtc_uid", this.uid & 0xFFFFFFFFL),
                TuplesKt.to("sdk_elapsed_ms", this.elapsed)
        ));
        AgoraCallSession.getSpeakerRouter(this.session).enableSpeakerphone();
        AgoraCallSession.getConnectionCallback(this.session).invoke(true);
    }
}
