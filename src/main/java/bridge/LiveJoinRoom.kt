/*
 * Starts IM after live_joinRoom with the given ticket and credentials. If the params carry a chat
 * object, the run returns quietly unless the mode is live and both token and user id are
 * non-blank. Without a chat object, IM starts with no checks.
 */
package bridge

import org.json.JSONObject
import app.logging.Logger

/** live_joinRoom 后按聊天模式与凭证启动 IM（startImAfterRoomEnter）。 */
internal class LiveJoinRoom(
  private val params: JSONObject,
  private val imToken: String,
  private val imUserId: String,
  private val dispatcher: BridgeDispatcher,
  private val ticket: SdkRuntime.ImRoomIntentTicket,
  private val imAppKey: String,
  private val imChannel: String,
  private val roomId: String
) {
  suspend fun run() {
    val chatMode = params.optJSONObject("chat")?.optString("mode")
    // 仅在携带 chat 配置时校验模式与凭证
    if (chatMode != null) {
      if (chatMode != "live") {
        return
      }
      if (imToken.isBlank()) {
        return
      }
      if (imUserId.isBlank()) {
        return
      }
    }
    // Uses imExpireAt first, then token_expire_at, and 0 if neither is present.
    val tokenExpireAt = params.optInt("imExpireAt", params.optInt("token_expire_at", 0))
    val started =
      dispatcher.runtime.startImAfterRoomEnter(
        ticket = ticket,
        appKey = imAppKey,
        userId = imUserId,
        token = imToken,
        tokenExpireAt = tokenExpireAt,
        chatroomId = imChannel,
        isCredentialValid = ImCredentialCheck(dispatcher, roomId)
      )
    // A false result is only logged; nothing is retried here.
    if (!started) {
      Logger.info("BridgeDispatcher", "live_joinRoom IM pending credentials room=$roomId")
    }
  }
}
