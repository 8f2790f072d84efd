/*
 * Closes the one-to-one call screen, then reports code 0 with "ok" and no data.
 */
package bridge

import com.zb.live.sdk.onevone.OnevoneCallActivity
import org.json.JSONObject

internal class ExitOnevoneCoroutine(
    private val callback: (code: Int, msg: String, data: JSONObject?) -> Unit,
) {

    /** 退出一对一通话页面后回传 ok。 */
    fun run() {
        OnevoneCallActivity.exit()
        callback(0, "ok", null)
    }

}
