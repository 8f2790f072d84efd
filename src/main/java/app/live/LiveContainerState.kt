package app.live

/** What the container displays over the feed. */
enum class LiveContainerState { FEED_PREVIEW, LIVE_ROOM, ERROR }
