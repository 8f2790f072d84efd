/*
 * Manages one shared RTC engine for a live room: it joins a channel, picks the remote uid whose
 * video fills the feed view, mutes remote audio under the room's gates, and gives up the engine
 * when a call takes the media. Public entry points bump an atomic generation and post their work
 * to the main looper; the static joinChannel drops any queued request whose generation is stale.
 * The engine's event handler runs on SDK threads and posts its state changes to the main handler.
 * There, the static helpers used by the action classes read and write the shared fields.
 */
package app.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The live room's RTC manager: joins the room's channel as audience (one join at a time, newer
 * joins win by generation), binds the host's video to the feed view, applies the room's audio and
 * video gates, and shares the media slot with the one-to-one call.
 */
public final class CallSlot {
    private static volatile boolean shutdown;

    public final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by every join and leave. Queued joins and delayed feed retries compare the value they
     * captured against it and give up once it has moved.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private final FeedSurfaceManager feedManager = new FeedSurfaceManager();
    private Function1<String, Unit> errorCallback;
    private Function1<String, Unit> tokenCallback;
    private RtcEngine engine;
    private String engineAppId;
    private boolean engineActive;
    private boolean mediaHeldByCall;
    /**
     * Incremented on each join attempt and each reset. The join-success event passes the current
     * value, or -1 when the channel name no longer matches.
     */
    private int joinId;
    private String roomName;
    private String channel;
    private int localUid;
    private int primaryUid;
    private int joinedUid;
    private int hostUid;
    private boolean joined;
    private boolean joining;
    /**
     * Set when a join is sent, and cleared on a synchronous join failure or on leave. Together
     * with joined and joining, it decides whether leaveChannel must tell the engine to leave.
     */
    private boolean inChannel;
    /**
     * When set, the engine's leave event runs finishLeave, which starts the waiting pendingJoin.
     */
    private boolean leavePending;
    private boolean videoEnabled;
    private boolean audioEnabled;
    private boolean feedPending;
    private boolean primaryFrame;
    /**
     * Makes bindFeedSurface set up the canvas again even though a surface is attached, as after a
     * remote video failure.
     */
    private boolean needsRebind;
    private boolean surfaceAttached;
    private boolean remoteMuted;
    private boolean videoMasked;
    private boolean videoGated;
    /**
     * Rooms whose audio is gated: applyAudio mutes remote audio while the current room equals
     * either one.
     */
    private String appAccessRoom;
    private String ticketRoom;
    private TextureView feedView;
    /**
     * A view held aside until syncFeed promotes it to feedView.
     */
    private TextureView feedCandidate;
    private JoinRequest pendingJoin;

    public CallSlot(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A join waiting for the previous channel to be left. */
    public static final class JoinRequest {
        public final int generation;
        public final String roomId;
        public final String channel;
        public final String token;
        public final String appId;
        public final int role;
        public final int localUid;

        public JoinRequest(int generation, String roomId, String channel, String token, String appId, int role, int localUid) {
            this.generation = generation;
            this.roomId = roomId;
            this.channel = channel;
            this.token = token;
            this.appId = appId;
            this.role = role;
            this.localUid = localUid;
        }

        public int getGeneration() {
            return generation;
        }
    }

    // ---- what the runtime and the page's bridge call (main thread) ----

    /** Joins the room's channel as audience; hostUid (0: any) is the uid whose video is shown. */
    public void joinChannel(String roomId, String channel, String token, String appId, int uid, int hostUid) {
        // Each call supersedes earlier joins, even ones already queued. hostUid is stored at once,
        // while the join itself runs later on the main looper with the role value 2.
        int gen = generation.incrementAndGet();
        this.hostUid = hostUid;
        post(new StartAudienceTask(gen, this, appId, channel, token, roomId, uid, 2));
    }

    public void leaveChannel() {
        // Bumping the generation first voids any queued join and pending feed retry; a join that
        // was waiting for an earlier leave is dropped too.
        generation.incrementAndGet();
        pendingJoin = null;
        leavePending = false;
        // The engine is told to leave only if a join was made or is in progress, so a repeated
        // leave does nothing at the engine.
        if (engine != null && (joined || joining || inChannel)) engine.leaveChannel();
        resetCallState(this);
        inChannel = false;
        roomName = null;
        // With channel null, a join-success event that arrives late carries id -1.
        channel = null;
        logRtc(this, "RTC_LEAVE");
    }

    /** The preview is the audience join: stopping it leaves the channel. */
    public void stopPreview() {
        if (engine != null) engine.stopPreview();
        leaveChannel();
    }

    public boolean isPlaying() {
        // Playing means the engine exists and a join succeeded; it says nothing about frames
        // arriving.
        return engineActive && joined;
    }

    public boolean isConnected() {
        return joined;
    }

    public String currentRoomId() {
        return roomName;
    }

    public String currentChannel() {
        return channel;
    }

    public void muteRemote(boolean mute) {
        remoteMuted = mute;
        // applyAudio combines the user's mute with the gates, so unmuting doesn't lift a gate.
        applyAudio();
    }

    /** Blurs the feed while the room's video is masked (a room of another id is ignored). */
    public void setVideoMasked(boolean masked, String roomId) {
        if (!isForCurrentRoom(roomId)) return;
        videoMasked = masked;
        // Without a view the flag is still kept, and finishFeedBind applies it once a view is
        // bound.
        if (feedView != null) TextureBlurManager.INSTANCE.setBlurred(feedView, masked);
    }

    public void setTicketAudioMuted(boolean muted, String roomId) {
        // Posted, so the gate changes on the main looper after any work queued earlier.
        post(new TicketAudioMuteAction(roomId, this, muted));
    }

    /** The room's audio gate: blocked access mutes the room. */
    public void setAccessBlocked(boolean blocked, String roomId) {
        post(new AppAccessAudioMuteAction(roomId, this, blocked));
    }

    /** The room's video gate: blocked access dims the feed. */
    public void applyAccessBlock(boolean blocked, String roomId) {
        if (!isForCurrentRoom(roomId)) return;
        videoGated = blocked;
        if (feedView != null) TextureBlurManager.INSTANCE.setDimmed(feedView, blocked);
    }

    /** The view the host's video shows in. */
    public void showFeedIn(TextureView view) {
        post(new ReattachFeedSurfaceAction(view, this));
    }

    public Function1<String, Unit> getErrorCallback() {
        return errorCallback;
    }

    public void setErrorCallback(Function1<String, Unit> callback) {
        errorCallback = callback;
    }

    /** Told the room whose token is about to expire (join again with a new one). */
    public void setTokenCallback(Function1<String, Unit> callback) {
        tokenCallback = callback;
    }

    /** Takes the microphone and camera for a call: the live room leaves and its engine goes. */
    public synchronized boolean tryAcquireMedia() {
        // Only one holder at a time: a second caller gets false until releaseMedia. The engine is
        // released on the main looper, immediately if already there.
        if (mediaHeldByCall) return false;
        mediaHeldByCall = true;
        if (Looper.myLooper() == Looper.getMainLooper()) releaseEngine(); else mainHandler.post(this::releaseEngine);
        return true;
    }

    public synchronized void releaseMedia() {
        // Only clears the flag. The engine comes back with the next initEngine, which throws while
        // this flag is set.
        mediaHeldByCall = false;
    }

    public void resetRemoteFeed() {
        primaryFrame = false;
        surfaceAttached = false;
        // The feed waits for a rebind only while a valid primary uid is still known.
        feedPending = UidUtils.isValidUid(primaryUid);
    }

    private void releaseEngine() {
        // Leaving first voids queued joins before the engine is destroyed.
        leaveChannel();
        if (engine != null) {
            RtcEngine.destroy();
            engine = null;
            engineAppId = null;
        }
        engineActive = false;
    }

    private boolean isForCurrentRoom(String roomId) {
        // A null or blank id, or having no current room, counts as a match; otherwise the ids must
        // be equal.
        return roomId == null || roomId.trim().isEmpty() || roomName == null || roomId.equals(roomName);
    }

    private void applyAudio() {
        // Example: current room R and ticketRoom R means remote audio is muted even with
        // remoteMuted false. Moving to another room lifts that mute.
        boolean gated = roomName != null && (roomName.equals(ticketRoom) || roomName.equals(appAccessRoom));
        if (engine != null) engine.muteAllRemoteAudioStreams(remoteMuted || gated);
    }

    private void post(Function0<Unit> action) {
        // Queues the action on the main looper; it never runs inline, even when called from the
        // main thread.
        mainHandler.post(action::invoke);
    }

    private final IRtcEngineEventHandler handler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String joinedChannel, int uid, int elapsed) {
            // Read on the SDK thread: a success for a channel other than the current one gets id
            // -1.
            int id = joinedChannel != null && joinedChannel.equals(channel) ? joinId : -1;
            post(new JoinSuccessAction(CallSlot.this, new ChannelInfo(id), uid, joinedChannel, elapsed));
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            mainHandler.post(() -> {
                // Engine leaves that nothing waits on are ignored; only a leave armed through
                // setLeavePending starts the queued join.
                if (!leavePending) return;
                leavePending = false;
                finishLeave(CallSlot.this);
            });
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            mainHandler.post(() -> {
                // Only the first suitable user becomes the primary. hostUid 0 accepts anyone,
                // otherwise only the host's uid qualifies, and later users are ignored while a
                // valid primary is set.
                if (!UidUtils.isValidUid(primaryUid) && (hostUid == 0 || hostUid == uid)) {
                    new RetryJoinAction(CallSlot.this, uid).invoke();
                }
            });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            post(new UserOfflineLogAction(CallSlot.this));
            mainHandler.post(() -> {
                // Only the primary user's departure resets the feed; other departures are only
                // logged.
                if (uid == primaryUid) new RemoteUserOfflineAction(CallSlot.this, 0).invoke();
            });
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            // Each reported state goes to its own action. The second branch only records that the
            // primary's frames arrived, which stops pending feed retries.
            if (state == 1) post(new RemoteVideoStartingAction(CallSlot.this, uid, reason));
            else if (state == 2) mainHandler.post(() -> {
                if (uid == primaryUid) primaryFrame = true;
            });
            else if (state == 3) post(new VideoStoppedAction(CallSlot.this));
            else if (state == 4) {
                post(new VideoFailedAction(CallSlot.this));
                post(new DecodingAction(CallSlot.this, uid));
            }
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            // An upcoming expiry is handled like a token request: the current room's name goes to
            // tokenCallback, and without a room or callback the request is dropped.
            onRequestToken();
        }

        @Override
        public void onRequestToken() {
            mainHandler.post(() -> {
                if (tokenCallback != null && roomName != null) tokenCallback.invoke(roomName);
            });
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            // Only this state value and these error codes reach errorCallback, with the messages
            // given; all others pass without a report.
            if (state == 5) fail("rtc connection failed reason=" + reason);
        }

        @Override
        public void onError(int err) {
            if (err == 101 || err == 102) fail("agora appId invalid");
            else if (err == 109 || err == 110) fail("rtc token invalid");
        }

        private void fail(String message) {
            mainHandler.post(() -> {
                if (errorCallback != null) errorCallback.invoke(message);
            });
        }
    };

    // ---- state and steps the join, feed and gate actions share ----

    public static boolean isShutdown() {
        return shutdown;
    }

    /**
     * These static accessors let the action classes reach the private fields; each one reads or
     * writes a single field without locking.
     */
    public static AtomicInteger generationCounter(CallSlot slot) {
        return slot.generation;
    }

    public static int currentGeneration(CallSlot slot) {
        return slot.generation.get();
    }

    public static int currentJoinId(CallSlot slot) {
        return slot.joinId;
    }

    public static String getRoomName(CallSlot slot) {
        return slot.roomName;
    }

    public static String getChannel(CallSlot slot) {
        return slot.channel;
    }

    public static String getAppAccessRoom(CallSlot slot) {
        return slot.appAccessRoom;
    }

    public static String getTicketRoom(CallSlot slot) {
        return slot.ticketRoom;
    }

    public static int getPrimaryUid(CallSlot slot) {
        return slot.primaryUid;
    }

    public static TextureView getFeedView(CallSlot slot) {
        return slot.feedView;
    }

    public static RtcEngine getEngine(CallSlot slot) {
        return slot.engine;
    }

    /** The extra engine of multi-channel feed previews; this manager previews on the main channel. */
    public static RtcEngineEx getEngineEx(CallSlot slot) {
        // Both return null here, so callers get no extra or previous engine.
        return null;
    }

    public static RtcEngineEx getPreviousEngine(CallSlot slot) {
        return null;
    }

    public static FeedSurfaceManager getFeedManager(CallSlot slot) {
        return slot.feedManager;
    }

    public static Handler getMainHandler(CallSlot slot) {
        return slot.mainHandler;
    }

    public static JoinRequest getPendingJoin(CallSlot slot) {
        return slot.pendingJoin;
    }

    public static boolean isJoined(CallSlot slot) {
        return slot.joined;
    }

    public static boolean isJoining(CallSlot slot) {
        return slot.joining;
    }

    public static boolean wasInChannel(CallSlot slot) {
        return slot.inChannel;
    }

    public static boolean isFeedPending(CallSlot slot) {
        return slot.feedPending;
    }

    public static boolean hasPrimaryFrame(CallSlot slot) {
        return slot.primaryFrame;
    }

    public static void setRoomName(CallSlot slot, String value) {
        slot.roomName = value;
    }

    public static void setChannelName(CallSlot slot, String value) {
        slot.channel = value;
    }

    public static void setLocalUid(CallSlot slot, int value) {
        slot.localUid = value;
    }

    public static void setPrimaryUid(CallSlot slot, int value) {
        slot.primaryUid = value;
    }

    public static void setJoined(CallSlot slot, boolean value) {
        slot.joined = value;
        // A successful join ends the joining phase; setting joined to false leaves joining
        // unchanged.
        if (value) slot.joining = false;
    }

    public static void setJoinedUid(CallSlot slot, int value) {
        slot.joinedUid = value;
    }

    public static void setVideoEnabled(CallSlot slot, boolean value) {
        slot.videoEnabled = value;
    }

    public static void setAudioEnabled(CallSlot slot, boolean value) {
        slot.audioEnabled = value;
    }

    public static void setAppAccessRoom(CallSlot slot, String value) {
        slot.appAccessRoom = value;
    }

    public static void setTicketRoom(CallSlot slot, String value) {
        slot.ticketRoom = value;
    }

    public static void setFeedView(CallSlot slot, TextureView value) {
        slot.feedView = value;
    }

    public static void setFeedCandidate(CallSlot slot, TextureView value) {
        slot.feedCandidate = value;
    }

    public static void setPendingJoin(CallSlot slot, JoinRequest value) {
        slot.pendingJoin = value;
    }

    public static void setLeavePending(CallSlot slot, boolean value) {
        slot.leavePending = value;
    }

    public static void setInChannel(CallSlot slot, boolean value) {
        slot.inChannel = value;
    }

    public static void setNeedsRebind(CallSlot slot, boolean value) {
        slot.needsRebind = value;
    }

    public static void setSurfaceAttached(CallSlot slot, boolean value) {
        slot.surfaceAttached = value;
    }

    public static void setEngineActive(CallSlot slot, boolean value) {
        slot.engineActive = value;
    }

    /** Drops the reference to a join that was waiting. */
    public static void clearPendingRef(CallSlot slot, JoinRequest request) {
        slot.pendingJoin = request;
    }

    public static void initEngine(CallSlot slot, String appId) throws Exception {
        // While a call holds the media, engine creation throws and callers must catch it.
        if (slot.mediaHeldByCall) throw new IllegalStateException("media busy: a call holds the microphone");
        // The same app id reuses the engine. A different one destroys it and creates a new one
        // wired to this slot's event handler.
        if (slot.engine != null && appId.equals(slot.engineAppId)) return;
        if (slot.engine != null) RtcEngine.destroy();
        slot.engine = RtcEngine.create(RtcConfigFactory.createConfig(slot.context, appId, slot.handler));
        slot.engineAppId = appId;
        slot.engine.enableAudio();
        slot.engine.enableVideo();
        slot.engineActive = true;
    }

    public static void joinChannel(CallSlot slot, JoinRequest request) {
        // A request whose generation has moved on, or that finds no engine, is dropped without
        // error; this is how superseded joins end.
        if (request.generation != slot.generation.get() || slot.engine == null) return;
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.clientRoleType = request.role;
        options.channelProfile = 1;
        options.autoSubscribeAudio = true;
        options.autoSubscribeVideo = true;
        options.publishMicrophoneTrack = false;
        options.publishCameraTrack = false;
        // joining and inChannel are set before the call, so a leave during the join still tells
        // the engine. A negative return code undoes them and is reported.
        slot.joinId++;
        slot.joining = true;
        slot.inChannel = true;
        int code = slot.engine.joinChannel(request.token, request.channel, request.localUid, options);
        logState(slot, "joinChannel", "code=" + code + " room=" + request.roomId + " ch=" + request.channel);
        if (code < 0) {
            slot.joining = false;
            slot.inChannel = false;
            if (slot.errorCallback != null) slot.errorCallback.invoke("rtc join failed code=" + code);
        }
        // Audio gates are applied after every attempt, failed ones included.
        slot.applyAudio();
    }

    /** The previous channel is left: the join that waited for it goes ahead. */
    public static void finishLeave(CallSlot slot) {
        JoinRequest request = slot.pendingJoin;
        // Cleared before it runs, so a second leave event can't start the same request twice; its
        // generation check still applies.
        slot.pendingJoin = null;
        if (request != null) joinChannel(slot, request);
    }

    public static void resetCallState(CallSlot slot) {
        slot.joined = false;
        slot.joining = false;
        slot.joinedUid = 0;
        slot.primaryUid = 0;
        slot.primaryFrame = false;
        slot.feedPending = false;
        slot.surfaceAttached = false;
        slot.needsRebind = false;
        // Bumping joinId marks any join still in flight as an earlier attempt.
        slot.joinId++;
    }

    /** Shows uid's video in the feed view (or waits for a view). */
    public static void bindFeedUid(CallSlot slot, int uid) {
        // Invalid uids are ignored. Without a view, or before the join succeeds, the uid is kept
        // and feedPending is set so a later bind can finish.
        if (!UidUtils.isValidUid(uid)) return;
        slot.primaryUid = uid;
        if (slot.feedView == null || !slot.joined) {
            slot.feedPending = true;
            return;
        }
        bindFeedSurface(slot, uid, false);
        finishFeedBind(slot, uid);
    }

    public static void bindFeedSurface(CallSlot slot, int uid, boolean force) {
        if (slot.engine == null || slot.feedView == null) return;
        // Binds only once unless forced or a rebind was requested, so repeated calls don't
        // recreate the canvas.
        if (slot.surfaceAttached && !force && !slot.needsRebind) return;
        slot.engine.setupRemoteVideo(new VideoCanvas(slot.feedView, 1, uid));
        slot.surfaceAttached = true;
        slot.needsRebind = false;
    }

    public static void finishFeedBind(CallSlot slot, int uid) {
        // feedPending stays true if bindFeedSurface returned early for lack of an engine or view.
        // Mask and dim are applied again because the view may be new.
        slot.feedPending = !slot.surfaceAttached;
        logState(slot, "feedBound", "uid=" + uid + " attached=" + slot.surfaceAttached);
        if (slot.videoMasked) TextureBlurManager.INSTANCE.setBlurred(slot.feedView, true);
        if (slot.videoGated) TextureBlurManager.INSTANCE.setDimmed(slot.feedView, true);
    }

    public static void reattachFeed(CallSlot slot, int uid, TextureView view) {
        slot.feedView = view;
        // Forced, since any attached surface belonged to the old view.
        bindFeedSurface(slot, uid, true);
        finishFeedBind(slot, uid);
    }

    public static void reattachFeedEx(CallSlot slot, int uid, TextureView view, String reason) {
        logRtc(slot, "RTC_REATTACH_EX reason=" + reason);
        reattachFeed(slot, uid, view);
    }

    /** A view offered while the feed was moving becomes the feed view. */
    public static void syncFeed(CallSlot slot) {
        if (slot.feedCandidate != null) {
            slot.feedView = slot.feedCandidate;
            slot.feedCandidate = null;
        }
    }

    public static void refreshFeedBinding(CallSlot slot) {
        if (slot.joined && UidUtils.isValidUid(slot.primaryUid)) bindFeedUid(slot, slot.primaryUid);
    }

    /** Binds the primary uid again later when no frame came yet. */
    public static void scheduleFeedRetry(CallSlot slot) {
        // uid and generation are captured now. After 500 ms the retry runs only if no join or
        // leave happened meanwhile, no frame arrived and the uid is valid.
        int uid = slot.primaryUid;
        int gen = slot.generation.get();
        slot.mainHandler.postDelayed(() -> {
            if (gen == slot.generation.get() && !slot.primaryFrame && UidUtils.isValidUid(uid)) {
                new RetryJoinAction(slot, uid).invoke();
            }
        }, 500L);
    }

    /** The remote video of uid failed at a stage: the surface is bound again. */
    public static void handleRemoteFailure(CallSlot slot, int uid, String stage) {
        logVideoEvent(slot, "remoteFailure stage=" + stage + " uid=" + uid);
        // Failures of other users are only logged. For the primary, the frame flag is cleared and
        // a rebind is requested, so the retry sets up a fresh canvas.
        if (uid != slot.primaryUid) return;
        slot.primaryFrame = false;
        slot.needsRebind = true;
        scheduleFeedRetry(slot);
    }

    public static void updateRemoteVideo(CallSlot slot, int uid) {
        if (UidUtils.isValidUid(uid)) {
            bindFeedUid(slot, uid);
        } else if (slot.engine != null) {
            // An invalid uid sets up a canvas with no view and uid 0, and the surface then counts
            // as detached.
            slot.engine.setupRemoteVideo(new VideoCanvas(null, 1, 0));
            slot.surfaceAttached = false;
        }
    }

    /** A gate changed: the room's audio follows it. */
    public static void trackEvent(CallSlot slot, String event) {
        // Callers set the gate fields beforehand; this step only applies audio again and logs.
        slot.applyAudio();
        Logger.INSTANCE.info("rtc event " + event + " room=" + slot.roomName);
    }

    public static void logState(CallSlot slot, String step, String detail) {
        Logger.INSTANCE.info("state " + step + " " + detail);
    }

    public static void logRtc(CallSlot slot, String line) {
        Logger.INSTANCE.info(line);
    }

    public static void logVideoEvent(CallSlot slot, String event) {
        Logger.INSTANCE.info("video " + event + " room=" + slot.roomName + " uid=" + slot.primaryUid);
    }
}
