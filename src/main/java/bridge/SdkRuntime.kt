package bridge

import android.content.Context
import com.zb.live.sdk.LiveConfig
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The process-wide runtime behind the SDK: the account, the services the page's bridge and the
 * features use, and the events sent to the page.
 */
object SdkRuntime {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var appContext: Context? = null
    @Volatile private var liveConfig: LiveConfig? = null
    @Volatile private var account: SdkAccount? = null
    private val listeners = CopyOnWriteArrayList<(String, Map<String, Any?>) -> Unit>()

    /** Sets the runtime up for a config; a new config (new login generation) gets a new account. */
    fun initialize(context: Context, config: LiveConfig) {
        appContext = context.applicationContext
        if (config === liveConfig) return
        liveConfig = config
        val next = SdkAccount(config, config.apiBaseUrl)
        account = next
        scope.launch(Dispatchers.IO) { next.ensureAccessToken() }
    }

    fun requireAppContext(): Context = appContext ?: throw IllegalStateException("not_initialized")

    fun requireLiveConfig(): LiveConfig = liveConfig ?: throw IllegalStateException("not_initialized")

    fun account(): SdkAccount = account ?: throw IllegalStateException("not_initialized")

    fun metrics(): Metrics = Metrics(requireAppContext())

    /** Sends an event to every page listening. */
    fun emit(event: String, data: Map<String, Any?>) = listeners.forEach { it(event, data) }

    fun addListener(listener: (String, Map<String, Any?>) -> Unit) = listeners.add(listener)

    fun removeListener(listener: (String, Map<String, Any?>) -> Unit) = listeners.remove(listener)
}
