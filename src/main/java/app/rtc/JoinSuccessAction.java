/*
 * Applies a join-success callback to a CallSlot, but only if the join id in the captured
 * ChannelInfo still matches the slot's current one. On a match it marks the slot joined with the
 * given uid, then tracks and logs the event. It then either refreshes the feed binding when a feed
 * is pending, or schedules a feed retry otherwise.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class JoinSuccessAction extends Lambda<Unit> implements Function0<Unit> {
    public final String $channel;
    public final ChannelInfo $channelInfo;
    public final int $elapsed;
    public final CallSlot $callSlot;
    public final int $uid;

    public JoinSuccessAction(CallSlot $callSlot2, ChannelInfo $channelInfo2, int $uid2, String $channel2, int $elapsed2) {
        super(0);
        this.$callSlot = $callSlot2;
        this.$channelInfo = $channelInfo2;
        this.$uid = $uid2;
        this.$channel = $channel2;
        this.$elapsed = $elapsed2;
    }

    @Override
    public Unit invoke() {
        runAction();
        return Unit.INSTANCE;
    }

    public final void runAction() {
        // Ignore callbacks that belong to an earlier join attempt.
        if (CallSlot.currentJoinId(this.$callSlot) == this.$channelInfo.getJoinId()) {
            CallSlot.setJoined(this.$callSlot, true);
            CallSlot.setJoinedUid(this.$callSlot, this.$uid);
            CallSlot.trackEvent(this.$callSlot, "join_success");
            CallSlot.logState(this.$callSlot, "onJoinChannelSuccess", "ch=" + this.$channel + " uid=" + this.$uid + " elapsed=" + this.$elapsed);
            String roomName = CallSlot.getRoomName(this.$callSlot);
            // A null room name and a null channel are both logged as empty strings, so the
            // RTC_JOIN_OK line is still built.
            if (roomName == null) {
                roomName = "";
            }
            String channel = this.$channel;
            String str = "RTC_JOIN_OK room=" + roomName + " ch=" + (channel != null ? channel : "") + " agoraElapsed=" + this.$elapsed + "ms";
            CallSlot.logRtc(this.$callSlot, str);
            // Exactly one of these two feed paths runs for each accepted callback.
            if (CallSlot.isFeedPending(this.$callSlot)) {
                CallSlot.refreshFeedBinding(this.$callSlot);
            } else {
                CallSlot.scheduleFeedRetry(this.$callSlot);
            }
        }
    }
}
