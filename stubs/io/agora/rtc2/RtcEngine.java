// Stand-in for the Agora RTC SDK (a media cloud, camera and microphone that can't run here): a plain
// engine that lets the project's code run. Only the members the code calls; joining a channel
// succeeds at once, the channel's broadcasters join with their video decoding, and no media flows.
package io.agora.rtc2;

import android.os.Handler;
import android.os.Looper;

import io.agora.rtc2.video.VideoCanvas;

public abstract class RtcEngine {
    private static Engine current;
    private static final java.util.Map<String, java.util.Set<Integer>> broadcasters = new java.util.concurrent.ConcurrentHashMap<>();

    /** The media cloud's side: a user broadcasting in a channel (a live host, a called anchor). */
    public static void publish(String channel, int uid) {
        broadcasters.computeIfAbsent(channel, key -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(uid);
    }

    /** The one engine of the process; its handler hears the channel events on the main thread. */
    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null || config.mAppId == null || config.mAppId.trim().isEmpty()) {
            throw new IllegalArgumentException("invalid RtcEngineConfig");
        }
        if (current == null) current = new Engine(config.mEventHandler);
        return current;
    }

    public static synchronized void destroy() {
        if (current != null) current.destroyed = true;
        current = null;
    }

    /** The media cloud's side: the joined channel's token is about to expire. */
    public static synchronized void expireToken() {
        Engine engine = current;
        if (engine != null && engine.channel != null) engine.main.post(() -> engine.handler.onTokenPrivilegeWillExpire("expiring"));
    }

    /** The engine create() returned, while it lives (what the stand-in's user can look at). */
    public static synchronized RtcEngine current() {
        return current;
    }

    public String channel;
    public String token;
    public int uid;
    public boolean previewing;
    public boolean localAudioMuted;
    public boolean localVideoMuted;
    public boolean speakerphone;
    public boolean remoteAudioMuted;
    public boolean destroyed;
    public ChannelMediaOptions options;
    public VideoCanvas localCanvas;
    public VideoCanvas remoteCanvas;
    protected IRtcEngineEventHandler handler;
    final Handler main = new Handler(Looper.getMainLooper());

    public int enableAudio() { return 0; }

    public int enableVideo() { return 0; }

    public int enableLocalVideo(boolean enabled) { return 0; }

    public int setupLocalVideo(VideoCanvas canvas) { localCanvas = canvas; return 0; }

    public int setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvas = canvas;
        if (canvas.view != null) canvas.view.setTag(canvas);
        return 0;
    }

    public int startPreview() { previewing = true; return 0; }

    public int stopPreview() { previewing = false; return 0; }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (token == null || token.isEmpty() || channelId == null || channelId.isEmpty()) return -2;
        this.channel = channelId;
        this.token = token;
        this.uid = uid;
        this.options = options;
        int joined = uid == 0 ? 100000 + (channelId.hashCode() & 0xffff) : uid;
        main.post(() -> {
            if (destroyed || !channelId.equals(channel)) return;
            handler.onConnectionStateChanged(3, 1);
            handler.onJoinChannelSuccess(channelId, joined, 0);
            for (int remote : broadcasters.getOrDefault(channelId, java.util.Collections.emptySet())) {
                handler.onUserJoined(remote, 0);
                handler.onRemoteVideoStateChanged(remote, 2, 0, 0);
            }
        });
        return 0;
    }

    public int updateChannelMediaOptions(ChannelMediaOptions options) { this.options = options; return 0; }

    public int renewToken(String token) {
        if (token == null || token.isEmpty()) return -2;
        this.token = token;
        return 0;
    }

    public int switchCamera() { return 0; }

    public int muteLocalAudioStream(boolean muted) { localAudioMuted = muted; return 0; }

    public int muteLocalVideoStream(boolean muted) { localVideoMuted = muted; return 0; }

    public int muteAllRemoteAudioStreams(boolean muted) { remoteAudioMuted = muted; return 0; }

    public int leaveChannel() {
        boolean wasIn = channel != null;
        channel = null;
        main.post(() -> {
            if (destroyed) return;
            handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            if (wasIn) handler.onConnectionStateChanged(1, 5);
        });
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean speaker) { speakerphone = speaker; return 0; }

    public int setEnableSpeakerphone(boolean speaker) { speakerphone = speaker; return 0; }

    private static final class Engine extends RtcEngineEx {
        Engine(IRtcEngineEventHandler handler) {
            this.handler = handler;
        }
    }
}
