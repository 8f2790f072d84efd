package com.zb.live.sdk.feed

import app.feed.FeedContext
import app.feed.FeedRoom
import app.logging.Logger

/**
 * The feed pager's model: the pool of rooms, the current index, the room the user is in, the
 * page kept while a room of another pool is shown, and the access gates the rooms are under.
 */
class FeedController {
    private class Pool(val rooms: List<FeedRoom>, val index: Int, val context: FeedContext, val page: Int, val hasMore: Boolean)

    /** The pager's position as the page can restore it. */
    class NavState(private val value: String) {
        fun snapshot(): String = value
    }

    private var rooms: List<FeedRoom> = emptyList()
    private var index = 0
    private var shownRoomId: String? = null
    private var context = FeedContext.RECOMMEND
    private var page = 1
    private var hasMore = false
    private var frozen: Pool? = null
    private var inRoom = false
    private var active = true
    private var pending = false
    private val entered = mutableSetOf<String>()
    private val forgotten = mutableSetOf<String>()
    private val persisted = mutableSetOf<String>()
    private val mediaAllowed = mutableMapOf<String, Boolean>()
    private val entitlementRequests = mutableMapOf<String, String>()
    private var accessMode = "free"
    private var accessLocked = false

    /** Told when the pager's current room changes. */
    var onCurrentRoom: ((FeedRoom) -> Unit)? = null

    fun currentRoom(): FeedRoom? = rooms.getOrNull(index)

    fun currentIndex(): Int = index

    fun feedSource(): String = context.value()

    fun navState(): NavState = NavState("${context.value()}:$index/${rooms.size}:p$page")

    fun hasMore(): Boolean = hasMore

    fun pagerDataReady(): Boolean = rooms.isNotEmpty() && index < rooms.size - 1

    fun roomAt(position: Int): FeedRoom? = rooms.getOrNull(position)

    fun findRoom(roomId: String): FeedRoom? = rooms.firstOrNull { it.roomId == roomId }

    fun isStreamSettled(room: FeedRoom): Boolean = room.roomId in entered

    fun isSettled(room: FeedRoom): Boolean = isStreamSettled(room)

    fun isPrepared(room: FeedRoom): Boolean = room.hasCredentials && findRoom(room.roomId) != null

    /** Shows a pool with roomId current; freezeCurrent keeps the page shown before, to go back to. */
    fun applyPool(pool: List<FeedRoom>, roomId: String, feedContext: FeedContext, freezeCurrent: Boolean, page: Int, hasMore: Boolean) {
        if (freezeCurrent && rooms.isNotEmpty() && feedContext != context) frozen = Pool(rooms, index, context, this.page, this.hasMore)
        rooms = pool.filter { it.roomId !in forgotten }
        context = feedContext
        this.page = page
        this.hasMore = hasMore
        pending = false
        select(rooms.indexOfFirst { it.roomId == roomId }.coerceAtLeast(0))
    }

    fun enterPool(pool: List<FeedRoom>, roomId: String, feedContext: FeedContext, freezeCurrent: Boolean, maxPages: Int, hasMore: Boolean) =
        applyPool(pool, roomId, feedContext, freezeCurrent, maxPages.coerceAtLeast(1), hasMore)

    /** The room from the current pool (the pool holds what the pages loaded so far). */
    fun loadRoom(roomId: String, pages: Int, feedContext: FeedContext?): FeedRoom? =
        findRoom(roomId)?.takeIf { feedContext == null || feedContext == context }

    fun setFeedIndex(position: Int) {
        if (position in rooms.indices) select(position)
    }

    fun setActiveRoom(roomId: String) {
        val position = rooms.indexOfFirst { it.roomId == roomId }
        if (position >= 0) select(position)
    }

    fun selectRoom(roomId: String) = setActiveRoom(roomId)

    fun reset() {
        rooms = emptyList()
        index = 0
        shownRoomId = null
        frozen = null
        inRoom = false
        entered.clear()
    }

    fun restoreRecommendFeed() {
        frozen?.takeIf { it.context == FeedContext.RECOMMEND }?.let(::restore)
        frozen = null
    }

    fun restoreFrozenPage() {
        frozen?.let(::restore)
        frozen = null
    }

    fun setInRoom(value: Boolean) {
        inRoom = value
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun markRoomEntered(roomId: String) {
        entered += roomId
    }

    fun markRoomLeft(roomId: String) {
        entered -= roomId
    }

    fun forget(roomId: String) {
        forgotten += roomId
        val current = currentRoom()
        rooms = rooms.filter { it.roomId != roomId }
        index = current?.let { room -> rooms.indexOfFirst { it.roomId == room.roomId } }?.takeIf { it >= 0 }
            ?: index.coerceAtMost((rooms.size - 1).coerceAtLeast(0))
    }

    fun persist(room: FeedRoom) {
        persisted += room.roomId
    }

    fun clearPending() {
        pending = false
    }

    fun reloadRoom(roomId: String, force: Boolean) {
        if (force) entered -= roomId
        track("reload", roomId, "", "force=$force")
    }

    fun updateMediaGate(roomId: String, allowed: Boolean) {
        mediaAllowed[roomId] = allowed
    }

    fun isMediaAllowed(roomId: String): Boolean = mediaAllowed[roomId] ?: true

    /** The access the page reported: paid modes lock the rooms unless the viewer is entitled. */
    fun reportAccessState(mode: String, entitled: Boolean) {
        accessMode = mode
        accessLocked = !entitled && mode != "free"
    }

    /** An entitlement request for the room is loading (or done). */
    fun acknowledgeRequest(requestId: String, roomId: String, loading: Boolean) {
        if (loading) entitlementRequests[roomId] = requestId else entitlementRequests.remove(roomId)
    }

    fun track(event: String, roomId: String, sessionRoomId: String, detail: String) =
        Logger.debug(TAG, "$event room=$roomId session=$sessionRoomId $detail")

    fun logPool(event: String, roomId: String, detail: String = "") = track(event, roomId, "", detail)

    /** Moves the pager; the room it settles on is told when it changed. */
    private fun select(position: Int) {
        val before = shownRoomId
        index = position
        shownRoomId = currentRoom()?.roomId
        if (shownRoomId != before && active) currentRoom()?.let { onCurrentRoom?.invoke(it) }
    }

    private fun restore(pool: Pool) {
        rooms = pool.rooms
        context = pool.context
        page = pool.page
        hasMore = pool.hasMore
        select(pool.index)
    }

    private companion object {
        const val TAG = "FeedController"
    }
}
