/*
 * Runs the accepted action when entry succeeds; otherwise it replies -1 with room_entry_cancelled
 * and skips the action.
 */
package bridge

import org.json.JSONObject

/** 房间进入决定后的回执：进入则执行后续动作，否则回报 room_entry_cancelled。 */
internal class RoomEntryGate(
  private val onAccepted: () -> Unit,
  private val callback: (Int, String, JSONObject?) -> Unit
) : (Boolean) -> Unit {
  fun onEntryDecided(entered: Boolean) {
    if (entered) {
      onAccepted()
      return
    }
    callback(-1, "room_entry_cancelled", null)
  }

  override fun invoke(entered: Boolean) = onEntryDecided(entered)
}
