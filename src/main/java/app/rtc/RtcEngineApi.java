/*
 * Declares the engine calls for joining and leaving rooms, muting, publishing, audio and video
 * toggles, and closing.
 */
package app.rtc;

/**
 * RTC 引擎的窄接口。
 */
public interface RtcEngineApi {
	void joinRoom(String roomId, String userId, String token, int canvasRole, boolean isHadJoin);

	void mute(boolean muted);

	void close();

	void leaveRoom();

	void setPublishing(boolean publishing);

	void setAudioEnabled(boolean enabled);

	void setVideoEnabled(boolean enabled);

	void setRoomId(String roomId);
}
