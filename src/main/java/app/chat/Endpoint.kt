package app.chat

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * An API base URL picked for requests, with the route generation and the round epoch it was
 * picked in. Two endpoints with the same [key] are the same server.
 */
data class Endpoint(val baseUrl: String, val generation: Long = 0, val epoch: Long = 0) {
    /** The base URL in canonical form, without a trailing slash (the blank URL stays blank). */
    val origin: String
        get() = baseUrl.trim().toHttpUrlOrNull()?.toString()?.trimEnd('/') ?: baseUrl.trim().trimEnd('/')

    val key: String get() = origin

    /** The base URL's scheme ("" for a blank route). */
    fun mode(): String = baseUrl.trim().toHttpUrlOrNull()?.scheme.orEmpty()

    /** The base URL's host and port ("" for a blank route). */
    fun host(): String = baseUrl.trim().toHttpUrlOrNull()?.let { "${it.host}:${it.port}" }.orEmpty()
}
