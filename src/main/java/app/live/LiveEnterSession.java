package app.live;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable result of entering a room. chat is the only nullable reference; liveAccessResolved is
 * carried next to liveAccess without being derived from it.
 */
public final class LiveEnterSession {
    public final LiveChat chat;
    public final int hostUid;
    public final String imAppKey;
    public final String imChannel;
    public final long imExpireAt;
    public final String imToken;
    public final String imUserId;
    public final LiveAccessState liveAccess;
    public final boolean liveAccessResolved;
    public final int onlineCount;
    public final long playbackSessionId;
    public final String roomId;
    public final String rtcChannel;
    public final String rtcToken;
    public final int rtcUid;
    public final long sessionId;
    public final long tokenExpireAt;

    /**
     * The string fields and liveAccess must be non-null. A null chat is accepted.
     */
    public LiveEnterSession(String roomId, long sessionId, String rtcChannel, String rtcToken, int rtcUid, int hostUid, String imChannel, String imAppKey, String imUserId, String imToken, long imExpireAt, LiveChat liveChat, long tokenExpireAt, int onlineCount, long playbackSessionId, LiveAccessState liveAccess, boolean liveAccessResolved) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(rtcChannel, "rtcChannel");
        Intrinsics.checkNotNullParameter(rtcToken, "rtcToken");
        Intrinsics.checkNotNullParameter(imChannel, "imChannel");
        Intrinsics.checkNotNullParameter(imAppKey, "imAppKey");
        Intrinsics.checkNotNullParameter(imUserId, "imUserId");
        Intrinsics.checkNotNullParameter(imToken, "imToken");
        Intrinsics.checkNotNullParameter(liveAccess, "liveAccess");
        this.roomId = roomId;
        this.sessionId = sessionId;
        this.rtcChannel = rtcChannel;
        this.rtcToken = rtcToken;
        this.rtcUid = rtcUid;
        this.hostUid = hostUid;
        this.imChannel = imChannel;
        this.imAppKey = imAppKey;
        this.imUserId = imUserId;
        this.imToken = imToken;
        this.imExpireAt = imExpireAt;
        this.chat = liveChat;
        this.tokenExpireAt = tokenExpireAt;
        this.onlineCount = onlineCount;
        this.playbackSessionId = playbackSessionId;
        this.liveAccess = liveAccess;
        this.liveAccessResolved = liveAccessResolved;
    }

    public final LiveChat getChat() {
        return this.chat;
    }

    public final int getHostUid() {
        return this.hostUid;
    }

    public final String getImAppKey() {
        return this.imAppKey;
    }

    public final String getImChannel() {
        return this.imChannel;
    }

    public final long getImExpireAt() {
        return this.imExpireAt;
    }

    public final String getImToken() {
        return this.imToken;
    }

    public final String getImUserId() {
        return this.imUserId;
    }

    public final LiveAccessState getLiveAccess() {
        return this.liveAccess;
    }

    public final boolean isLiveAccessResolved() {
        return this.liveAccessResolved;
    }

    public final int getOnlineCount() {
        return this.onlineCount;
    }

    public final long getPlaybackSessionId() {
        return this.playbackSessionId;
    }

    public final String getRoomId() {
        return this.roomId;
    }

    public final String getRtcChannel() {
        return this.rtcChannel;
    }

    public final String getRtcToken() {
        return this.rtcToken;
    }

    public final int getRtcUid() {
        return this.rtcUid;
    }

    public final long getSessionId() {
        return this.sessionId;
    }

    public final long getTokenExpireAt() {
        return this.tokenExpireAt;
    }

    // Copies the session; every bit set in mask keeps that field from the source session.
    public static LiveEnterSession copy$default(LiveEnterSession liveEnterSession, String roomId, long sessionId, String rtcChannel, String rtcToken, int rtcUid, int hostUid, String imChannel, String imAppKey, String imUserId, String imToken, long imExpireAt, LiveChat liveChat, long tokenExpireAt, int onlineCount, long playbackSessionId, LiveAccessState liveAccessState, boolean liveAccessResolved, int mask, Object marker) {
        // The first four fields follow the same keep-if-bit-set rule as the rest. The marker
        // argument is never read.
        String resolvedRoomId = (mask & 1) != 0 ? liveEnterSession.roomId : roomId;
        long resolvedSessionId = (mask & 2) != 0 ? liveEnterSession.sessionId : sessionId;
        String resolvedRtcChannel = (mask & 4) != 0 ? liveEnterSession.rtcChannel : rtcChannel;
        String resolvedRtcToken = (mask & 8) != 0 ? liveEnterSession.rtcToken : rtcToken;
        // With all 17 bits set (131071), the copy equals the source. Mask 32767 keeps the first 15
        // fields, so liveAccess and liveAccessResolved come from the arguments.
        return liveEnterSession.copy(
                resolvedRoomId, resolvedSessionId, resolvedRtcChannel, resolvedRtcToken,
                (mask & 16) != 0 ? liveEnterSession.rtcUid : rtcUid,
                (mask & 32) != 0 ? liveEnterSession.hostUid : hostUid,
                (mask & 64) != 0 ? liveEnterSession.imChannel : imChannel,
                (mask & 128) != 0 ? liveEnterSession.imAppKey : imAppKey,
                (mask & 256) != 0 ? liveEnterSession.imUserId : imUserId,
                (mask & 512) != 0 ? liveEnterSession.imToken : imToken,
                (mask & 1024) != 0 ? liveEnterSession.imExpireAt : imExpireAt,
                (mask & 2048) != 0 ? liveEnterSession.chat : liveChat,
                (mask & 4096) != 0 ? liveEnterSession.tokenExpireAt : tokenExpireAt,
                (mask & 8192) != 0 ? liveEnterSession.onlineCount : onlineCount,
                (mask & 16384) != 0 ? liveEnterSession.playbackSessionId : playbackSessionId,
                (mask & 32768) != 0 ? liveEnterSession.liveAccess : liveAccessState,
                (mask & 65536) != 0 ? liveEnterSession.liveAccessResolved : liveAccessResolved);
    }

    public final LiveEnterSession copy(String roomId, long sessionId, String rtcChannel, String rtcToken, int rtcUid, int hostUid, String imChannel, String imAppKey, String imUserId, String imToken, long imExpireAt, LiveChat chat, long tokenExpireAt, int onlineCount, long playbackSessionId, LiveAccessState liveAccess, boolean liveAccessResolved) {
        // copy re-runs the null checks. A cleared mask bit paired with a null argument for a
        // non-null field therefore throws.
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(rtcChannel, "rtcChannel");
        Intrinsics.checkNotNullParameter(rtcToken, "rtcToken");
        Intrinsics.checkNotNullParameter(imChannel, "imChannel");
        Intrinsics.checkNotNullParameter(imAppKey, "imAppKey");
        Intrinsics.checkNotNullParameter(imUserId, "imUserId");
        Intrinsics.checkNotNullParameter(imToken, "imToken");
        Intrinsics.checkNotNullParameter(liveAccess, "liveAccess");
        return new LiveEnterSession(roomId, sessionId, rtcChannel, rtcToken, rtcUid, hostUid, imChannel, imAppKey, imUserId, imToken, imExpireAt, chat, tokenExpireAt, onlineCount, playbackSessionId, liveAccess, liveAccessResolved);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LiveEnterSession)) return false;
        LiveEnterSession liveentersession = (LiveEnterSession) other;
        if (!Intrinsics.areEqual(this.roomId, liveentersession.roomId)) return false;
        if (this.sessionId != liveentersession.sessionId) return false;
        if (!Intrinsics.areEqual(this.rtcChannel, liveentersession.rtcChannel)) return false;
        if (!Intrinsics.areEqual(this.rtcToken, liveentersession.rtcToken)) return false;
        if (this.rtcUid != liveentersession.rtcUid) return false;
        if (this.hostUid != liveentersession.hostUid) return false;
        if (!Intrinsics.areEqual(this.imChannel, liveentersession.imChannel)) return false;
        if (!Intrinsics.areEqual(this.imAppKey, liveentersession.imAppKey)) return false;
        if (!Intrinsics.areEqual(this.imUserId, liveentersession.imUserId)) return false;
        if (!Intrinsics.areEqual(this.imToken, liveentersession.imToken)) return false;
        if (this.imExpireAt != liveentersession.imExpireAt) return false;
        if (!Intrinsics.areEqual(this.chat, liveentersession.chat)) return false;
        if (this.tokenExpireAt != liveentersession.tokenExpireAt) return false;
        if (this.onlineCount != liveentersession.onlineCount) return false;
        if (this.playbackSessionId != liveentersession.playbackSessionId) return false;
        if (!Intrinsics.areEqual(this.liveAccess, liveentersession.liveAccess)) return false;
        return this.liveAccessResolved == liveentersession.liveAccessResolved;
    }

    @Override
    public int hashCode() {
        // A null chat hashes as 0, matching the null-safe comparison in equals.
        int line = ((((((((((((((((((((this.roomId.hashCode() * 31) + Long.hashCode(this.sessionId)) * 31) + this.rtcChannel.hashCode()) * 31) + this.rtcToken.hashCode()) * 31) + Integer.hashCode(this.rtcUid)) * 31) + Integer.hashCode(this.hostUid)) * 31) + this.imChannel.hashCode()) * 31) + this.imAppKey.hashCode()) * 31) + this.imUserId.hashCode()) * 31) + this.imToken.hashCode()) * 31) + Long.hashCode(this.imExpireAt)) * 31;
        LiveChat liveChat = this.chat;
        return ((((((((((line + (liveChat != null ? liveChat.hashCode() : 0)) * 31) + Long.hashCode(this.tokenExpireAt)) * 31) + Integer.hashCode(this.onlineCount)) * 31) + Long.hashCode(this.playbackSessionId)) * 31) + this.liveAccess.hashCode()) * 31) + Boolean.hashCode(this.liveAccessResolved);
    }

    /**
     * rtcUid is published under the key "uid", not "rtcUid". Readers of this map depend on that
     * name. A null chat maps to a null value.
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(
                TuplesKt.to("roomId", this.roomId),
                TuplesKt.to("sessionId", Long.valueOf(this.sessionId)),
                TuplesKt.to("rtcChannel", this.rtcChannel),
                TuplesKt.to("rtcToken", this.rtcToken),
                TuplesKt.to("uid", Integer.valueOf(this.rtcUid)),
                TuplesKt.to("hostUid", Integer.valueOf(this.hostUid)),
                TuplesKt.to("imChannel", this.imChannel),
                TuplesKt.to("imAppKey", this.imAppKey),
                TuplesKt.to("imUserId", this.imUserId),
                TuplesKt.to("imToken", this.imToken),
                TuplesKt.to("imExpireAt", Long.valueOf(this.imExpireAt)),
                TuplesKt.to("chat", this.chat != null ? this.chat.toMap() : null),
                TuplesKt.to("tokenExpireAt", Long.valueOf(this.tokenExpireAt)),
                TuplesKt.to("onlineCount", Integer.valueOf(this.onlineCount)),
                TuplesKt.to("playbackSessionId", Long.valueOf(this.playbackSessionId)),
                TuplesKt.to("liveAccess", this.liveAccess.toMap()),
                TuplesKt.to("liveAccessResolved", Boolean.valueOf(this.liveAccessResolved)));
    }

    @Override
    public String toString() {
        return "LiveEnterSession(roomId=" + this.roomId + ", sessionId=" + this.sessionId + ", rtcChannel=" + this.rtcChannel + ", rtcToken=" + this.rtcToken + ", rtcUid=" + this.rtcUid + ", hostUid=" + this.hostUid + ", imChannel=" + this.imChannel + ", imAppKey=" + this.imAppKey + ", imUserId=" + this.imUserId + ", imToken=" + this.imToken + ", imExpireAt=" + this.imExpireAt + ", chat=" + this.chat + ", tokenExpireAt=" + this.tokenExpireAt + ", onlineCount=" + this.onlineCount + ", playbackSessionId=" + this.playbackSessionId + ", liveAccess=" + this.liveAccess + ", liveAccessResolved=" + this.liveAccessResolved + ")";
    }
}
