/*
 * Records a uid as the slot's primary, updates the remote video for it, and logs the uid with its
 * reason code.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RemoteVideoStartingAction extends Lambda<Unit> implements Function0<Unit> {
    public final CallSlot $callSlot;
    public final int $reason;
    public final int $uid;

    public RemoteVideoStartingAction(CallSlot $callSlot2, int $uid2, int $reason2) {
        super(0);
        this.$callSlot = $callSlot2;
        this.$uid = $uid2;
        this.$reason = $reason2;
    }

    @Override
    public Unit invoke() {
        runAction();
        return Unit.INSTANCE;
    }

    public final void runAction() {
        CallSlot.setPrimaryUid(this.$callSlot, this.$uid);
        CallSlot.updateRemoteVideo(this.$callSlot, this.$uid);
        // The reason is only logged here; nothing branches on it.
        CallSlot.logState(this.$callSlot, "remoteVideoStarting", "uid=" + this.$uid + " reason=" + this.$reason);
    }
}
