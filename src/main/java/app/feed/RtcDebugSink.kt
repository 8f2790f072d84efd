/*
 * Formats feed and room entry decisions as key=value debug lines under one tag and hands them to
 * the logger; each function only builds a string and logs it, and nothing is kept between calls.
 */
package app.feed

import app.logging.Logger

/** Debug trace of feed and room entry decisions. */
object RtcDebugSink {
    private const val TAG = "RtcDebug"

    /**
     * For example, source "recommend" and index 3 give "recommend#3".
     */
    fun feedKey(source: String, index: Int): String = "$source#$index"

    /**
     * A null generation is logged as "-", and detail is appended after the feed key without a
     * label.
     */
    fun logEvent(
        event: String,
        index: Int,
        roomId: String,
        sessionRoomId: String = "",
        channel: String = "",
        generation: Int? = null,
        feedKey: String = "",
        detail: String = "",
    ) = Logger.debug(TAG, "$event index=$index room=$roomId session=$sessionRoomId ch=$channel gen=${generation ?: "-"} feed=$feedKey $detail")

    fun logRoom(event: String, roomId: String, generation: Int? = null, detail: String = "") =
        Logger.debug(TAG, "$event room=$roomId gen=${generation ?: "-"} $detail")

    fun rejectEnter(roomId: String, reason: String) = Logger.debug(TAG, "enter_rejected room=$roomId reason=$reason")

    fun logReject(event: String, roomId: String, code: Int, detail: String) =
        Logger.debug(TAG, "$event room=$roomId code=$code $detail")

    fun markSessionReady(roomId: String, switched: Boolean, sessionOnly: Boolean) =
        Logger.debug(TAG, "session_ready room=$roomId switch=$switched sessionOnly=$sessionOnly")

    fun report(event: String, roomId: String, code: Int) = Logger.debug(TAG, "$event room=$roomId code=$code")
}
