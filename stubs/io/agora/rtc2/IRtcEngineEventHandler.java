// Stand-in for the Agora RTC SDK (a media cloud, camera and microphone that can't run here): a plain
// engine that lets the project's code run. Only the members the code calls; joining a channel
// succeeds at once and no media flows.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public void onConnectionStateChanged(int state, int reason) {}

    public void onError(int err) {}

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onLeaveChannel(RtcStats stats) {}

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}

    public void onRequestToken() {}

    public void onTokenPrivilegeWillExpire(String token) {}

    public void onUserEnableLocalVideo(int uid, boolean enabled) {}

    public void onUserEnableVideo(int uid, boolean enabled) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserMuteVideo(int uid, boolean muted) {}

    public void onUserOffline(int uid, int reason) {}

    public static class RtcStats {
    }
}
