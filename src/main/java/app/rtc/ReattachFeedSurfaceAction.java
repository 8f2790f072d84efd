/*
 * Hands a new TextureView to the CallSlot. When the slot is joined with a valid primary uid, it
 * also rebinds the primary feed onto that view. A null view does nothing. There are two paths. The
 * fast path goes through the feed manager and needs a previous engine, a primary frame and a
 * pending feed. Otherwise a full rebind marks the surface detached and binds again.
 */
package app.rtc;

import android.view.TextureView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ReattachFeedSurfaceAction extends Lambda<Unit> implements Function0<Unit> {
    public final CallSlot $callSlot;
    public final TextureView $textureView;

    public ReattachFeedSurfaceAction(TextureView $textureView2, CallSlot $callSlot2) {
        super(0);
        this.$textureView = $textureView2;
        this.$callSlot = $callSlot2;
    }

    @Override
    public Unit invoke() {
        runAction();
        return Unit.INSTANCE;
    }

    public final void runAction() {
        TextureView textureView = this.$textureView;
        if (textureView != null) {
            CallSlot.setFeedView(this.$callSlot, textureView);
            int currentPrimary = CallSlot.getPrimaryUid(this.$callSlot);
            if (CallSlot.isJoined(this.$callSlot) && UidUtils.isValidUid(currentPrimary)) {
                CallSlot.logState(this.$callSlot, "reattachFeedSurface", "uid=" + currentPrimary + " room=" + CallSlot.getRoomName(this.$callSlot) + ' ' + textureView.getWidth() + 'x' + textureView.getHeight() + " ex=" + (CallSlot.getPreviousEngine(this.$callSlot) != null) + " frame=" + CallSlot.hasPrimaryFrame(this.$callSlot));
                String roomName = CallSlot.getRoomName(this.$callSlot);
                String str = roomName == null ? "" : roomName;
                CallSlot.logRtc(this.$callSlot, "RTC_REATTACH_FEED room=" + str + ' ' + textureView.getWidth() + 'x' + textureView.getHeight());
                if (CallSlot.getPreviousEngine(this.$callSlot) != null && CallSlot.hasPrimaryFrame(this.$callSlot) && CallSlot.isFeedPending(this.$callSlot)) {
                    CallSlot.setFeedCandidate(this.$callSlot, textureView);
                    CallSlot.syncFeed(this.$callSlot);
                    String room = CallSlot.getRoomName(this.$callSlot);
                    // A null room, or a view the feed manager rejects, falls back to reattachFeed.
                    // Only a successful attachView leads to reattachFeedEx with tag
                    // "feed_ex_reattach".
                    if (!(room != null && CallSlot.getFeedManager(this.$callSlot).attachView(room, this.$textureView))) {
                        CallSlot.reattachFeed(this.$callSlot, currentPrimary, textureView);
                        return;
                    }
                    CallSlot.reattachFeedEx(this.$callSlot, currentPrimary, textureView, "feed_ex_reattach");
                    return;
                }
                // Reached when any fast-path condition fails, for example when a joined slot has
                // no primary frame yet.
                CallSlot.setNeedsRebind(this.$callSlot, true);
                CallSlot.setSurfaceAttached(this.$callSlot, false);
                CallSlot.bindFeedSurface(this.$callSlot, currentPrimary, true);
                CallSlot.syncFeed(this.$callSlot);
                CallSlot.finishFeedBind(this.$callSlot, currentPrimary);
            }
        }
    }
}
