/*
 * Parses a server-sent event stream fed one line at a time, and passes the event name and
 * newline-joined data to the callback at each blank line, then clears both.
 */
package app.chat

/** Server-sent events: `event:` and `data:` lines, dispatched at each blank line. */
class EventStreamParser(private val onEvent: (String, String) -> Unit) {
    private var event = ""
    private var data: StringBuilder? = null

    fun processLine(line: String) {
        when {
            line.isEmpty() -> {
                // No data line means no dispatch, and a missing name becomes "message".
                data?.let { onEvent(event.ifEmpty { "message" }, it.toString()) }
                event = ""
                data = null
            }
            line.startsWith(":") -> Unit
            else -> {
                val value = line.substringAfter(':', "").removePrefix(" ")
                when (line.substringBefore(':')) {
                    "event" -> event = value
                    "data" -> data = data?.append('\n')?.append(value) ?: StringBuilder(value)
                }
            }
        }
    }
}
