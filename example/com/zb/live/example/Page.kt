package com.zb.live.example

import android.webkit.WebView
import com.zb.live.sdk.LiveJsBridge
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Plays the H5 page's part (Robolectric's WebView runs no script): calls the container's
 * JS-bridge object as the page does, and reads what native code sends back to the page.
 */
class Page(private val host: FlutterHost, webView: WebView, private val out: (String) -> Unit) {
    private val bridge = shadowOf(webView).getJavascriptInterface("ZbLiveBridge") as LiveJsBridge
    private val start = RecordingWebView.SCRIPTS.size
    private var seen = start

    private fun scripts(): List<String> = RecordingWebView.SCRIPTS.toList().drop(start)

    /** Sends an action and waits for its answer {code, msg, data} (null when none came in time). */
    fun call(action: String, params: JSONObject? = null, waitMs: Long = 15_000): JSONObject? = answer(send(action, params), waitMs)

    /** Sends an action; its callback id. */
    fun send(action: String, params: JSONObject? = null): String {
        val id = "cb${ids.incrementAndGet()}"
        bridge.invoke(action, (params ?: JSONObject()).toString(), id)
        return id
    }

    /** Waits for the answer of a sent action. */
    fun answer(id: String, waitMs: Long = 15_000): JSONObject? {
        var answer: JSONObject? = null
        host.await({ result(id)?.also { answer = it } != null }, waitMs)
        return answer
    }

    /** Events sent to the page so far: {event, data}, in order. */
    fun events(): List<JSONObject> = scripts().mapNotNull { script ->
        val at = script.indexOf(EVENT).takeIf { it >= 0 } ?: return@mapNotNull null
        val args = script.substring(at + EVENT.length, script.length - 1)
        val comma = args.indexOf("\", ")
        JSONObject().put("event", JSONObject("{\"v\":${args.substring(0, comma + 1)}}").getString("v"))
            .put("data", JSONObject(args.substring(comma + 3)))
    }

    /** The data of the first event of that name matching the test, waiting for it. */
    fun awaitEvent(name: String, waitMs: Long = 15_000, test: (JSONObject) -> Boolean = { true }): JSONObject? {
        var found: JSONObject? = null
        host.await({
            found = events().firstOrNull { it.getString("event") == name && test(it.getJSONObject("data")) }?.getJSONObject("data")
            found != null
        }, waitMs)
        return found
    }

    /** Prints what reached the page since the last call. */
    fun print() {
        val all = RecordingWebView.SCRIPTS.toList()
        while (seen < all.size) out("to page: " + all[seen++])
    }

    private fun result(id: String): JSONObject? {
        val prefix = RESULT + JSONObject.quote(id) + ", "
        return scripts().firstNotNullOfOrNull { script ->
            script.indexOf(prefix).takeIf { it >= 0 }?.let { JSONObject(script.substring(it + prefix.length, script.length - 1)) }
        }
    }

    private companion object {
        const val RESULT = "window.__zbLiveOnResult("
        const val EVENT = "window.__zbLiveOnEvent("
        val ids = AtomicInteger()
    }
}
