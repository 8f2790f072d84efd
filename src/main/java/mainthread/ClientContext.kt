/*
 * Builds a main-looper coroutine dispatcher whose messages are asynchronous, plus the handler
 * factory behind it. createHandler uses the static createAsync from API 28 and a reflective
 * three-argument constructor before that. Any exception while building the dispatcher leaves
 * mainDispatcher null instead of failing object initialization.
 */
package mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object ClientContext {
    // Null when the main-looper handler could not be created.
    @JvmField
    val mainDispatcher: HandlerDispatcher? =
        runCatching { createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher() }
            .getOrNull()

    @Volatile private var choreographer: Choreographer? = null

    // With [async] set, messages posted through the handler are asynchronous.
    @JvmStatic
    fun createHandler(
        looper: Looper,
        async: Boolean,
    ): Handler =
        if (async) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // createAsync is static, so it is invoked with a null receiver; the result is cast
                // straight to Handler.
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            } else {
                // Only NoSuchMethodException falls back to a plain handler; other reflection
                // errors reach the caller, which for mainDispatcher means null.
                try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType,
                    ).newInstance(looper, null, true)
                } catch (e: NoSuchMethodException) {
                    // Hidden async constructor unavailable: use a plain handler
                    Handler(looper)
                }
            }
        } else {
            Handler(looper)
        }
}
