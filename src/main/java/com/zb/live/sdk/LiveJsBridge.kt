package com.zb.live.sdk

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.h5.H5Info
import bridge.BridgeDispatcher
import bridge.SdkRuntime
import org.json.JSONObject

/**
 * The page's entry to native code, added to the WebView as `ZbLiveBridge`: the page calls
 * `ZbLiveBridge.invoke(action, paramsJson, callbackId)` and gets the answer through
 * `window.__zbLiveOnResult(callbackId, {code, msg, data})`; runtime events arrive through
 * `window.__zbLiveOnEvent(event, data)`.
 */
class LiveJsBridge(private val webView: WebView) {
    private val main = Handler(Looper.getMainLooper())
    private val dispatcher = BridgeDispatcher(SdkRuntime)
    @Volatile
    private var versionInfo: H5Info? = null
    private val events: (String, Map<String, Any?>) -> Unit = { event, data ->
        evaluate("window.__zbLiveOnEvent && window.__zbLiveOnEvent(${JSONObject.quote(event)}, ${JSONObject(data)})")
    }

    /** The version of the page loaded, sent with its API requests. */
    fun setVersionInfo(info: H5Info) {
        versionInfo = info
    }

    @JavascriptInterface
    fun invoke(action: String, params: String?, callbackId: String) {
        val json = runCatching { JSONObject(params?.ifBlank { null } ?: "{}") }.getOrElse {
            return answer(callbackId, 400, "invalid params", null)
        }
        main.post {
            try {
                dispatcher.dispatch(action, json, versionInfo) { code, msg, data -> answer(callbackId, code, msg, data) }
            } catch (e: Exception) {
                answer(callbackId, 500, e.message ?: "bridge failed", null)
            }
        }
    }

    fun attach() {
        SdkRuntime.addListener(events)
    }

    fun detach() {
        SdkRuntime.removeListener(events)
    }

    private fun answer(callbackId: String, code: Int, msg: String, data: JSONObject?) {
        val result = JSONObject().put("code", code).put("msg", msg).put("data", data ?: JSONObject.NULL)
        evaluate("window.__zbLiveOnResult && window.__zbLiveOnResult(${JSONObject.quote(callbackId)}, $result)")
    }

    private fun evaluate(script: String) {
        main.post { webView.evaluateJavascript(script, null) }
    }
}
