/*
 * Treats credentials as valid only while the RTC current room equals roomId.
 */
package bridge

internal class ImCredentialCheck(
  private val dispatcher: BridgeDispatcher,
  private val roomId: String
) : () -> Boolean {
  override fun invoke(): Boolean = dispatcher.runtime.rtc().currentRoomId() == roomId
}
