/*
 * Logs feed entry, accept and visibility events at debug level and keeps the last visibility,
 * which any thread can read through the volatile flag.
 */
package feed

import app.logging.Logger

/** Trace of feed entries the page reports. */
object FeedTrace {
    @Volatile
    var feedVisible = true
        private set

    fun acceptTrace(event: String, detail: String) = Logger.debug(TAG, "accept $event $detail")

    fun beginEntry(kind: String, roomId: String) = Logger.debug(TAG, "entry $kind room=$roomId")

    fun setFeedVisible(visible: Boolean) {
        feedVisible = visible
        Logger.debug(TAG, "feed visible=$visible")
    }

    private const val TAG = "FeedTrace"
}
