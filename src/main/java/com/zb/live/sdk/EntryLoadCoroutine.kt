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
    // The base ends with a slash: "https://h5.example/app/index.html" gives "https://h5.example/app/".
    fragment.h5BaseUrl = if (base.endsWith('/')) base else "$base/"
    // Asset URLs always end with a slash.
    if (url.contains("android_asset")) {
        fragment.h5BaseUrl = url.substringBeforeLast('/') + "/"
    }
    fragment.webView.loadUrl(fragment.containerPage.buildPageUrl(url))
    fragment.enterLiveModuleIfNeeded(info)
}
