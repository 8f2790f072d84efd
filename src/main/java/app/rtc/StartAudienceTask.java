/*
 * Starts or restarts audience playback of a room on a CallSlot as one deferred step. It returns
 * early on shutdown, a stale generation, or blank credentials, and reports blank credentials to
 * the slot's error callback. It then clears extra-engine feed state, decides whether the current
 * default channel must be left first, resets and refills the call state, and initializes the
 * engine. The join either runs at once or waits as a pending JoinRequest, with onLeaveTimeout as
 * the 800 ms fallback. The generation is checked again after resetCallState, and a change abandons
 * the start.
 */
package app.rtc;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class StartAudienceTask extends Lambda<Unit> implements Function0<Unit> {
    public final String $appId;
    public final String $channel;
    public final CallSlot $callSlot;
    public final int $generation;
    public final int $localUid;
    public final int $role;
    public final String $roomId;
    public final String $token;

    public StartAudienceTask(int generation, CallSlot callSlot, String appId, String channel, String token, String roomId, int localUid, int role) {
        super(0);
        this.$generation = generation;
        this.$callSlot = callSlot;
        this.$appId = appId;
        this.$channel = channel;
        this.$token = token;
        this.$roomId = roomId;
        this.$localUid = localUid;
        this.$role = role;
    }

    @Override
    public Unit invoke() {
        runAction();
        return Unit.INSTANCE;
    }

    public final void runAction() {
        if (CallSlot.isShutdown()) {
            return;
        }
        // A mismatch means the counter moved on after this task was created; the task only logs
        // and returns.
        if (this.$generation != CallSlot.generationCounter(this.$callSlot).get()) {
            CallSlot.logState(this.$callSlot, "startAudience.staleGen", "expected=" + this.$generation + " current=" + CallSlot.generationCounter(this.$callSlot).get());
        } else if (StringsKt.isBlank(this.$appId)) {
            Logger.INSTANCE.error("appId empty, skip join", null);
            Function1<String, Unit> errorCallback = this.$callSlot.getErrorCallback();
            if (errorCallback != null) {
                errorCallback.invoke("agora appId missing");
            }
        } else if (StringsKt.isBlank(this.$channel) || StringsKt.isBlank(this.$token)) {
            Logger.INSTANCE.error("channel/token empty room=" + this.$roomId, null);
            Function1<String, Unit> errorCallback = this.$callSlot.getErrorCallback();
            if (errorCallback != null) {
                errorCallback.invoke("rtc credentials missing");
            }
        } else {
            // Clearing the pending join makes an older onLeaveTimeout find null or a request from
            // another generation, so it does nothing.
            CallSlot.setPendingJoin(this.$callSlot, null);
            boolean leaveFirst = false;
            boolean hasPreviousEngine = CallSlot.getPreviousEngine(this.$callSlot) != null;
            boolean wasInChannel = CallSlot.wasInChannel(this.$callSlot);
            RtcEngineEx engineEx = CallSlot.getEngineEx(this.$callSlot);
            // If the slot was in a channel, the feed manager releases everything on the extra
            // engine. Otherwise it leaves only this room, clears the feed and attaches the engine
            // again.
            if (engineEx != null) {
                CallSlot callSlot = this.$callSlot;
                String str = this.$roomId;
                if (wasInChannel) {
                    CallSlot.getFeedManager(callSlot).releaseEngine(engineEx);
                    CallSlot.logRtc(callSlot, "RTC_EX_LEAVE_ALL reason=clear_before_default_leave room=" + str);
                } else {
                    CallSlot.getFeedManager(callSlot).leaveRoom(engineEx, str);
                    CallSlot.getFeedManager(callSlot).clearFeed();
                    CallSlot.getFeedManager(callSlot).attachEngine(engineEx);
                }
            }
            CallSlot.clearPendingRef(this.$callSlot, null);
            // Decide whether the default channel must be left before joining the new one.
            if (!wasInChannel) {
                // Example: not in a channel, no previous engine, not joined or joining, but
                // channel "x" stored gives leaveFirst true. With a previous engine, leaveFirst is
                // false and leavePending is reset.
                if (hasPreviousEngine) {
                    leaveFirst = false;
                    CallSlot.setLeavePending(this.$callSlot, false);
                } else {
                    if (CallSlot.isJoined(this.$callSlot) || CallSlot.isJoining(this.$callSlot)) {
                        leaveFirst = true;
                    } else {
                        String channel = CallSlot.getChannel(this.$callSlot);
                        if (!(channel == null || StringsKt.isBlank(channel))) {
                            leaveFirst = true;
                        }
                    }
                }
            } else {
                CallSlot.setInChannel(this.$callSlot, false);
                leaveFirst = true;
            }
            String roomName = CallSlot.getRoomName(this.$callSlot);
            // Moving to a different room drops the old feed view. A null or blank previous room,
            // or the same room, keeps it.
            if (roomName != null && !StringsKt.isBlank(roomName) && !Intrinsics.areEqual(roomName, this.$roomId)) {
                CallSlot.setFeedView(this.$callSlot, null);
                CallSlot.logRtc(this.$callSlot, "RTC_CLEAR_FEED_TEXTURE prev=" + roomName + " target=" + this.$roomId);
            }
            CallSlot.logState(this.$callSlot, "startAudience.preLeave", "wasInChannel=" + leaveFirst + " prevJoined=" + CallSlot.isJoined(this.$callSlot) + " prevCh=" + CallSlot.getChannel(this.$callSlot));
            CallSlot.resetCallState(this.$callSlot);
            // If the generation moved during the reset, the room and channel are not written and
            // no engine work starts.
            if (this.$generation != CallSlot.generationCounter(this.$callSlot).get()) {
                CallSlot.logState(this.$callSlot, "startAudience.staleAfterReset", "gen=" + this.$generation);
                return;
            }
            // The slot is refilled for the new room with no primary uid and with joined, video and
            // audio all false, before the feed binding is refreshed.
            CallSlot.setRoomName(this.$callSlot, this.$roomId);
            CallSlot.setChannelName(this.$callSlot, this.$channel);
            CallSlot.setLocalUid(this.$callSlot, this.$localUid);
            CallSlot.setPrimaryUid(this.$callSlot, 0);
            CallSlot.setJoined(this.$callSlot, false);
            CallSlot.setVideoEnabled(this.$callSlot, false);
            CallSlot.setAudioEnabled(this.$callSlot, false);
            CallSlot.refreshFeedBinding(this.$callSlot);
            try {
                CallSlot.initEngine(this.$callSlot, this.$appId);
                RtcEngine engine = CallSlot.getEngine(this.$callSlot);
                // A null engine after initEngine ends the task with no join and no error report.
                if (engine != null) {
                    CallSlot.JoinRequest joinRequest = new CallSlot.JoinRequest(this.$generation, this.$roomId, this.$channel, this.$token, this.$appId, this.$role, this.$localUid);
                    if (leaveFirst) {
                        // Join after the leave callback, or after a timeout if it never arrives.
                        CallSlot.setPendingJoin(this.$callSlot, joinRequest);
                        CallSlot.logState(this.$callSlot, "startAudience.deferLeave", "gen=" + this.$generation + " room=" + this.$roomId);
                        CallSlot.setLeavePending(this.$callSlot, true);
                        engine.leaveChannel();
                        CallSlot.getMainHandler(this.$callSlot).postDelayed(() -> onLeaveTimeout(this.$callSlot, this.$generation, this.$roomId, this.$channel), 800L);
                        return;
                    }
                    CallSlot.logState(this.$callSlot, "startAudience.immediateJoin", "gen=" + this.$generation + " room=" + this.$roomId);
                    CallSlot.joinChannel(this.$callSlot, joinRequest);
                }
            } catch (Throwable th) {
                // An error with no message is reported as "rtc start failed". The engine is marked
                // inactive whether or not a callback is set.
                Logger.INSTANCE.error("startAudience failed", th);
                Function1<String, Unit> errorCallback = this.$callSlot.getErrorCallback();
                if (errorCallback != null) {
                    String message = th.getMessage();
                    if (message == null) {
                        message = "rtc start failed";
                    }
                    errorCallback.invoke(message);
                }
                CallSlot.setEngineActive(this.$callSlot, false);
            }
        }
    }

    /**
     * Fallback that runs 800 ms after a deferred leave. It proceeds only if the pending join still
     * exists with the same generation, so a cleared or replaced request makes it a no-op. Example:
     * a start with gen 5 defers, then a start with gen 6 replaces the request; the gen 5 timeout
     * sees 6 and returns.
     */
    public static final void onLeaveTimeout(CallSlot $callSlot2, int $generation2, String $roomId2, String $channel2) {
        Intrinsics.checkNotNullParameter($callSlot2, "this$0");
        Intrinsics.checkNotNullParameter($roomId2, "$roomId");
        Intrinsics.checkNotNullParameter($channel2, "$channel");
        CallSlot.JoinRequest joinRequest = CallSlot.getPendingJoin($callSlot2);
        if (joinRequest != null && joinRequest.getGeneration() == $generation2) {
            Logger.INSTANCE.warn("leave ok timeout \u2014 joining room=" + $roomId2 + " channel=" + $channel2);
            CallSlot.setLeavePending($callSlot2, false);
            CallSlot.finishLeave($callSlot2);
        }
    }
}
