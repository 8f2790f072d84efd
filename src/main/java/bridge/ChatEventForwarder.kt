/*
 * Turns each (event, data) call into a chat_event emission carrying this stream id, type and json
 * payload.
 */
package bridge

internal class ChatEventForwarder(
  private val dispatcher: BridgeDispatcher,
  private val streamId: String
) : (String, String) -> Unit {
  fun emit(event: String, data: String) {
    dispatcher.runtime.emit("chat_event", mapOf("streamId" to streamId, "type" to event, "json" to data))
  }

  override fun invoke(event: String, data: String) = emit(event, data)
}
