package gift

import android.content.Context
import app.logging.Logger
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Gift animations: preloads the files into the cache (events first), plays one animation at a
 * time (the latest play replaces the one playing) and tells the caller whether it played to the end.
 */
class GiftPlayer(context: Context, private val renderer: GiftRenderer = GiftRenderer()) {
    private class Job(val url: String, val priority: GiftPriority, val order: Long) : Comparable<Job> {
        override fun compareTo(other: Job) = compareValuesBy(this, other, { it.priority.ordinal }, { it.order })
    }

    private val dir = File(context.cacheDir, "gifts").apply { mkdirs() }
    private val client = OkHttpClient()
    private val queue = PriorityBlockingQueue<Job>()
    private val order = AtomicLong()

    init {
        thread(isDaemon = true, name = "gift-preload") {
            while (true) runCatching { download(queue.take().url) }.onFailure { Logger.warn(TAG, "preload failed", it) }
        }
    }

    fun preload(urls: List<String>, priority: GiftPriority) {
        urls.filter { it.startsWith("http") && !cached(it).exists() }
            .forEach { queue.add(Job(it, priority, order.incrementAndGet())) }
    }

    /** Plays url count times; played(false) when it can't play or is stopped. Main thread. */
    fun play(url: String, count: Int, fullScreen: Boolean, played: (Boolean) -> Unit) {
        if (url.isBlank()) return played(false)
        val file = cached(url).takeIf { it.exists() }?.path ?: url
        renderer.play(file, count, fullScreen, played)
    }

    fun stop() = renderer.stop()

    /** Drops the preloads and stops what plays (leaving the room). */
    fun cancelAll() {
        queue.clear()
        renderer.stop()
    }

    private fun cached(url: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        return File(dir, digest.joinToString("") { "%02x".format(it) })
    }

    private fun download(url: String) {
        val target = cached(url)
        if (target.exists()) return
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return
            val part = File(target.path + ".part")
            part.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            part.renameTo(target)
        }
    }

    private companion object {
        const val TAG = "GiftPlayer"
    }
}
