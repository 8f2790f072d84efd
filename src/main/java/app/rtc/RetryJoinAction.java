/*
 * Binds the captured uid as the feed uid of the captured CallSlot through a single bindFeedUid
 * call; nothing else runs, and the result is always Unit.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RetryJoinAction extends Lambda<Unit> implements Function0<Unit> {
    public final CallSlot $callSlot;
    public final int $uid;

    public RetryJoinAction(CallSlot $callSlot2, int $uid2) {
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
        CallSlot.bindFeedUid(this.$callSlot, this.$uid);
    }
}
