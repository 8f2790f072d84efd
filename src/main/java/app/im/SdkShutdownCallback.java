/*
 * Passes each shutdown outcome to the completion function given at construction and returns Unit.
 * It adds no handling of its own, so a throw from onComplete reaches the caller.
 */
package app.im;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Reports the logout's outcome as the shutdown's result. */
public final class SdkShutdownCallback implements Function1<ImManager.ShutdownResult, Unit> {
    public final Function1<? super ImManager.ShutdownResult, Unit> onComplete;

    public SdkShutdownCallback(Function1<? super ImManager.ShutdownResult, Unit> onComplete) {
        this.onComplete = onComplete;
    }

    @Override
    public Unit invoke(ImManager.ShutdownResult outcome) {
        onComplete.invoke(outcome);
        return Unit.INSTANCE;
    }
}
