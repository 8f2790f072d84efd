package com.zb.live.sdk

import api.StartPage
import api.PresentationMode
import app.snapshot.EmbedMode

/** What the container's page is opened with: theme, start page, tabs and secondary presentation. */
class ContainerPage(val theme: LiveTheme, val startPage: StartPage, val embedMode: EmbedMode, val presentation: PresentationMode) {
    /** The entry URL with the container's settings; the recharge start page opens its route. */
    fun buildPageUrl(url: String): String {
        val query = "theme=${theme.name.lowercase()}&embed=${embedMode.name.lowercase()}&presentation=${presentation.name.lowercase()}"
        val base = url.substringBefore('#')
        val withQuery = base + (if ('?' in base) "&" else "?") + query
        return if (startPage == StartPage.RECHARGE) "$withQuery#/recharge" else withQuery + url.substringAfter('#', "").let { if (it.isEmpty()) "" else "#$it" }
    }
}
