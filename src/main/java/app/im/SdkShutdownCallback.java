package app.im;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Reports a logout outcome as the shutdown's result. */
public final class SdkShutdownCallback implements Function1<LogoutOutcome, Unit> {
    public final Function1<? super ImManager.ShutdownResult, Unit> onComplete;

    public SdkShutdownCallback(Function1<? super ImManager.ShutdownResult, Unit> onComplete) {
        this.onComplete = onComplete;
    }

    @Override
    public Unit invoke(LogoutOutcome outcome) {
        onComplete.invoke(new ImManager.ShutdownResult(outcome.success, outcome.logoutCode, outcome.stillLoggedIn));
        return Unit.INSTANCE;
    }
}
