package bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.call.CallEventFilter
import app.call.CallSession
import app.chat.ChatApiClient
import app.chat.ApiException
import app.feed.FeedRoom
import app.im.ImManager
import app.live.LiveRoomCoordinator
import app.player.PlayerController
import app.rtc.CallSlot
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveSDK
import com.zb.live.sdk.RoomSelectListener
import com.zb.live.sdk.feed.FeedController
import com.zb.live.sdk.onevone.OnevoneCallActivity
import gift.GiftPlayer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * The process-wide runtime behind the SDK: the account, the services the page's bridge and the
 * features use, and the events sent to the page.
 */
object SdkRuntime {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var appContext: Context? = null
    /** The HTTP client the account and the domain pool build on (a host may give its own, e.g. its trust). */
    @Volatile var httpClient: OkHttpClient = ChatApiClient.clientFactory.createClient()
    @Volatile private var liveConfig: LiveConfig? = null
    @Volatile private var account: SdkAccount? = null
    private val listeners = CopyOnWriteArrayList<(String, Map<String, Any?>) -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    private var rtc: CallSlot? = null
    private var gifts: GiftPlayer? = null
    private var coordinator: LiveRoomCoordinator? = null
    private var im: ImManager? = null
    private val tickets = AtomicLong()
    @Volatile private var currentTicket: ImRoomIntentTicket? = null
    @Volatile private var imStarted = false

    /** The room-entry gate of the container showing the page: (action, entryId, ready). */
    @Volatile var entryGate: ((String, String, (Boolean) -> Unit) -> Unit)? = null
    @Volatile var onFeedRefresh: (() -> Unit)? = null
    @Volatile var onFeedVisible: ((Boolean) -> Unit)? = null
    @Volatile var onPageRendered: ((String, Boolean) -> Unit)? = null
    @Volatile var onHostTabSwitch: ((String) -> Unit)? = null
    @Volatile var onPanelOpen: ((Boolean) -> Unit)? = null
    @Volatile var onHorizontalGestureLock: ((Boolean) -> Unit)? = null
    @Volatile var onScreenCapturePage: ((String, Boolean) -> Unit)? = null
    @Volatile var onPrepareSecondary: ((String, (Boolean) -> Unit) -> Unit)? = null

    /** A room the IM may join: only the latest ticket is current. */
    class ImRoomIntentTicket(val businessRoomId: String?, val generation: Long)

    /** What the IM has of a connection: whether one exists, was started, is connected, its state. */
    class ImConnection(val exists: Boolean?, val isStarted: Boolean, val isConnected: Boolean, val state: ImManager.RoomState?)

    /** Sets the runtime up for a config; a new config (new login generation) gets a new account. */
    fun initialize(context: Context, config: LiveConfig) {
        appContext = context.applicationContext
        if (config === liveConfig) return
        liveConfig = config
        ImManager.debugLogging = config.debuggable
        app.rtc.Logger.INSTANCE.setDebugEnabled(config.debuggable)
        val next = SdkAccount(config, config.apiBaseUrl, context.applicationContext, httpClient, scope)
        account = next
        // Another account: its rooms, IM and media start afresh.
        synchronized(this) {
            im?.shutdown()
            im = null
            coordinator?.exitRoom()
            coordinator = null
            rtc?.leaveChannel()
        }
        currentTicket = null
        imStarted = false
        scope.launch(Dispatchers.IO) { next.ensureAccessToken() }
    }

    fun requireAppContext(): Context = appContext ?: throw IllegalStateException("not_initialized")

    fun requireLiveConfig(): LiveConfig = liveConfig ?: throw IllegalStateException("not_initialized")

    fun account(): SdkAccount = account ?: throw IllegalStateException("not_initialized")

    fun metrics(): Metrics = Metrics(requireAppContext())

    /** The live room's RTC manager. */
    @Synchronized
    fun rtc(): CallSlot = rtc ?: CallSlot(requireAppContext()).also {
        it.setErrorCallback { message -> emit("live_rtcError", mapOf("message" to message)) }
        it.setTokenCallback { roomId -> emit("live_rtcTokenNeeded", mapOf("roomId" to roomId)) }
        rtc = it
    }

    @Synchronized
    fun giftPlayer(): GiftPlayer = gifts ?: GiftPlayer(requireAppContext()).also { gifts = it }

    fun roomEntryGate(): ((String, String, (Boolean) -> Unit) -> Unit)? = entryGate

    fun hostActions(): HostActions = HostActions(requireAppContext())

    /** The feed and room coordinator; null before the SDK is initialized. */
    @Synchronized
    fun feedCoordinator(): LiveRoomCoordinator? {
        coordinator?.let { return it }
        if (appContext == null) return null
        val feed = FeedController()
        val player = PlayerController(rtc()) { account().agoraAppId() }
        val created = LiveRoomCoordinator(feed, player)
        val settled = RoomSelectListener(created)
        feed.onCurrentRoom = { room ->
            player.play(room)
            settled(room, feed.currentIndex())
        }
        return created.also { wire(it); coordinator = it }
    }

    private fun wire(coordinator: LiveRoomCoordinator) {
        var lastMode = coordinator.mode()
        coordinator.onRoomChanged = { state ->
            emit("live_state", state.toMap())
            if (state.mode != lastMode) {
                lastMode = state.mode
                main.post { LiveSDK.containerCallback?.onModeChanged(state.mode.name.lowercase()) }
            }
        }
        coordinator.onRoomEntered = { room, session -> emit("live_roomEntered", session.toMap() + ("feedRoomId" to room.roomId)) }
        coordinator.onRoomSwitched = { room, session -> emit("live_roomSwitched", session.toMap() + ("feedRoomId" to room.roomId)) }
        coordinator.onEnterFailed = { room: FeedRoom, message: String, code: Int, switching: Boolean ->
            emit("live_enterFailed", mapOf("roomId" to room.roomId, "message" to message, "code" to code, "switch" to switching))
        }
        coordinator.onExit = { emit("live_exit", emptyMap()) }
        coordinator.onError = { message -> emit("live_error", mapOf("message" to message)) }
        coordinator.onSwitchChanged = { switching -> emit("live_switching", mapOf("switching" to switching)) }
        coordinator.onRecommendFeed = { emit("live_needFeed", emptyMap()) }
    }

    // ---- IM of the room ----

    private fun imManager(): ImManager = synchronized(this) {
        im ?: ImManager(requireAppContext()).also { manager ->
            manager.setMessageCallback { emit("im_roomMessage", it) }
            manager.setCustomEventCallback {
                if (CallEventFilter.instance.isHandled(it)) OnevoneCallActivity.onCallEvent(CallEventFilter.instance.extractCallId(it))
                emit("im_customEvent", it)
            }
            manager.setEventCallback { emit("im_message", it) }
            manager.setStateCallback { emit("im_state", stateMap(it)) }
            manager.setLogoutCallback { scope.launch(Dispatchers.IO) { renewImToken(manager) } }
            im = manager
        }
    }

    private fun renewImToken(manager: ImManager) {
        runCatching { account().imToken() }
            .onSuccess(manager::updateToken)
            .onFailure { app.logging.Logger.warn("SdkRuntime", "IM token renewal failed", it) }
    }

    private fun stateMap(state: ImManager.RoomState): Map<String, Any?> = mapOf(
        "account" to state.account, "room" to state.room, "userId" to state.userId,
        "roomId" to state.joinedRoomId, "desiredRoomId" to state.desiredRoomId,
        "errorCode" to state.errorCode, "errorKind" to state.errorKind, "recoverable" to state.recoverable,
    )

    /** A new ticket for the room; earlier tickets stop being current. */
    fun createRoomTicket(roomId: String): ImRoomIntentTicket =
        ImRoomIntentTicket(roomId, tickets.incrementAndGet()).also { currentTicket = it }

    fun isTicketCurrent(ticket: ImRoomIntentTicket): Boolean = ticket === currentTicket

    /** The IM leaves the room of the current ticket (for that room, or any room when blank). */
    fun cancelImRoomIntent(roomId: String) {
        val ticket = currentTicket ?: return
        if (roomId.isNotBlank() && ticket.businessRoomId != roomId) return
        currentTicket = null
        synchronized(this) { im }?.cancelPendingJoin(ticket.generation)
    }

    /**
     * Signs the IM in with the room's credentials and joins its chat room, while the ticket is
     * current and the credentials still valid. False when something is missing or stale.
     */
    fun startImAfterRoomEnter(
        ticket: ImRoomIntentTicket?,
        appKey: String,
        userId: String,
        token: String,
        tokenExpireAt: Int,
        chatroomId: String,
        isCredentialValid: () -> Boolean,
    ): Boolean {
        if (ticket != null && !isTicketCurrent(ticket)) return false
        if (listOf(appKey, userId, token, chatroomId).any { it.isBlank() } || !isCredentialValid()) return false
        val manager = imManager()
        imStarted = true
        manager.connect(appKey, userId, token)
        manager.bindRoom(chatroomId, ticket?.generation ?: tickets.incrementAndGet())
        return true
    }

    /** The IM connection, reconnecting one that was started and dropped. */
    fun ensureImConnectedIfExisting(): ImConnection {
        val manager = synchronized(this) { im } ?: return ImConnection(false, false, false, null)
        val state = manager.roomState
        val connected = state.account == "connected"
        if (imStarted && !connected) manager.renewConnection()
        return ImConnection(true, imStarted, connected, state)
    }

    /** Sends the IM state to the page again. */
    fun replayImState() {
        synchronized(this) { im }?.let { emit("im_state", stateMap(it.roomState)) }
    }

    // ---- one-to-one call ----

    /** Creates the call on the server and opens the call screen; throws when it can't be made. */
    suspend fun startCall(params: JSONObject) {
        val anchorId = params.optString("anchorId").ifBlank { params.optString("anchor_id") }
        val kind = params.optString("kind", "voice")
        if (anchorId.isBlank() || kind !in setOf("voice", "video")) throw ApiException(400, "anchorId and kind required")
        val call = CallSession(
            requireAppContext(), anchorId, kind,
            rtcFactory = { throw IllegalStateException("call screen not open") },
            changedListener = {},
            presentation = params.optJSONObject("presentation") ?: JSONObject(),
        )
        try {
            call.prepareForOpen()
        } catch (error: Exception) {
            call.dispose()
            throw error
        }
        OnevoneCallActivity.open(requireAppContext(), call, kind)
    }

    // ---- the host's part ----

    fun openCustomerService(url: String) = hostActions().openCustomerService(url)

    /** The page asks to close: the container closes. */
    fun closeApp() {
        main.post { LiveSDK.close() }
    }

    /** Sends an event to every page listening. */
    fun emit(event: String, data: Map<String, Any?>) = listeners.forEach { it(event, data) }

    fun addListener(listener: (String, Map<String, Any?>) -> Unit) = listeners.add(listener)

    fun removeListener(listener: (String, Map<String, Any?>) -> Unit) = listeners.remove(listener)
}
