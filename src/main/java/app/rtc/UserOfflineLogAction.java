/*
 * Deferred call that records a video event named "userOffline" on the captured CallSlot; invoking
 * it calls logVideoEvent once and returns Unit.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UserOfflineLogAction extends Lambda<Unit> implements Function0<Unit> {
    public final CallSlot $callSlot;

    public UserOfflineLogAction(CallSlot $callSlot2) {
        super(0);
        this.$callSlot = $callSlot2;
    }

    @Override
    public Unit invoke() {
        runAction();
        return Unit.INSTANCE;
    }

    public final void runAction() {
        CallSlot.logVideoEvent(this.$callSlot, "userOffline");
    }
}
