/*
 * Accepts a room entry request: a blank roomId re-enters the current feed room, otherwise
 * enterRoomById runs in a coroutine launched on the SDK scope.
 */
package bridge

import app.live.LiveRoomCoordinator
import app.feed.FeedContext
import app.feed.FeedRoom
import app.live.enterRoomById
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 受理房间进入：roomId 为空时进入当前房间，否则按参数请求进房，随后回报 accepted。 */
internal class RoomAcceptTask(
  private val roomId: String,
  private val coordinator: LiveRoomCoordinator,
  private val entry: FeedContext?,
  private val extras: List<FeedRoom>?,
  private val position: Int,
  private val autoPlay: Boolean,
  private val keepAudio: Boolean,
  private val index: Int,
  private val callback: (Int, String, JSONObject?) -> Unit
) : () -> Unit {
  override fun invoke() {
    if (roomId.isBlank()) coordinator.enterCurrentFeedRoom()
    else SdkRuntime.scope.launch {
      // (page, hasMore, preferCurrentPool, maxLookupPages) in their roles.
      coordinator.enterRoomById(entry, extras, keepAudio, roomId, index, coordinator.generation.get(), null, position, autoPlay)
    }
    // The accepted reply is sent without waiting for the launched entry, so it confirms
    // acceptance, not a completed entry.
    callback.invoke(0, "accepted", JSONObject().put("roomId", roomId))
  }
}
