/*
 * Holds process-wide SDK state: the config, theme and host callback, plus a weak reference to the
 * container fragment on screen. Openers start LiveContainerActivity only once initialize has
 * stored a config, and createFragment builds the same container for embedding. Back and close go
 * to the last registered container, and wallet results arrive on the main thread.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import app.chat.ApiException
import app.ixlevan.IxleVanConfig
import app.ixlevan.IxleVanSeedKey
import app.logging.Logger
import bridge.SdkRuntime
import api.StartPage
import api.PresentationMode
import app.snapshot.EmbedMode
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Entry point of the native live SDK: configuration, the container callback, and the live
 * container shown full screen (LiveContainerActivity) or embedded (createFragment).
 */
object LiveSDK {
    @Volatile private var appContext: Context? = null
    @Volatile var config: LiveConfig? = null
        private set
    @Volatile var theme: LiveTheme = LiveTheme.LIGHT
        private set
    @Volatile var containerCallback: LiveContainerCallback? = null
        private set
    /**
     * Weak, so the SDK never keeps a discarded container alive.
     */
    private var current: WeakReference<LiveContainerFragment>? = null

    /** Repeatable: a new theme, or a new config (a new login generation) replaces the old one. */
    @JvmStatic
    fun initialize(context: Context, config: LiveConfig, theme: LiveTheme) {
        // Only the application context is kept, so an activity passed in is not held past its own
        // lifetime.
        appContext = context.applicationContext
        this.config = config
        this.theme = theme
        Logger.debugEnabled = config.debuggable
        SdkRuntime.initialize(context, config)
    }

    /**
     * The domain pool configuration from the host's settings (productCode, apiKey, provinceCode,
     * apiOrigins, cacheTtlSeconds, domainSnapshotUrls, resourceCdnApiListUrls, seedKeys
     * {kid: {publicKey, encryptionKey}}); null without settings.
     */
    @JvmStatic
    fun poolConfig(settings: Map<*, *>?): IxleVanConfig? {
        // Null settings yield null. Missing keys fall back to empty strings, empty lists, no seed
        // keys and a cache TTL of 300 seconds.
        settings ?: return null
        fun list(key: String) = (settings[key] as? List<*>).orEmpty().map { it.toString() }
        // The value of each seedKeys entry must be a map; any other value fails the cast below,
        // and poolConfig then throws ClassCastException.
        val keys = (settings["seedKeys"] as? Map<*, *>).orEmpty().entries.associate { (kid, key) ->
            val pair = key as Map<*, *>
            kid.toString() to IxleVanSeedKey(pair["publicKey"].toString(), pair["encryptionKey"].toString())
        }
        return IxleVanConfig(
            settings["productCode"]?.toString().orEmpty(), settings["apiKey"]?.toString().orEmpty(),
            settings["provinceCode"]?.toString().orEmpty(), list("apiOrigins"), keys,
            (settings["cacheTtlSeconds"] as? Number)?.toLong() ?: 300L, list("domainSnapshotUrls"), list("resourceCdnApiListUrls"),
        )
    }

    @JvmStatic
    fun setContainerCallback(callback: LiveContainerCallback?) {
        containerCallback = callback
    }

    /** Diamond balance of the logged-in account; the callback runs on the main thread. */
    @JvmStatic
    fun getWalletBalance(callback: WalletBalanceCallback) {
        // The callback is posted to the main looper whether the request succeeded or failed, with
        // code 0 and message success only on success.
        SdkRuntime.scope.launch(Dispatchers.IO) {
            var balance: Balance? = null
            var code = 0
            var message = "success"
            try {
                val wallet = SdkRuntime.account().wallet()
                balance = Balance(wallet.optLong("diamond"), wallet.optLong("diamond_debt"))
            } catch (e: Exception) {
                // An ApiException keeps its own code; any other exception maps to -1, and balance
                // stays null.
                code = (e as? ApiException)?.code ?: -1
                message = e.message ?: "wallet unavailable"
            }
            Handler(Looper.getMainLooper()).post { callback.onResult(code, message, balance) }
        }
    }

    @JvmStatic
    fun open(activity: Activity, theme: LiveTheme) = start(activity, theme, StartPage.HOME, EmbedMode.TOP_TABS)

    @JvmStatic
    fun openBottomTabs(activity: Activity, theme: LiveTheme) =
        start(activity, theme, StartPage.HOME, EmbedMode.BOTTOM_TABS)

    @JvmStatic
    fun openRecharge(activity: Activity, theme: LiveTheme) =
        start(activity, theme, StartPage.RECHARGE, EmbedMode.TOP_TABS)

    private fun start(activity: Activity, theme: LiveTheme, page: StartPage, embedMode: EmbedMode) {
        // If initialize has not run, this throws IllegalStateException with message
        // not_initialized before anything starts. Every opener here uses full-screen presentation.
        checkNotNull(config) { "not_initialized" }
        activity.startActivity(
            Intent(activity, LiveContainerActivity::class.java)
                .putExtras(LiveContainerFragment.arguments(theme, page, embedMode, PresentationMode.FULL_SCREEN))
        )
    }

    @JvmStatic
    fun createFragment(
        theme: LiveTheme,
        page: StartPage,
        embedMode: EmbedMode,
        presentationMode: PresentationMode
    ): Fragment = LiveContainerFragment().apply {
        arguments = LiveContainerFragment.arguments(theme, page, embedMode, presentationMode)
    }

    /** Back in the current container: true when the container handled it. */
    @JvmStatic
    fun handleBack(): Boolean = currentContainer()?.handleBack() ?: false

    /** Closes the current container. */
    @JvmStatic
    fun close() {
        currentContainer()?.close()
    }

    /**
     * A fragment no longer added to its activity counts as no container, so back and close then do
     * nothing and handleBack returns false.
     */
    internal fun currentContainer(): LiveContainerFragment? = current?.get()?.takeIf { it.isAdded }

    /**
     * The container calls this from onCreateView and onResume, so the most recently created or
     * resumed one becomes current.
     */
    internal fun setCurrent(fragment: LiveContainerFragment?) {
        current = fragment?.let { WeakReference(it) }
    }

    /**
     * Clears only when the fragment is still the current one, so a view torn down after another
     * container took over leaves that container in place.
     */
    internal fun clearCurrent(fragment: LiveContainerFragment) {
        if (current?.get() === fragment) current = null
    }

    fun interface WalletBalanceCallback {
        fun onResult(code: Int, message: String, balance: Balance?)
    }

    class Balance(val diamond: Long, val diamondDebt: Long)
}
