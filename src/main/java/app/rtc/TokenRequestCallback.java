/*
 * Logs the engine's token request, then asks the owner for a new token through onTokenNeeded. The
 * same callback also fires on token expiry and on error codes 109 and 110.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TokenRequestCallback extends Lambda implements Function0 {
    public final AgoraCallSession session;

    public TokenRequestCallback(AgoraCallSession session) {
        super(0);
        this.session = session;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        AgoraCallSession.getDiagnostic(this.session).invoke("onRequestToken", MapsKt.emptyMap());
        AgoraCallSession.getTokenCallback(this.session).invoke();
    }
}
