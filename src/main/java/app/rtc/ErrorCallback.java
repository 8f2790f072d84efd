/*
 * Logs every engine error code, then maps a few of them to owner callbacks. Codes 101 and 102 go
 * to onFailure with a message that carries the code. Codes 109 and 110 ask for a new token through
 * onTokenNeeded. All other codes are only logged.
 */
package app.rtc;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ErrorCallback extends Lambda implements Function0 {
    public final AgoraCallSession session;
    public final int code;

    public ErrorCallback(AgoraCallSession session, int code) {
        super(0);
        this.session = session;
        this.code = code;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        AgoraCallSession.getDiagnostic(this.session).invoke("onError", MapsKt.mapOf(
                TuplesKt.to("code", this.code)
        ));
        // Codes that match neither switch fall out of both. Example: code 17 produces only the
        // onError diagnostic.
        switch (this.code) {
            case 101:
            case 102:
                AgoraCallSession.getFailureCallback(this.session).invoke("音视频初始化失败（" + this.code + "）");
                break;
            default:
                switch (this.code) {
                    case 109:
                    case 110:
                        AgoraCallSession.getTokenCallback(this.session).invoke();
                        break;
                }
                break;
        }
    }
}
