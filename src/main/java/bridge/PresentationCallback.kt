/*
 * Maps an acceptance flag onto the callback: true gives 0 and "success", false gives -1 and
 * "presentation_failed", and accepted is echoed in the data either way.
 */
package bridge

import org.json.JSONObject

internal class PresentationCallback(
    private val callback: (code: Int, msg: String, data: JSONObject?) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) = sendPresentationResult(accepted)


    /** 把 Presentation 结果（是否接受）回传给调用方。 */
    fun sendPresentationResult(accepted: Boolean) {
        callback(
            if (accepted) 0 else -1,
            if (accepted) "success" else "presentation_failed",
            JSONObject().put("accepted", accepted),
        )
    }

}
