package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Sets the given uid as primary and updates its remote video, then resets the remote feed. When
 * the primary user goes offline it is given 0, which clears the primary and unbinds the video.
 */
public final class RemoteUserOfflineAction extends Lambda<Unit> implements Function0<Unit> {
    public final CallSlot $callSlot;
    public final int $uid;

    public RemoteUserOfflineAction(CallSlot $callSlot2, int $uid2) {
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
        CallSlot.setPrimaryUid(this.$callSlot, this.$uid);
        CallSlot.updateRemoteVideo(this.$callSlot, this.$uid);
        this.$callSlot.resetRemoteFeed();
    }
}
