package app.live

import org.json.JSONObject

/** The room's chat: its mode ("live"), status, whether it is ready and why not. */
data class LiveChat(val mode: String, val status: String, val ready: Boolean, val reason: String) {
    fun toMap(): Map<String, Any?> = mapOf("mode" to mode, "status" to status, "ready" to ready, "reason" to reason)

    companion object {
        /** Null without a chat object. */
        @JvmStatic
        fun fromJson(json: JSONObject?): LiveChat? = json?.let {
            LiveChat(it.optString("mode", "live"), it.optString("status"), it.optBoolean("ready"), it.optString("reason"))
        }
    }
}
