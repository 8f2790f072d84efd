/*
 * Turns a media picker's (path, error) result into one bridge callback. Errors are handled first,
 * a blank path counts as success with blank fields, and a real path gets a preview encoded on a
 * background thread before the reply.
 */
package bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MediaPathHandler(
    private val callback: (code: Int, msg: String, data: JSONObject?) -> Unit,
    private val dispatcher: BridgeDispatcher,
) : (String?, String?) -> Unit {
    override fun invoke(path: String?, error: String?) = resolveMedia(path, error)


    /** 处理媒体选择结果：权限拒绝、错误、空路径，或在后台生成预览后回传。 */
    fun resolveMedia(path: String?, error: String?) {
        // Checked before the generic error branch so a permission denial gets 40001 instead of
        // 500.
        if (error == "permission_denied") {
            callback(40001, "permission denied", null)
            return
        }
        if (!error.isNullOrBlank()) {
            callback(500, error, null)
            return
        }
        if (path.isNullOrBlank()) {
            callback(0, "success", JSONObject()
                .put("path", "")
                .put("url", "")
                .put("preview", ""))
            return
        }
        // The preview is encoded on Dispatchers.IO, so the callback here runs on that background
        // thread and after this method has returned.
        dispatcher.runtime.scope.launch(Dispatchers.IO) {
            // A null preview is sent as an empty string, and the path is echoed as both path and
            // url.
            val preview = BridgeDispatcher.encodePreviewAsDataUrl(path).orEmpty()
            callback(0, "success", JSONObject()
                .put("path", path)
                .put("url", path)
                .put("preview", preview))
        }
    }

}
