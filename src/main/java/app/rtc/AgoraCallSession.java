/*
 * Wraps one Agora RtcEngine call. joinRoom creates the engine on the main thread, enables audio
 * and, if asked, video, then joins a channel with options computed from the audioActive, muted,
 * videoEnabled and localVideoEnabled flags. The engine's event handler wraps each SDK event in a
 * small Function0 object and sends it through postToMain, so every reaction runs on the main
 * thread and is dropped once closed is set. The setters change a flag and, while an engine exists,
 * push fresh options with updateChannelMediaOptions. close tears everything down in a fixed order
 * and releases the media slot taken from feed, and a closed session cannot join again.
 */
package app.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.VideoCanvas;

import java.util.Map;

import kotlin.ExceptionsKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class AgoraCallSession implements RtcEngineApi {
    public final Context context;
    /**
     * Media slot shared with other calls. joinRoom must win tryAcquireMedia before doing anything
     * else, and close releases it only when channelJoined shows it was taken.
     */
    public final CallSlot feed;
    public final TextureView remoteView;
    public final TextureView localView;
    public final Function1<Boolean, Unit> onConnectionChanged;
    public final Function1<Boolean, Unit> onPeerChanged;
    public final Function0<Unit> onTokenNeeded;
    public final Function1<String, Unit> onFailure;
    public final Function2<String, Map<String, ? extends Object>, Unit> onDiagnostic;
    public final Function1<Boolean, Unit> onPeerCameraOff;
    /**
     * Bound to the main looper, so work posted from any SDK thread runs on the main thread.
     */
    public final Handler mainHandler;
    /**
     * Built around onPeerCameraOff. The remote-video callbacks feed it uids and states only when
     * videoEnabled is true.
     */
    public final LatchedState remoteVideoListener;
    /**
     * The two setters given to it read engine each time they run, not when they are built, and
     * throw IllegalStateException if engine is null at that moment.
     */
    public final AudioRouteController speakerRouter;
    /**
     * Null before joinRoom and again after close. joinRoom refuses to run while it is non-null, so
     * one session never creates two engines.
     */
    public RtcEngine engine;
    /**
     * Set before the engine is created, so a join that fails halfway still releases the feed slot
     * in close.
     */
    public boolean channelJoined;
    public boolean videoEnabled;
    /**
     * Starts false. Every publish and subscribe option in buildMediaOptions requires it, so a
     * freshly joined channel sends and receives nothing until setAudioEnabled(true).
     */
    public boolean audioActive;
    public boolean muted;
    /**
     * Starts false, so at join local capture is off and preview is skipped unless
     * setPublishing(true) ran first.
     */
    public boolean localVideoEnabled;
    /**
     * One-way flag. Once true, queued callbacks are dropped and close returns at once.
     */
    public boolean closed;

    public AgoraCallSession(
            Context context,
            CallSlot feed,
            TextureView remoteView,
            TextureView localView,
            Function1<? super Boolean, Unit> onConnectionChanged,
            Function1<? super Boolean, Unit> onPeerChanged,
            Function0<Unit> onTokenNeeded,
            Function1<? super String, Unit> onFailure,
            Function2<? super String, ? super Map<String, ? extends Object>, Unit> onDiagnostic,
            Function1<? super Boolean, Unit> onPeerCameraOff
    ) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(feed, "feed");
        Intrinsics.checkNotNullParameter(remoteView, "remote");
        Intrinsics.checkNotNullParameter(localView, "local");
        Intrinsics.checkNotNullParameter(onConnectionChanged, "onConnection");
        Intrinsics.checkNotNullParameter(onPeerChanged, "onPeer");
        Intrinsics.checkNotNullParameter(onTokenNeeded, "onTokenNeeded");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        Intrinsics.checkNotNullParameter(onDiagnostic, "diagnostic");
        Intrinsics.checkNotNullParameter(onPeerCameraOff, "onPeerCameraOff");
        this.context = context;
        this.feed = feed;
        this.remoteView = remoteView;
        this.localView = localView;
        this.onConnectionChanged = (Function1<Boolean, Unit>) onConnectionChanged;
        this.onPeerChanged = (Function1<Boolean, Unit>) onPeerChanged;
        this.onTokenNeeded = onTokenNeeded;
        this.onFailure = (Function1<String, Unit>) onFailure;
        this.onDiagnostic = (Function2<String, Map<String, ? extends Object>, Unit>) (Function2) onDiagnostic;
        this.onPeerCameraOff = (Function1<Boolean, Unit>) onPeerCameraOff;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // onPeerCameraOff is handed straight to the listener, so camera-off reports reach the
        // owner through it and not through this class.
        this.remoteVideoListener = new LatchedState(onPeerCameraOff);
        // Adapter that turns a Boolean into a setDefaultAudioRoutetoSpeakerphone call on the
        // current engine and returns the SDK result code as an Integer.
        final class DefaultRouteSetter extends Lambda implements Function1 {
            public DefaultRouteSetter() {
                super(1);
            }

            @Override
            public final Object invoke(Object obj) {
                return setDefaultRoute((Boolean) obj);
            }

            public final Integer setDefaultRoute(boolean enabled) {
                RtcEngine current = AgoraCallSession.this.engine;
                // The engine is null while the constructor runs, so it can only be looked up here,
                // when the router invokes the setter.
                if (current == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                return current.setDefaultAudioRoutetoSpeakerphone(enabled);
            }
        }
        // Same adapter shape as DefaultRouteSetter, but it drives setEnableSpeakerphone.
        final class SpeakerphoneSetter extends Lambda implements Function1 {
            public SpeakerphoneSetter() {
                super(1);
            }

            @Override
            public final Object invoke(Object obj) {
                return setSpeakerphone((Boolean) obj);
            }

            public final Integer setSpeakerphone(boolean enabled) {
                RtcEngine current = AgoraCallSession.this.engine;
                if (current == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                return current.setEnableSpeakerphone(enabled);
            }
        }
        this.speakerRouter = new AudioRouteController(
                new DefaultRouteSetter(),
                new SpeakerphoneSetter(),
                onDiagnostic
        );
    }

    /**
     * These static accessors let the separate callback classes reach the session's private state;
     * they add no logic of their own.
     */
    public static final void dispatchToMain(AgoraCallSession session, Function0 action) {
        session.postToMain(action);
    }

    public static final AudioRouteController getSpeakerRouter(AgoraCallSession session) {
        return session.speakerRouter;
    }

    public static final Function2 getDiagnostic(AgoraCallSession session) {
        return session.onDiagnostic;
    }

    public static final RtcEngine getEngine(AgoraCallSession session) {
        return session.engine;
    }

    public static final Function1 getConnectionCallback(AgoraCallSession session) {
        return session.onConnectionChanged;
    }

    public static final Function1 getFailureCallback(AgoraCallSession session) {
        return session.onFailure;
    }

    public static final Function1 getPeerCallback(AgoraCallSession session) {
        return session.onPeerChanged;
    }

    public static final Function0 getTokenCallback(AgoraCallSession session) {
        return session.onTokenNeeded;
    }

    public static final TextureView getRemoteView(AgoraCallSession session) {
        return session.remoteView;
    }

    public static final LatchedState getRemoteVideoListener(AgoraCallSession session) {
        return session.remoteVideoListener;
    }

    public static final boolean isVideoEnabled(AgoraCallSession session) {
        return session.videoEnabled;
    }

    // Engine callbacks arrive on SDK threads; they are handled on the main thread.
    public final void postToMain(Function0<Unit> action) {
        // The closed check happens inside runIfOpen when the message runs, not when it is posted.
        // A callback queued before close but run after it is therefore dropped.
        this.mainHandler.post(() -> runIfOpen(this, action));
    }

    // Drops callbacks that arrive after the session was closed.
    public static final void runIfOpen(
            AgoraCallSession session,
            Function0 action
    ) {
        Intrinsics.checkNotNullParameter(session, "this$0");
        Intrinsics.checkNotNullParameter(action, "$block");
        if (!session.closed) {
            action.invoke();
        }
    }

    /**
     * Treats any negative return as failure; zero and positive codes pass. For example, -2 throws
     * an IllegalStateException whose message contains -2, and 0 returns quietly.
     */
    public final void checkResult(int code) {
        if (code < 0) {
            throw new IllegalStateException("音视频操作失败（" + code + "）");
        }
    }

    /**
     * Rebuilt from the current flags on every call, never cached. Example: audioActive true, muted
     * false, videoEnabled true, localVideoEnabled false publishes the microphone but not the
     * camera, and subscribes to both audio and video. With audioActive false, every publish and
     * subscribe field is false whatever the other flags are.
     */
    public final ChannelMediaOptions buildMediaOptions() {
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.channelProfile = 1;
        options.clientRoleType = options.channelProfile;
        options.publishMicrophoneTrack = this.audioActive && !this.muted;
        options.publishCameraTrack = this.audioActive && this.videoEnabled && this.localVideoEnabled;
        options.autoSubscribeAudio = this.audioActive;
        options.autoSubscribeVideo = this.audioActive && this.videoEnabled;
        return options;
    }

    @Override
    public void joinRoom(String appId, String channel, String token, int userId, boolean videoEnabled) {
        Intrinsics.checkNotNullParameter(appId, "appId");
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(token, "token");
        // Join must run on the main looper, like close and like the posted callbacks that read
        // these flags.
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            throw new IllegalStateException("Check failed.");
        }
        // Rejects a second join on the same session (engine already set), any join after close,
        // uid 0 and a blank appId. All four cases throw the same generic message.
        if (this.engine != null || this.closed || userId == 0 || StringsKt.isBlank(appId)) {
            throw new IllegalStateException("Check failed.");
        }
        // A busy slot throws before any field changes, so nothing is left to undo and the slot
        // owned by the other call is not released.
        if (!this.feed.tryAcquireMedia()) {
            throw new IllegalStateException("另一个通话正在使用音视频");
        }
        // Must come before the try block, because the catch calls close, and close releases the
        // slot only when this flag is true.
        this.channelJoined = true;
        this.videoEnabled = videoEnabled;
        // Each override only wraps its arguments and posts them. No session state is touched on
        // the SDK callback thread.
        IRtcEngineEventHandler handler = new IRtcEngineEventHandler() {
            @Override
            public void onConnectionStateChanged(int state, int reason) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new ConnectionStateCallback(state, session, reason));
            }

            @Override
            public void onError(int code) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new ErrorCallback(session, code));
            }

            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new JoinSuccessCallback(session, channel, uid, elapsed));
            }

            @Override
            public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new RejoinSuccessCallback(session, channel, uid, elapsed));
            }

            @Override
            public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new RemoteVideoStateCallback(session, uid, state, reason, elapsed));
            }

            @Override
            public void onRequestToken() {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new TokenRequestCallback(session));
            }

            @Override
            public void onTokenPrivilegeWillExpire(String s) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new TokenExpiryCallback(session));
            }

            @Override
            public void onUserEnableLocalVideo(int uid, boolean enabled) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new UserLocalVideoCallback(session, uid, enabled));
            }

            @Override
            public void onUserEnableVideo(int uid, boolean enabled) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new UserVideoCallback(session, uid, enabled));
            }

            @Override
            public void onUserJoined(int uid, int elapsed) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new UserJoinedCallback(session, uid, elapsed));
            }

            @Override
            public void onUserMuteVideo(int uid, boolean muted) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new UserMuteCallback(session, uid, muted));
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                AgoraCallSession session = AgoraCallSession.this;
                AgoraCallSession.dispatchToMain(session, new UserOfflineCallback(session, uid, reason));
            }
        };
        try {
            RtcEngineConfig config = RtcConfigFactory.createConfig(this.context, appId, handler);
            this.engine = RtcEngine.create(config);
            RtcEngine rtcEngine = this.engine;
            if (rtcEngine == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // Each SDK step goes through checkResult, so the first negative code throws and jumps
            // to the catch block, which destroys the half-built engine.
            checkResult(rtcEngine.enableAudio());
            // Safe to call only now, because the route setters need engine to be non-null.
            this.speakerRouter.restoreDefaultRoute();
            if (videoEnabled) {
                checkResult(rtcEngine.enableVideo());
                // The canvas is bound even when local video is off. Capture and preview follow
                // localVideoEnabled, which setPublishing may change later.
                checkResult(rtcEngine.enableLocalVideo(this.localVideoEnabled));
                checkResult(rtcEngine.setupLocalVideo(new VideoCanvas(this.localView, 1, userId)));
                if (this.localVideoEnabled) {
                    checkResult(rtcEngine.startPreview());
                }
            }
            // The options are built after videoEnabled was set from this call's argument, so
            // camera publishing and video subscription follow this join.
            int joinCode = rtcEngine.joinChannel(token, channel, userId, buildMediaOptions());
            // The return code is logged before checkResult, so a failing join still leaves its
            // code in the diagnostics.
            this.onDiagnostic.invoke("joinChannel_return", MapsKt.mapOf(
                    TuplesKt.to("code", joinCode)
            ));
            checkResult(joinCode);
        } catch (Exception error) {
            this.onDiagnostic.invoke("join_failed", MapsKt.mapOf(
                    TuplesKt.to("message", error.getMessage()),
                    TuplesKt.to("exception", error.getClass().getName()),
                    TuplesKt.to("stack_trace", ExceptionsKt.stackTraceToString(error))
            ));
            close();
            throw error instanceof RuntimeException ? (RuntimeException) error : new IllegalStateException(error);
        }
    }

    @Override
    public void leaveRoom() {
        RtcEngine current = this.engine;
        if (current != null) {
            checkResult(current.switchCamera());
        }
    }

    @Override
    public void mute(boolean muted) {
        // The flag is kept even when no engine exists, so it takes effect through
        // buildMediaOptions at the next join.
        this.muted = muted;
        RtcEngine current = this.engine;
        if (current != null) {
            checkResult(current.updateChannelMediaOptions(buildMediaOptions()));
        }
    }

    @Override
    public void setPublishing(boolean publishing) {
        // Without an engine only the flag changes. joinRoom later reads it to choose capture and
        // preview. With an engine the order is capture, then preview, then channel options.
        this.localVideoEnabled = publishing;
        RtcEngine current = this.engine;
        if (current != null) {
            checkResult(current.enableLocalVideo(publishing));
            checkResult(publishing ? current.startPreview() : current.stopPreview());
            checkResult(current.updateChannelMediaOptions(buildMediaOptions()));
        }
    }

    @Override
    public void setAudioEnabled(boolean active) {
        // Repeating the current value is a no-op: no SDK call and no diagnostic.
        if (this.audioActive != active) {
            this.audioActive = active;
            RtcEngine current = this.engine;
            if (current != null) {
                int code = current.updateChannelMediaOptions(buildMediaOptions());
                // The logged publish flags use the same formulas as buildMediaOptions. The log is
                // written before checkResult, so a failing code is still recorded.
                this.onDiagnostic.invoke("media_options", MapsKt.mapOf(
                        TuplesKt.to("active", this.audioActive),
                        TuplesKt.to("publish_audio", this.audioActive && !this.muted),
                        TuplesKt.to("publish_video", this.audioActive && this.videoEnabled && this.localVideoEnabled),
                        TuplesKt.to("code", code)
                ));
                checkResult(code);
            }
        }
    }

    @Override
    public void setVideoEnabled(boolean videoEnabled) {
        this.speakerRouter.setSpeakerphone(videoEnabled);
    }

    @Override
    public void setRoomId(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        RtcEngine current = this.engine;
        if (current != null) {
            int code = current.renewToken(token);
            this.onDiagnostic.invoke("renewToken_return", MapsKt.mapOf(
                    TuplesKt.to("code", code)
            ));
            checkResult(code);
        }
    }

    @Override
    public void close() {
        // Must run on the main thread, like joinRoom. Calling it a second time does nothing.
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            throw new IllegalStateException("Check failed.");
        }
        if (this.closed) {
            return;
        }
        // Set first, so callbacks already queued on the main handler are dropped from this point
        // on.
        this.closed = true;
        // Runs while engine still holds the engine, which the route setters read.
        this.speakerRouter.reset();
        RtcEngine current = this.engine;
        // Cleared before teardown, so setters called later see no engine and only store their
        // flags.
        this.engine = null;
        if (current != null) {
            int leaveCode;
            // Leaving is best effort; the engine is destroyed either way.
            try {
                // Local audio and video are muted and preview stopped before leaving. Only
                // leaveChannel's code is logged; the other return codes are ignored.
                current.muteLocalAudioStream(true);
                current.muteLocalVideoStream(true);
                current.stopPreview();
                leaveCode = current.leaveChannel();
                this.onDiagnostic.invoke("leaveChannel_return", MapsKt.mapOf(
                        TuplesKt.to("code", leaveCode)
                ));
            } catch (Throwable ignored) {
            }
            // Runs after the try block whatever happened inside it, so the engine is always
            // destroyed.
            RtcEngine.destroy();
            this.onDiagnostic.invoke("rtc_destroyed", MapsKt.emptyMap());
        }
        // Releases the slot only if joinRoom got past tryAcquireMedia. A session that never
        // joined, or lost the race for the slot, releases nothing.
        if (this.channelJoined) {
            this.channelJoined = false;
            this.feed.releaseMedia();
        }
    }
}
