/*
 * Reports a boolean playback outcome as success, together with the count fixed at construction.
 */
package bridge

import org.json.JSONObject

internal class PlayedCallback(
    private val callback: (code: Int, msg: String, data: JSONObject?) -> Unit,
    private val count: Int,
) : (Boolean) -> Unit {
    override fun invoke(played: Boolean) = sendPlayedResult(played)


    /** 回传播放结果与次数。 */
    fun sendPlayedResult(played: Boolean) {
        // Code is 0 even when played is false.
        callback(0, "success", JSONObject()
            .put("played", played)
            .put("count", count))
    }

}
