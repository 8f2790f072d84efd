/*
 * Records how far an OkHttp call got, so a failure can be classified, and forwards the call's
 * failure to a callback. dnsEnd already moves the phase to connect, so a failure right after
 * lookup counts as a connect failure.
 */
package app.chat

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener

/**
 * Event listener of one call: remembers how far the call got ([phase]) and reports its failure.
 */
class CallTag(private val onFailure: (Call, IOException) -> Unit) : EventListener() {
    /**
     * Volatile so a phase written from an event callback is visible to the reading thread.
     */
    @Volatile
    var phase: String = NetworkErrorClassifier.PHASE_START
        private set

    override fun dnsStart(call: Call, domainName: String) {
        phase = NetworkErrorClassifier.PHASE_DNS
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        phase = NetworkErrorClassifier.PHASE_CONNECT
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        phase = NetworkErrorClassifier.PHASE_CONNECT
    }

    override fun requestHeadersStart(call: Call) {
        phase = NetworkErrorClassifier.PHASE_SENT
    }

    override fun callFailed(call: Call, ioe: IOException) = onFailure(call, ioe)
}
