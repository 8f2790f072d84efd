/*
 * Maps an entry decision to a final reply: true gives 0 and success, false gives -1 and
 * room_entry_cancelled.
 */
package bridge

import org.json.JSONObject

/** 房间进入结果的最终桥接回执。 */
internal class RoomEntryResult(
  private val callback: (Int, String, JSONObject?) -> Unit
) : (Boolean) -> Unit {
  fun reportEntry(entered: Boolean) {
    callback(
      if (entered) 0 else -1,
      if (entered) "success" else "room_entry_cancelled",
      null
    )
  }

  override fun invoke(entered: Boolean) = reportEntry(entered)
}
