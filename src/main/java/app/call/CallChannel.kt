/*
 * Contract for a one-to-one call channel: suspending JSON control requests and close, identified
 * by app and call ids.
 */
package app.call

import org.json.JSONObject

/** 一对一通话通道。 */
interface CallChannel {
    val appId: String

    val callId: String

    val isActive: Boolean

    /** 发起通话控制请求。 */
    suspend fun request(method: String, path: String, body: JSONObject?): JSONObject

    /** 关闭通道。 */
    fun close()
}
