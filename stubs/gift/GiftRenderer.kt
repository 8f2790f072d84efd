// Stand-in for the gift animation renderer (an animation player that can't run here): a plain
// renderer that "plays" each loop for a fixed time and reports the end, so the project's code runs.
package gift

import android.os.Handler
import android.os.Looper

class GiftRenderer(private val loopMs: Long = 1_000L) {
    private val main = Handler(Looper.getMainLooper())
    private var finish: ((Boolean) -> Unit)? = null

    /** Plays the animation file count times; done(true) at the end, done(false) when stopped. */
    fun play(file: String, count: Int, fullScreen: Boolean, done: (Boolean) -> Unit) {
        stop()
        finish = done
        main.postDelayed({ end(true) }, loopMs * count.coerceAtLeast(1))
    }

    fun stop() = end(false)

    private fun end(played: Boolean) {
        val done = finish ?: return
        finish = null
        main.removeCallbacksAndMessages(null)
        done(played)
    }
}
