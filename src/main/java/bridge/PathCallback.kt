/*
 * Adapts a (path, error) pair into a callback where any error wins; otherwise it reports success
 * with the path.
 */
package bridge

import org.json.JSONObject

internal class PathCallback(
    private val callback: (code: Int, msg: String, data: JSONObject?) -> Unit,
) : (String?, String?) -> Unit {
    override fun invoke(path: String?, error: String?) = sendPathResult(path, error)


    /** 回传路径结果；有错误信息时以 500 返回。 */
    fun sendPathResult(path: String?, error: String?) {
        // Any non-null error string counts as an error here, even a blank one.
        if (error != null) {
            callback(500, error, null)
            return
        }
        callback(0, "success", JSONObject().put("path", path.orEmpty()))
    }

}
