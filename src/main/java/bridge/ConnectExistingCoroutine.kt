/*
 * Tries to connect an existing IM session through the runtime and reports the outcome as a status
 * string plus a JSON snapshot of the connection. A thrown error is logged and handled the same way
 * as having no connection.
 */
package bridge

import app.logging.Logger
import org.json.JSONObject

internal class ConnectExistingCoroutine(
    private val callback: (code: Int, msg: String, data: JSONObject?) -> Unit,
    private val dispatcher: BridgeDispatcher,
) {

    /** 尝试连接已存在的 IM 会话并回传连接状态。 */
    suspend fun run() {
        // runCatching keeps a failure from escaping; the error is only logged, and the reply still
        // goes out below.
        val result = runCatching { dispatcher.runtime.ensureImConnectedIfExisting() }
        result.exceptionOrNull()?.let { error ->
            Logger.error("BridgeDispatcher", "im_connectExisting failed", error)
        }
        val connection = result.getOrNull()
        // A null connection gives false for both flags, and the state fields fall back to
        // "unavailable" and "none".
        val connected = connection?.isConnected == true
        val started = connection?.isStarted == true
        val data = JSONObject()
            .put("connected", connected)
            .put("exists", connection?.exists ?: JSONObject.NULL)
            .put("started", started)
            .put("accountState", connection?.state?.account ?: "unavailable")
            .put("roomState", connection?.state?.room ?: "none")
        // Connected takes precedence, so a session that is both connected and started reports
        // "connected".
        val status = when {
            connected -> "connected"
            started -> "started"
            else -> "unavailable"
        }
        // Code is 0 even on failure; callers must read the status text.
        callback(0, status, data)
    }

}
