package com.zb.live.sdk

import app.h5.H5Info

internal fun loadEntryPage(
    fragment: LiveContainerFragment,
    generation: Int,
    info: H5Info,
    url: String
) {
    // Skip results of a superseded load or of a detached fragment
    if (!fragment.isAdded || !fragment.viewsReady || generation != fragment.entryLoadGeneration) return
    fragment.bridge.setVersionInfo(info)
    val base = url.substringBeforeLast('/')
    // A base with no slash left gets one: "page/index.html" gives "page/".
    fragment.h5BaseUrl = if (base.contains('/')) base else "$base/"
    // Asset URLs always end with a slash.
    if (url.contains("android_asset")) {
        fragment.h5BaseUrl = url.substringBeforeLast('/') + "/"
    }
    fragment.webView.loadUrl(fragment.containerPage.buildPageUrl(url))
    fragment.enterLiveModuleIfNeeded(info)
}
