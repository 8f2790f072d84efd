// Stand-in for the Agora RTC SDK (a media cloud, camera and microphone that can't run here): a plain
// engine that lets the project's code run. Only the members the code calls; joining a channel
// succeeds at once and no media flows.
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
