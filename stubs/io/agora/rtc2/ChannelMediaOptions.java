// Stand-in for the Agora RTC SDK (a media cloud, camera and microphone that can't run here): a plain
// engine that lets the project's code run. Only the members the code calls; joining a channel
// succeeds at once and no media flows.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer channelProfile;
    public Integer clientRoleType;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCameraTrack;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
}
