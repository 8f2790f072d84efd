/*
 * Replies already_in_room for the snapshot's room and includes whether RTC was upgraded in place.
 */
package bridge

import app.live.LiveContainerSnapshot
import org.json.JSONObject
import app.logging.Logger

/**
 * 已在房内时的短路回执：先尝试恢复当前房间的聊天，再回报 already_in_room。
 */
internal class RoomResumeCallback(
  private val callback: (Int, String, JSONObject?) -> Unit,
  private val session: LiveContainerSnapshot,
  private val dispatcher: BridgeDispatcher
) {
  suspend fun run() {
    // Resume failures are logged and swallowed so the reply is still sent; with no feed
    // coordinator nothing is resumed.
    runCatching {
      dispatcher.runtime.feedCoordinator()?.resumeCurrentRoomChat(
        roomId = session.roomId
      )
    }.onFailure {
      Logger.warn("BridgeDispatcher", "IM room resume pending", it)
    }
    callback(
      0,
      "already_in_room",
      JSONObject()
        .put("roomId", session.roomId)
        .put("rtcUpgradedInPlace", session.rtcUpgradedInPlace)
    )
  }
}
