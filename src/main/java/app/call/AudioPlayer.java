/*
 * Handle for a call sound that can be started, stopped and released.
 */
package app.call;

import java.io.IOException;

/** 通话音效播放句柄。 */
public interface AudioPlayer {
    boolean start() throws IOException;
    void stop();
    void release();
}
