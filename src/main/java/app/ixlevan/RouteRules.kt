package app.ixlevan

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** How page and API URLs map onto the route the router picked. */
object RouteRules {
    /** A path resolves against the base; an http URL becomes https when the transport is secure. */
    fun rewrite(raw: String, baseUrl: String, secure: Boolean): String {
        val url = raw.trim()
        if (url.startsWith("/")) return baseUrl.trimEnd('/') + url
        val parsed = url.toHttpUrlOrNull() ?: return url
        return if (secure && !parsed.isHttps) parsed.newBuilder().scheme("https").build().toString() else url
    }

    /** Hosts no route may use (none are blocked by rule). */
    fun blockedHosts(): Collection<String> = emptyList()
}
