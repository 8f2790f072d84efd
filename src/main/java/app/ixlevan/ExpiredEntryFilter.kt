/*
 * Predicate matching entries whose Long value is at or before the captured now.
 */
package app.ixlevan

class ExpiredEntryFilter(
        private val now: Long,
    ) : (Map.Entry<String, Long>) -> Boolean {
        override fun invoke(it: Map.Entry<String, Long>): Boolean = it.value <= now
    }
