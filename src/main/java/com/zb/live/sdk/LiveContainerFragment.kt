package com.zb.live.sdk

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.TextureView
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import api.DelayPlan
import api.PresentationMode
import app.snapshot.EmbedMode
import bridge.SdkRuntime
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The live container: the H5 page in the WebView `live_webview`. */
class LiveContainerFragment : Fragment() {
    lateinit var webView: WebView
        private set
    lateinit var bridge: LiveJsBridge
        private set
    var viewsReady = false
        private set
    private var pickDone: ((String?, String?) -> Unit)? = null
    private lateinit var picker: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val done = pickDone ?: return@registerForActivityResult
            pickDone = null
            if (uri == null) done(null, null) else SdkRuntime.scope.launch(Dispatchers.IO) { copyUriAndReport(this@LiveContainerFragment, uri, done) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(requireContext())
        // The room's video plays behind the page.
        val feedView = TextureView(requireContext())
        root.addView(feedView, FrameLayout.LayoutParams(-1, -1))
        SdkRuntime.rtc().showFeedIn(feedView)
        webView = WebView(requireContext()).apply {
            id = R.id.live_webview
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
        }
        bridge = LiveJsBridge(webView)
        webView.addJavascriptInterface(bridge, "ZbLiveBridge")
        bridge.attach()
        root.addView(webView, FrameLayout.LayoutParams(-1, -1))
        viewsReady = true
        LiveSDK.setCurrent(this)
        return root
    }

    override fun onResume() {
        super.onResume()
        LiveSDK.setCurrent(this)
    }

    override fun onDestroyView() {
        viewsReady = false
        bridge.detach()
        LiveSDK.clearCurrent(this)
        super.onDestroyView()
    }

    /** Lets the user pick a file of the mime type; done(path of a copy in the cache, error). */
    fun pickMedia(mimeType: String, done: (String?, String?) -> Unit) {
        pickDone?.invoke(null, "cancelled")
        pickDone = done
        picker.launch(mimeType)
    }

    /** Copies the picked content into the cache; its path. */
    fun copyUriToCache(uri: Uri): String? {
        val resolver = requireContext().contentResolver
        val name = uri.lastPathSegment?.substringAfterLast('/')?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: "media"
        val target = File(File(requireContext().cacheDir, "picked").apply { mkdirs() }, "${System.currentTimeMillis()}_$name")
        resolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } } ?: return null
        return target.path
    }

    /** Goes back in the page history; false when the page is at its start. */
    fun handleBack(): Boolean {
        if (!viewsReady || !webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    /** A full-screen container finishes; an embedded one asks the host to close it. */
    fun close() {
        val host = activity
        if (host is LiveContainerActivity) host.finish() else LiveSDK.containerCallback?.onRequestClose()
    }

    companion object {
        private const val ARG_THEME = "theme"
        private const val ARG_PAGE = "page"
        private const val ARG_EMBED = "embedMode"
        private const val ARG_PRESENTATION = "presentationMode"

        fun arguments(theme: LiveTheme, page: DelayPlan, embedMode: EmbedMode, presentation: PresentationMode) =
            Bundle().apply {
                putString(ARG_THEME, theme.name)
                putString(ARG_PAGE, page.name)
                putString(ARG_EMBED, embedMode.name)
                putString(ARG_PRESENTATION, presentation.name)
            }
    }
}
