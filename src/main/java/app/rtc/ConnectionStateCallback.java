/*
 * Handles one connection-state change on the main thread. It logs the numeric state with a
 * readable name and the reason. A connected state turns on the speakerphone and reports true;
 * disconnected, reconnecting and failed reset the audio router and report false. Connecting and
 * any unknown state are only logged.
 */
package app.rtc;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnectionStateCallback extends Lambda implements Function0 {
    public final int state;
    public final AgoraCallSession session;
    public final int reason;

    public ConnectionStateCallback(int state, AgoraCallSession session, int reason) {
        super(0);
        this.state = state;
        this.session = session;
        this.reason = reason;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        String stateName;
        // The name is used only in the diagnostic. Any state outside 1 to 5 logs as UNKNOWN.
        switch (this.state) {
            case 1:
                stateName = "DISCONNECTED";
                break;
            case 2:
                stateName = "CONNECTING";
                break;
            case 3:
                stateName = "CONNECTED";
                break;
            case 4:
                stateName = "RECONNECTING";
                break;
            case 5:
                stateName = "FAILED";
                break;
            default:
                stateName = "UNKNOWN";
                break;
        }
        AgoraCallSession.getDiagnostic(this.session).invoke("onConnectionStateChanged", MapsKt.mapOf(
                TuplesKt.to("state", this.state),
                TuplesKt.to("state_name", stateName),
                TuplesKt.to("reason", this.reason)
        ));
        // State 2 and unknown states match no case, so the connection callback hears nothing while
        // connecting.
        switch (this.state) {
            case 3:
                AgoraCallSession.getSpeakerRouter(this.session).enableSpeakerphone();
                AgoraCallSession.getConnectionCallback(this.session).invoke(true);
                break;
            case 1:
            case 4:
            case 5:
                AgoraCallSession.getSpeakerRouter(this.session).reset();
                AgoraCallSession.getConnectionCallback(this.session).invoke(false);
                break;
        }
    }
}
