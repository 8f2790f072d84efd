package app.feed

/** Which feed a pool of rooms comes from ("recommend", a category, ...). */
data class FeedContext(private val value: String) {
    fun value(): String = value

    fun describe(): String = value

    companion object {
        val RECOMMEND = FeedContext("recommend")

        /** Null for a blank value. */
        fun fromValue(value: String?): FeedContext? = value?.trim()?.takeIf { it.isNotEmpty() }?.let(::FeedContext)
    }
}
