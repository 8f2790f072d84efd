package com.zb.live.sdk

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The customer service page, in a WebView of its own. */
class CustomerServiceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = safeUrl(intent.getStringExtra(EXTRA_URL)) ?: return finish()
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
        }
        setContentView(webView)
        webView.loadUrl(url)
    }

    companion object {
        const val EXTRA_URL = "url"

        /** The URL when it is an https address with a host; null otherwise. */
        @JvmStatic
        fun safeUrl(url: String?): String? {
            val parsed = url?.trim()?.toHttpUrlOrNull() ?: return null
            return if (parsed.isHttps && parsed.host.isNotBlank() && parsed.username.isEmpty()) parsed.toString() else null
        }
    }
}
