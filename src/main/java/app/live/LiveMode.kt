package app.live

/** Whether the container shows the feed or a room. */
enum class LiveMode { FEED, ROOM }
