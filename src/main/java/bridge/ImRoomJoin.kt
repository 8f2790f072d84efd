/*
 * Joins chat for a room once the account generation matches. If there is a feed coordinator, the
 * params go to it; otherwise the stored live session is checked and IM starts directly. The
 * callback gets 0 on success, or 1003 with the exception message on any failure.
 */
package bridge

import org.json.JSONObject

/**
 * IM 承载房间加入分支：无房间控制器时，以当前直播会话为门禁校验参数，再通过 startImAfterRoomEnter 以 im 凭证建立 IM；
 * 有房间控制器时交由其连接聊天。
 */
internal class ImRoomJoin(
  private val account: Long,
  private val dispatcher: BridgeDispatcher,
  private val params: JSONObject,
  private val callback: (Int, String, JSONObject?) -> Unit
) {
  suspend fun run() {
    try {
      // Drops requests made under an earlier account generation.
      require(account == dispatcher.runtime.account().accountGeneration) { "account changed" }
      val controller = dispatcher.runtime.feedCoordinator()
      if (controller == null) {
        // 未绑定房间控制器时，以当前直播会话为门禁，会话不一致则拒绝建立 IM。
        val current = dispatcher.lastParams ?: error("room session missing")
        val active = dispatcher.activeSession
        require(active != null && dispatcher.runtime.isTicketCurrent(active)) { "chat session changed" }
        // Each key must be non-blank and equal in the stored session and the request; for example,
        // a stored roomId "a" against a requested "b" fails.
        listOf("roomId", "sessionId", "playbackSessionId").forEach { key ->
          require(
            current.optString(key) == params.optString(key) && params.optString(key).isNotBlank()
          ) { "chat session changed" }
        }
        require(dispatcher.runtime.rtc().currentRoomId() == params.optString("roomId")) { "chat session changed" }
        val im = params.getJSONObject("im")
        listOf(
          "user_id",
          "token",
          "chatroom_id"
        ).forEach {
          // A failure here has Kotlin's default requirement message, which becomes the 1003
          // message.
          require(im.optString(it).isNotBlank())
        }
        val runtime = dispatcher.runtime
        val rt = runtime.createRoomTicket(params.getString("roomId"))
        // The new ticket is stored as the active session before IM starts, so the session check
        // above compares against it next time.
        dispatcher.activeSession = rt
        // The app key is the first non-blank of imAppKey, im_app_key, appkey and app_key, and is
        // blank if all are blank.
        runtime.startImAfterRoomEnter(
          ticket = rt,
          appKey = current.optString("imAppKey").ifBlank { current.optString("im_app_key") }
            .ifBlank { current.optString("appkey") }.ifBlank { current.optString("app_key") },
          userId = im.getString("user_id"),
          token = im.getString("token"),
          tokenExpireAt = im.getInt("expire_at"),
          chatroomId = im.getString("chatroom_id"),
          isCredentialValid = CallStateCheck(dispatcher, current, params, account)
        )
      } else {
        controller.connectActivatedChat(params)
      }
      callback(0, "success", null)
    } catch (t: Exception) {
      // This also catches JSON lookup failures, such as a missing expire_at.
      callback(1003, t.message ?: "chat connection unavailable", null)
    }
  }
}
