/*
 * Routes the app's log lines to Android logcat under tags chosen by the caller. Warnings and
 * errors are always written; debug and info lines are written only while debugEnabled is true. The
 * HTTP helpers format request and response lines under one shared tag, with successes as debug
 * lines and failures as warnings.
 */
package app.logging

import android.util.Log
import org.json.JSONObject

/**
 * The SDK's tagged logger. Errors and warnings always go to logcat; the rest only while
 * [debugEnabled] is on (the host's `debuggable` setting).
 */
object Logger {
    /**
     * Volatile, so a change made on any thread is seen by the next log call on every other thread.
     */
    @Volatile
    @JvmStatic
    var debugEnabled = false

    @JvmStatic
    fun isEnabled(): Boolean = debugEnabled

    @JvmStatic
    @JvmOverloads
    fun log(tag: String, message: String, error: Throwable? = null) {
        if (debugEnabled) Log.d(tag, message, error)
    }

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, message: String, error: Throwable? = null) = log(tag, message, error)

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, message: String, error: Throwable? = null) {
        if (debugEnabled) Log.i(tag, message, error)
    }

    @JvmStatic
    @JvmOverloads
    fun warn(tag: String, message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }

    @JvmStatic
    fun logRequest(method: String, url: String, query: JSONObject? = null, body: JSONObject?) =
        log(HTTP_TAG, "--> $method $url query=$query body=$body")

    @JvmStatic
    fun logOutgoing(method: String, url: String, headers: Map<String, List<String>>) =
        log(HTTP_TAG, "--> $method $url headers=${headers.keys}")

    @JvmStatic
    fun logSuccess(status: Int, method: String, url: String, response: JSONObject, durationMs: Long) =
        log(HTTP_TAG, "<-- $status $method $url (${durationMs}ms) $response")

    /**
     * Failures go through warn, so they reach logcat even with debugging off; a null status prints
     * as a dash.
     */
    @JvmStatic
    fun logFailure(status: Int?, method: String, url: String, message: String?, detail: Any?, durationMs: Long) =
        warn(HTTP_TAG, "<-- ${status ?: "-"} $method $url (${durationMs}ms) $message ${detail ?: ""}")

    private const val HTTP_TAG = "LiveSDK.HTTP"
}
