package app.chat

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException

/** Tells failures that never reached the server (safe to send elsewhere) from the others. */
object NetworkErrorClassifier {
    const val PHASE_START = "start"
    const val PHASE_DNS = "dns"
    const val PHASE_CONNECT = "connect"
    const val PHASE_SENT = "sent"

    /** True when the request was not cancelled and failed before it was sent. */
    fun isRetryable(error: IOException, phase: String, canceled: Boolean): Boolean =
        !canceled && (phase != PHASE_SENT ||
            isNetworkUnreachable(error, dnsFailed = false, connectFailed = false))

    /** True for DNS and connection failures, anywhere in the cause chain. */
    fun isNetworkUnreachable(error: Throwable, dnsFailed: Boolean, connectFailed: Boolean): Boolean {
        if (dnsFailed || connectFailed) return true
        return generateSequence(error) { it.cause }.take(8).any {
            it is UnknownHostException || it is ConnectException || it is NoRouteToHostException ||
                (it is SocketException && it.message?.contains("unreachable", ignoreCase = true) == true)
        }
    }
}
