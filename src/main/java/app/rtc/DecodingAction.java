/*
 * Wraps one deferred call that reports a remote failure with reason "decoding" for the captured
 * uid on the captured CallSlot; invoking it always returns Unit.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DecodingAction extends Lambda<Unit> implements Function0<Unit> {
    public final CallSlot $callSlot;
    public final int $uid;

    public DecodingAction(CallSlot $callSlot2, int $uid2) {
        super(0);
        this.$callSlot = $callSlot2;
        this.$uid = $uid2;
    }

    @Override
    public Unit invoke() {
        runAction();
        return Unit.INSTANCE;
    }

    public final void runAction() {
        CallSlot.handleRemoteFailure(this.$callSlot, this.$uid, "decoding");
    }
}
