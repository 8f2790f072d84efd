package bridge

import android.content.Context
import java.util.UUID

/** The installation's identity for reports. */
class Metrics(private val context: Context) {
    /** This installation's id, kept in the app's preferences. */
    fun deviceId(): String {
        val prefs = context.getSharedPreferences("live_sdk_device", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
}
