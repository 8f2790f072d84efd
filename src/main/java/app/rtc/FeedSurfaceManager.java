package app.rtc;

import android.view.TextureView;

import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.Map;

/**
 * Feed previews on the extra (multi-channel) engine: per room, the probe of which remote uid shows
 * the host and the surface it renders into.
 */
public final class FeedSurfaceManager {
    public final Map<String, FeedProbe> probes = new HashMap<>();
    public final Map<String, TextureView> views = new HashMap<>();
    public RtcEngineEx engine;

    public static final class FeedProbe {
        public int uid;
        public int fallbackUid;
        public boolean primary;

        public boolean isPrimary() {
            return primary;
        }

        public int getUid() {
            return uid;
        }

        public int getFallbackUid() {
            return fallbackUid;
        }
    }

    /** Shows the room's feed in the view; false when the room has no prepared feed. */
    public boolean attachView(String room, TextureView view) {
        FeedProbe probe = probes.get(room);
        if (probe == null || engine == null) return false;
        views.put(room, view);
        if (UidUtils.isValidUid(probe.uid)) engine.setupRemoteVideo(new VideoCanvas(view, 1, probe.uid));
        return true;
    }

    public FeedProbe findProbe(String room) {
        return probes.get(room);
    }

    public void prepareFeed(RtcEngineEx engineEx, String room) {
        engine = engineEx;
        if (!probes.containsKey(room)) probes.put(room, new FeedProbe());
    }

    /** Makes uid the room's primary feed; false when the room has no prepared feed. */
    public boolean promoteFeed(String room, int uid, String reason) {
        FeedProbe probe = probes.get(room);
        if (probe == null) return false;
        if (probe.uid != uid) probe.fallbackUid = probe.uid;
        probe.uid = uid;
        probe.primary = true;
        Logger.INSTANCE.info("feed promoted room=" + room + " uid=" + uid + " reason=" + reason);
        return true;
    }

    public void releaseEngine(RtcEngineEx engineEx) {
        if (engine == engineEx) engine = null;
        clearFeed();
        probes.clear();
    }

    public void leaveRoom(RtcEngineEx engineEx, String room) {
        probes.remove(room);
        views.remove(room);
    }

    public void clearFeed() {
        views.clear();
    }

    public void attachEngine(RtcEngineEx engineEx) {
        engine = engineEx;
    }
}
