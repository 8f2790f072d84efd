package app.feed

/** A room of the feed, with the RTC credentials of its preview when the feed gave them. */
data class FeedRoom(
    val roomId: String,
    val rtcChannel: String = "",
    val rtcToken: String = "",
    val rtcUid: Int = 0,
    val hostUid: Int = 0,
) {
    val hasCredentials: Boolean get() = rtcChannel.isNotBlank() && rtcToken.isNotBlank()
}
