/*
 * Logs the warning that the token will soon expire, then calls onTokenNeeded. It shares that
 * callback with token requests and with error codes 109 and 110.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TokenExpiryCallback extends Lambda implements Function0 {
    public final AgoraCallSession session;

    public TokenExpiryCallback(AgoraCallSession session) {
        super(0);
        this.session = session;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        AgoraCallSession.getDiagnostic(this.session).invoke("onTokenPrivilegeWillExpire", MapsKt.emptyMap());
        AgoraCallSession.getTokenCallback(this.session).invoke();
    }
}
