package com.zb.live.sdk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import api.DelayPlan
import api.PresentationMode
import app.snapshot.EmbedMode

/** The live container: the H5 page in the WebView `live_webview`. */
class LiveContainerFragment : Fragment() {
    lateinit var webView: WebView
        private set
    var viewsReady = false
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(requireContext())
        webView = WebView(requireContext()).apply { id = R.id.live_webview }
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
        LiveSDK.clearCurrent(this)
        super.onDestroyView()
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
