package com.zb.live.sdk

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import api.StartPage
import api.PresentationMode
import app.h5.H5Info
import app.live.LiveMode
import app.logging.Logger
import app.snapshot.EmbedMode
import app.snapshot.EmbedPolicy
import app.snapshot.HostSecondaryReturnPoint
import app.snapshot.PageLevel
import app.snapshot.WindowSnapshotCapture
import app.snapshot.WindowSnapshotCover
import bridge.NavigationMode
import bridge.SdkRuntime
import com.zb.live.web.LiveGestureFrameLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The live container: the H5 page in the WebView `live_webview` over the room's video, its JS
 * bridge, the page hooks it installs on the runtime, room-entry presentation and secondary pages
 * (moved full screen over a window snapshot while the page changes).
 */
class LiveContainerFragment : Fragment() {
    lateinit var webView: WebView
        private set
    lateinit var bridge: LiveJsBridge
        private set
    var viewsReady = false
        private set
    var gestureRoot: LiveGestureFrameLayout? = null
        private set
    val roomEntryPresentation = RoomEntryPresentation()
    lateinit var containerPage: ContainerPage
        private set
    var h5BaseUrl = ""
    var entryLoadGeneration = 0
        private set
    var secondaryTransitionInFlight = false
    var secondaryEntryPainted = false
        private set
    var screenCapturePage = ""
        private set
    var screenCaptureRoomVisible = false
        private set
    var secondaryWindowTransition: SecondaryWindowTransition? = null
        private set
    private lateinit var feedView: TextureView
    private lateinit var host: FrameLayout
    private var roomMode = false
    private var secondary = false
    private var returnPoint: HostSecondaryReturnPoint? = null
    private var pendingSecondary: ((Boolean) -> Unit)? = null
    private var pickDone: ((String?, String?) -> Unit)? = null
    private lateinit var picker: ActivityResultLauncher<String>
    private val modeScript by lazy { RoomModeScriptRunner(this) }
    private var secondaryHook: ReadyPageDispatcher? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        containerPage = ContainerPage(
            enumArg(args?.getString(ARG_THEME), LiveTheme.LIGHT),
            enumArg(args?.getString(ARG_PAGE), StartPage.HOME),
            enumArg(args?.getString(ARG_EMBED), EmbedMode.TOP_TABS),
            enumArg(args?.getString(ARG_PRESENTATION), PresentationMode.AUTOMATIC),
        )
        picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val done = pickDone ?: return@registerForActivityResult
            pickDone = null
            if (uri == null) done(null, null) else SdkRuntime.scope.launch(Dispatchers.IO) { copyUriAndReport(this@LiveContainerFragment, uri, done) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        host = FrameLayout(requireContext())
        val root = LiveGestureFrameLayout(requireContext())
        // The room's video plays behind the page.
        feedView = TextureView(requireContext())
        root.addView(feedView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        SdkRuntime.rtc().showFeedIn(feedView)
        webView = WebView(requireContext()).apply {
            id = R.id.live_webview
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
            webViewClient = WebViewClient()
        }
        bridge = LiveJsBridge(webView)
        webView.addJavascriptInterface(bridge, "ZbLiveBridge")
        bridge.attach()
        root.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        host.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        gestureRoot = root
        viewsReady = true
        LiveSDK.setCurrent(this)
        installHooks()
        loadEntry()
        return host
    }

    override fun onResume() {
        super.onResume()
        LiveSDK.setCurrent(this)
        installHooks()
    }

    override fun onDestroyView() {
        viewsReady = false
        bridge.detach()
        LiveSDK.clearCurrent(this)
        secondaryWindowTransition?.end()
        // The hooks are dropped only while they are still this container's.
        if (SdkRuntime.onPrepareSecondary === secondaryHook) uninstallHooks()
        super.onDestroyView()
    }

    /** The page hooks of the runtime lead to this container. */
    private fun installHooks() {
        val activity = activity ?: return
        SdkRuntime.entryGate = EntryActionDispatcher(activity, this)
        SdkRuntime.onPrepareSecondary = ReadyPageDispatcher(activity, this).also { secondaryHook = it }
        SdkRuntime.onScreenCapturePage = PageStateDispatcher(webView, this)
        SdkRuntime.onPageRendered = PageRenderedDispatcher(webView, this)
        SdkRuntime.onHostTabSwitch = { direction ->
            main.post {
                LiveSDK.containerCallback?.onHostTabSwitchRequested(if (direction == "next") LiveTabDirection.NEXT else LiveTabDirection.PREVIOUS)
            }
        }
        SdkRuntime.onPanelOpen = { open -> main.post { gestureRoot?.panelOpen = open } }
        SdkRuntime.onHorizontalGestureLock = { locked -> main.post { gestureRoot?.horizontalGestureLocked = locked } }
        SdkRuntime.onFeedRefresh = { SdkRuntime.feedCoordinator()?.reloadRoom("", true) }
        SdkRuntime.onFeedVisible = { visible -> main.post { feedView.visibility = if (visible) View.VISIBLE else View.INVISIBLE } }
        SdkRuntime.feedCoordinator()?.let { coordinator ->
            coordinator.onModeChangedInContainer = { mode -> main.post { setRoomMode(mode == LiveMode.ROOM) } }
        }
    }

    private fun uninstallHooks() {
        SdkRuntime.entryGate = null
        SdkRuntime.onPrepareSecondary = null
        SdkRuntime.onScreenCapturePage = null
        SdkRuntime.onPageRendered = null
        SdkRuntime.onHostTabSwitch = null
        SdkRuntime.onPanelOpen = null
        SdkRuntime.onHorizontalGestureLock = null
        SdkRuntime.onFeedRefresh = null
        SdkRuntime.onFeedVisible = null
    }

    /** Loads the H5 page of the current release. */
    private fun loadEntry() {
        val generation = ++entryLoadGeneration
        SdkRuntime.scope.launch(Dispatchers.IO) {
            val release = runCatching { SdkRuntime.account().h5Release() }
                .onFailure { Logger.warn(TAG, "H5 release unavailable", it) }.getOrNull() ?: return@launch
            val info = H5Info(release.optLong("version_code"), release.optString("version_name"))
            withContext(Dispatchers.Main) { loadEntryPage(this@LiveContainerFragment, generation, info, release.getString("url")) }
        }
    }

    /** The page's live module needs the feed coordinator: it is set up with the page. */
    fun enterLiveModuleIfNeeded(info: H5Info) {
        Logger.debug(TAG, "H5 ${info.versionName} (${info.versionCode}) at $h5BaseUrl")
        if (containerPage.startPage == StartPage.HOME) SdkRuntime.feedCoordinator()
    }

    private fun setRoomMode(value: Boolean) {
        roomMode = value
        modeScript(value)
    }

    fun isInRoomMode(): Boolean = roomMode

    /** Drops a room entry the page gave up. */
    fun cancelPendingRoomEntry(entryId: String) {
        if (roomEntryPresentation.cancel(entryId)) secondaryWindowTransition?.end()
    }

    /**
     * Prepares a secondary page (a room entry is one): an embedded container whose page must
     * show full screen is moved over the window (unless it is there already), under a snapshot of
     * the window while it moves.
     * ready(true) once the page can be shown.
     */
    fun prepareSecondaryPresentation(page: String, ready: (Boolean) -> Unit) {
        if (secondaryTransitionInFlight) return ready(false)
        val activity = activity ?: return ready(false)
        val root = gestureRoot ?: return ready(false)
        val embedded = activity !is LiveContainerActivity
        val fullPage = embedded && containerPage.presentation != PresentationMode.EMBEDDED &&
            EmbedPolicy.instance.requiresFullPage(
                containerPage.presentation == PresentationMode.FULL_SCREEN,
                if (containerPage.embedMode == EmbedMode.BOTTOM_TABS) NavigationMode.BOTTOM_TABS else NavigationMode.TOP_TABS,
                containerPage.embedMode,
                PageLevel.SECONDARY,
            )
        secondaryEntryPainted = false
        returnPoint = runCatching {
            val history = webView.copyBackForwardList()
            HostSecondaryReturnPoint(history.currentIndex, webView.url.orEmpty(), page)
        }.getOrNull()
        secondary = true
        notifySecondaryLifecycle(SecondaryEnterNotifier)
        notifyHostPageLevel()
        if (!fullPage || root.parent !== host) {
            notifySecondaryLifecycle(SecondaryEnteredNotifier)
            return ready(true)
        }
        pendingSecondary = ready
        secondaryTransitionInFlight = true
        val target = activity.findViewById<View>(android.R.id.content) as FrameLayout
        val transition = SecondaryWindowTransition(target).also { secondaryWindowTransition = it }
        transition.capture(activity.window) {
            SecondaryPresentRunnable(host, root, target, this, page).invoke()
        }
    }

    /** The page left its secondary page: the container goes back where it was. */
    private fun exitSecondary() {
        if (!secondary) return
        secondary = false
        notifySecondaryLifecycle { it.willExitSecondary() }
        val root = gestureRoot
        if (root != null && root.parent !== host) {
            (root.parent as? ViewGroup)?.removeView(root)
            host.addView(root, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            recoverSurfaceAfterWindowMove()
        }
        secondaryWindowTransition?.end()
        syncHostVisibility()
        notifyHostPageLevel()
        notifySecondaryLifecycle { it.didExitSecondary() }
    }

    fun completeSecondaryPreparation(ready: Boolean) {
        secondaryTransitionInFlight = false
        pendingSecondary?.invoke(ready)
        pendingSecondary = null
    }

    fun notifyHostPageLevel() {
        val level = if (secondary) PageLevel.SECONDARY else PageLevel.PRIMARY
        LiveSDK.containerCallback?.onPageLevelChanged(level)
    }

    fun notifySecondaryLifecycle(event: (LiveContainerCallback) -> Unit) {
        LiveSDK.containerCallback?.let(event)
    }

    /** The page drew its secondary page: the snapshot over the move can go. */
    fun onSecondaryPageRendered(page: String, roomVisible: Boolean) {
        secondaryEntryPainted = true
        updateScreenCaptureState(page, roomVisible)
        if (!secondaryTransitionInFlight) secondaryWindowTransition?.end()
    }

    /** The room's video may not be captured while it shows. */
    fun updateScreenCaptureState(page: String, isRoomMode: Boolean) {
        screenCapturePage = page
        screenCaptureRoomVisible = isRoomMode
        val window = activity?.window ?: return
        if (isRoomMode) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /** The place the container had stays empty (not drawn) while its page shows full screen. */
    fun syncHostVisibility() {
        host.visibility = if (gestureRoot?.parent === host || !secondary) View.VISIBLE else View.INVISIBLE
    }

    /** A moved TextureView gets a new surface: the room's video is bound to it again. */
    fun recoverSurfaceAfterWindowMove() {
        SdkRuntime.rtc().showFeedIn(feedView)
    }

    /** Lets the user pick a file of the mime type; done(path of a copy in the cache, error). */
    fun pickMedia(mimeType: String, done: (String?, String?) -> Unit) {
        pickDone?.invoke(null, "cancelled")
        pickDone = done
        picker.launch(mimeType)
    }

    /** Copies the picked content into the cache; its path. */
    fun copyUriToCache(uri: Uri): String? {
        val resolver = requireContext().contentResolver
        val name = uri.lastPathSegment?.substringAfterLast('/')?.replace(Regex("[^A-Za-z0-9._-]"), "_") ?: "media"
        val target = File(File(requireContext().cacheDir, "picked").apply { mkdirs() }, "${System.currentTimeMillis()}_$name")
        resolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } } ?: return null
        return target.path
    }

    /**
     * Back: a secondary page goes back to where it was opened (then the container leaves it),
     * otherwise back in the page history; false when the page is at its start.
     */
    fun handleBack(): Boolean {
        if (!viewsReady) return false
        if (secondary) {
            val point = returnPoint
            val steps = runCatching {
                val history = webView.copyBackForwardList()
                point?.remainingSteps(history.currentIndex, history.getItemAtIndex(point.historyIndex)?.url)
            }.getOrNull()
            if (steps != null && steps < 0) webView.goBackOrForward(steps)
            exitSecondary()
            return true
        }
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    /** A full-screen container finishes; an embedded one asks the host to close it. */
    fun close() {
        val host = activity
        if (host is LiveContainerActivity) host.finish() else LiveSDK.containerCallback?.onRequestClose()
    }

    /** The snapshot cover over the window while the page moves full screen. */
    inner class SecondaryWindowTransition(private val target: FrameLayout) {
        private val cover = WindowSnapshotCover(target.context)
        private var cancel: (() -> Unit)? = null

        fun capture(window: android.view.Window, then: () -> Unit) {
            target.addView(cover, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            cancel = WindowSnapshotCapture(WindowSnapshotCapture.DefaultCopier.instance, main).captureWindow(window) { bitmap ->
                cancel = null
                if (bitmap != null) cover.setSnapshot(bitmap)
                then()
            }
        }

        /** The page view joins the cover: its current picture shows until the page is painted. */
        fun attachView(view: View) = cover.captureFrom(view)

        fun end() {
            cancel?.invoke()
            cancel = null
            cover.clearSnapshot()
            (cover.parent as? ViewGroup)?.removeView(cover)
            if (secondaryWindowTransition === this) secondaryWindowTransition = null
        }
    }

    private inline fun <reified T : Enum<T>> enumArg(name: String?, fallback: T): T =
        enumValues<T>().firstOrNull { it.name == name } ?: fallback

    companion object {
        private const val TAG = "LiveContainerFragment"
        private const val ARG_THEME = "theme"
        private const val ARG_PAGE = "page"
        private const val ARG_EMBED = "embedMode"
        private const val ARG_PRESENTATION = "presentationMode"

        fun arguments(theme: LiveTheme, page: StartPage, embedMode: EmbedMode, presentation: PresentationMode) =
            Bundle().apply {
                putString(ARG_THEME, theme.name)
                putString(ARG_PAGE, page.name)
                putString(ARG_EMBED, embedMode.name)
                putString(ARG_PRESENTATION, presentation.name)
            }
    }
}
