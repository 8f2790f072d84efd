/*
 * Sets the visibility, alpha and background of a video call screen from a state JSON.
 */
package app.call;

import android.graphics.Color;
import android.view.View;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/** 视频通话采用画中画布局。 */
public final class VideoLayout {
    public static final void applyLayout(@NotNull View root, @NotNull View remote,
                                         @NotNull View local, @NotNull JSONObject state) {
        boolean videoCall = Intrinsics.areEqual(state.optString("kind"), "video");
        // Voice calls, non-active phases and ending calls all count as not connected.
        boolean connected = videoCall && Intrinsics.areEqual(state.optString("phase"), "active")
                && !state.optBoolean("ending");
        local.setVisibility(connected && state.optBoolean("camera", true) ? View.VISIBLE : View.GONE);
        boolean peerCameraOff = connected && state.optBoolean("peerCameraOff");
        // peerPresent defaults to false, so the remote view stays transparent until that key is
        // set.
        remote.setAlpha(connected && !peerCameraOff
                && state.optBoolean("peerPresent") ? 1f : 0f);
        // Black only while connected with the peer camera off; otherwise a dark blue.
        root.setBackgroundColor(peerCameraOff ? Color.BLACK : Color.rgb(5, 12, 25));
    }
}
