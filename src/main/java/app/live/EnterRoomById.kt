/*
 * Resolves a room id to a FeedRoom, then logs the entry and starts the room flow. If the current
 * pool does not have the room, it first seeds the feed from the caller's pool. After the lookups,
 * a generation check drops the request if a newer entry has started in the meantime.
 */
package app.live

import bridge.SdkRuntime
import bridge.SdkRuntime.ImRoomIntentTicket
import app.feed.FeedContext
import app.feed.FeedRoom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.logging.Logger

internal suspend fun LiveRoomCoordinator.enterRoomById(
    ctx: FeedContext?,
    pool: List<FeedRoom>?,
    usePool: Boolean,
    roomId: String,
    lookupPages: Int,
    expectedGeneration: Int,
    roomAccess: ImRoomIntentTicket?,
    maxPages: Int,
    poolHasMore: Boolean,
) {
    val controller = feedController
    // An empty pool is treated the same as no pool.
    val roomPool = pool?.takeIf { it.isNotEmpty() }
    val currentPoolRoom = if (usePool) controller.loadRoom(roomId, lookupPages, ctx) else null
    val usedCurrentPool = currentPoolRoom != null
    // Entering the pool needs both a context and a non-empty pool. It runs on the main dispatcher
    // after pending work is cleared, and the room is then looked up again.
    val seedRoom = currentPoolRoom ?: if (ctx != null && roomPool != null) {
        withContext(Dispatchers.Main) {
            controller.clearPending()
            controller.enterPool(roomPool, roomId, ctx, false, maxPages, poolHasMore)
        }
        controller.findRoom(roomId)
    } else {
        null
    }
    // If neither lookup finds the room, a bare FeedRoom built from the id is used, so the id alone
    // is enough to continue.
    val roomCandidate = seedRoom ?: controller.findRoom(roomId) ?: FeedRoom(roomId)
    if (expectedGeneration != generation.get()) return
    // Reuses the caller's ticket, or creates a new one for this room.
    val access = roomAccess ?: SdkRuntime.createRoomTicket(roomId)
    controller.logPool(
        "pool_enter_by_id",
        roomId,
        detail = "ctx=${ctx?.describe().orEmpty()} pool=${pool?.size ?: 0} usedCurrentPool=$usedCurrentPool lookupPages=$lookupPages mode=$mode isSwitch=${mode == LiveMode.ROOM} settled=${controller.isSettled(roomCandidate)}",
    )
    Logger.log("LiveRoomCoord", "enterRoomById roomId=$roomId mode=$mode pool=${pool?.size} usedCurrentPool=$usedCurrentPool settled=${controller.isSettled(roomCandidate)}")
    val rtc = SdkRuntime.rtc()
    val rtcOnRoom = rtc.currentRoomId() == roomId && rtc.isConnected()
    val playerHasRoom = playerController.isPlaying(roomCandidate.roomId)
    // ROOM mode sets the second flag. The third flag is true if RTC is connected to this room, the
    // player is already playing it, or the feed marks it as prepared.
    startRoomFlow(roomCandidate, mode == LiveMode.ROOM, rtcOnRoom || playerHasRoom || controller.isPrepared(roomCandidate), access)
}
