package bridge

import android.content.Context
import app.logging.Logger
import java.util.UUID

/** The installation's identity for reports, and the page's metric events. */
class Metrics(private val context: Context) {
    /** This installation's id, kept in the app's preferences. */
    fun deviceId(): String {
        val prefs = context.getSharedPreferences("live_sdk_device", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    /** Records a metric event of the page. */
    fun track(name: String, props: Map<String, Any?>) = Logger.info("Metrics", "$name device=${deviceId()} $props")
}
