/*
 * Polls for a remote uid to promote as the room's primary feed by reposting itself on the slot's
 * main handler every 120 ms. Each run first checks that its generation and room are still current
 * and that a previous engine exists; if not, it stops without reposting. The attempts counter is
 * shared across reposts of this task, so the thresholds count total runs.
 */
package app.rtc;

import android.view.TextureView;

import io.agora.rtc2.RtcEngineEx;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class PromoteProbeTask implements Runnable {
    public final Ref.IntRef $attempts;
    public final int $fallbackUid;
    public final CallSlot $callSlot;
    public final int $generation;
    public final String $roomId;

    public PromoteProbeTask(int $generation2, CallSlot $callSlot2, String $roomId2, Ref.IntRef $attempts2, int $fallbackUid2) {
        this.$generation = $generation2;
        this.$callSlot = $callSlot2;
        this.$roomId = $roomId2;
        this.$attempts = $attempts2;
        this.$fallbackUid = $fallbackUid2;
    }

    @Override
    public void run() {
        if (this.$generation == CallSlot.currentGeneration(this.$callSlot) && Intrinsics.areEqual(CallSlot.getRoomName(this.$callSlot), this.$roomId) && CallSlot.getPreviousEngine(this.$callSlot) != null) {
            this.$attempts.element++;
            FeedSurfaceManager.FeedProbe probe = CallSlot.getFeedManager(this.$callSlot).findProbe(this.$roomId);
            CallSlot.logRtc(this.$callSlot, "RTC_PERF phase=promote_probe room=" + this.$roomId + " attempt=" + this.$attempts.element + " frame=" + ((probe != null && probe.isPrimary()) ? 1 : 0) + " uid=" + (probe != null ? probe.getUid() : 0) + " primaryFrame=" + CallSlot.hasPrimaryFrame(this.$callSlot));
            int primaryCandidate = 0;
            // A probe already marked primary with a valid uid is bound at once, even on the first
            // attempt, and polling ends.
            if (probe != null && probe.isPrimary() && UidUtils.isValidUid(probe.getUid())) {
                CallSlot.bindFeedUid(this.$callSlot, probe.getUid());
                return;
            }
            // Candidates are tried in this order: the probe's uid, then the captured fallback uid,
            // then the probe's own fallback uid. 0 means no candidate.
            if (probe != null && UidUtils.isValidUid(probe.getUid())) {
                primaryCandidate = probe.getUid();
            } else if (UidUtils.isValidUid(this.$fallbackUid)) {
                primaryCandidate = this.$fallbackUid;
            } else if (probe != null && UidUtils.isValidUid(probe.getFallbackUid())) {
                primaryCandidate = probe.getFallbackUid();
            }
            // The engine and the view are prepared again on every run that gets past the early
            // bind.
            RtcEngineEx engineEx = CallSlot.getEngineEx(this.$callSlot);
            if (engineEx != null) {
                CallSlot.getFeedManager(this.$callSlot).prepareFeed(engineEx, this.$roomId);
            }
            TextureView view = CallSlot.getFeedView(this.$callSlot);
            if (view != null) {
                CallSlot.getFeedManager(this.$callSlot).attachView(this.$roomId, view);
            }
            // Promote a candidate only after a few probes; give up after eight.
            if (this.$attempts.element >= 4 && UidUtils.isValidUid(primaryCandidate) && CallSlot.getFeedManager(this.$callSlot).promoteFeed(this.$roomId, primaryCandidate, "promote_probe")) {
                CallSlot.bindFeedUid(this.$callSlot, primaryCandidate);
            } else if (this.$attempts.element < 8) {
                CallSlot.getMainHandler(this.$callSlot).postDelayed(this, 120L);
            }
        }
    }
}
