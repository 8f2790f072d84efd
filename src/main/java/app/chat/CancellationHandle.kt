package app.chat

import java.io.Closeable
import java.io.IOException
import okhttp3.Call

/** Cancellation handle of one request: cancel() stops the attached call, before or while it runs. */
class CancellationHandle : Closeable {
    @Volatile
    private var cancelled = false
    @Volatile
    private var call: Call? = null

    fun attach(call: Call) {
        this.call = call
        if (cancelled) call.cancel()
    }

    fun throwIfCancelled() {
        if (cancelled) throw IOException("Canceled")
    }

    fun cancel() {
        cancelled = true
        call?.cancel()
    }

    override fun close() = cancel()
}
