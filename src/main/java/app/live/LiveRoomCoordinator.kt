/*
 * Coordinates moving between a scrolling feed of live rooms and one entered room, and keeps mode,
 * display state, the current room and its enter session in volatile fields shared by Main and
 * SdkRuntime.scope coroutines. Entry starts when the pager settles or a caller requests it, passes
 * canStartEnter, then startRoomFlow fetches the enter session on IO, joins IM alongside a player
 * readiness check, applies the access gate and commits ROOM state before firing callbacks. A
 * generation counter is the ordering rule: every new flow, exit and reset increments it, and each
 * async stage re-checks it with the pager's room so an outdated attempt stops quietly. Exit and
 * reset cancel the pending jobs and IM intent and return the state to FEED.
 */
package app.live

import app.chat.ApiException
import app.feed.FeedContext
import app.feed.FeedRoom
import app.feed.RtcDebugSink
import app.logging.Logger
import app.player.PlayerController
import bridge.SdkRuntime
import com.zb.live.sdk.feed.FeedController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Callbacks raised inside startRoomFlow's coroutine run in SdkRuntime.scope's own context, while
 * exitToFeedInternal posts its state change and callbacks to Dispatchers.Main, so listeners should
 * not assume one thread.
 */
class LiveRoomCoordinator(
    internal val feedController: FeedController,
    internal val playerController: PlayerController,
) {
    /**
     * Room whose session has been committed; set only by applyRoomEntered and cleared on exit or
     * reset.
     */
    @Volatile
    private var currentRoom: FeedRoom? = null
    /**
     * Enter session for currentRoom; syncChatSession replaces it with a copy carrying fresh chat
     * and IM fields.
     */
    @Volatile
    internal var currentSession: LiveEnterSession? = null
    /**
     * FEED or ROOM; setFeedIndex and onPagerSettled do nothing unless this is ROOM.
     */
    @Volatile
    internal var mode = LiveMode.FEED
    /**
     * ERROR here hides all room capabilities in the snapshot and is the only state in which
     * errorMessage is exposed.
     */
    @Volatile
    private var displayMode = LiveContainerState.FEED_PREVIEW
    @Volatile
    private var sessionOnly = false
    /**
     * Cleared whenever a new enter flow starts and set on exit to the room just left.
     */
    @Volatile
    private var lastRoomId: String? = null
    @Volatile
    private var errorMessage: String? = null
    /**
     * IM intent ticket of the latest enter flow; nulled on exit and reset, and
     * resumeCurrentRoomChat refuses to rejoin without it.
     */
    @Volatile
    internal var roomAccess: SdkRuntime.ImRoomIntentTicket? = null

    /**
     * These jobs are not volatile; each is cancelled before being replaced, so at most one of each
     * kind is pending.
     */
    private var enterJob: Job? = null
    private var feedJob: Job? = null
    private var settleJob: Job? = null
    /**
     * Stale-attempt token: incremented by startRoomFlow, exitToFeedInternal and resetToFeed, so a
     * coroutine holding an older value fails isRoomStillCurrent.
     */
    internal val generation = AtomicInteger(0)

    var onRoomChanged: ((LiveContainerSnapshot) -> Unit)? = null
    var onRoomEntered: ((FeedRoom, LiveEnterSession) -> Unit)? = null
    var onRoomSwitched: ((FeedRoom, LiveEnterSession) -> Unit)? = null
    /**
     * Arguments are the room, the error message, the ApiException code (-1 for any other
     * exception) and whether the attempt was a switch.
     */
    var onEnterFailed: ((FeedRoom, String, Int, Boolean) -> Unit)? = null
    var onExit: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    /**
     * Receives the negation of "streaming" from notifyRoomSwitched, and false when the pager
     * settles on the room already entered.
     */
    var onSwitchChanged: ((Boolean) -> Unit)? = null
    var onRecommendFeed: (() -> Unit)? = null
    /** The container showing the page hears the mode (room or feed). */
    var onModeChangedInContainer: ((LiveMode) -> Unit)? = null

    fun mode(): LiveMode = mode

    /**
     * Builds the view of the current state from the volatile fields one by one, so values read
     * during a concurrent change may come from different moments.
     */
    fun snapshot(): LiveContainerSnapshot {
        val session = currentSession
        return LiveContainerSnapshot(
            mode,
            displayMode,
            session?.roomId ?: currentRoom?.roomId ?: feedController.currentRoom()?.roomId.orEmpty(),
            SdkRuntime.rtc().isPlaying(),
            if (mode == LiveMode.ROOM && displayMode != LiveContainerState.ERROR) {
                LiveRoomCapabilities.all()
            } else {
                LiveRoomCapabilities.none()
            },
            session,
            sessionOnly,
            errorMessage.takeIf { displayMode == LiveContainerState.ERROR },
            generation.get(),
            feedController.navState().snapshot(),
        )
    }

    /**
     * The pager index is only forwarded while in a room; in FEED the call is dropped.
     */
    fun setFeedIndex(index: Int) {
        if (mode != LiveMode.ROOM) {
            return
        }
        feedController.setFeedIndex(index)
    }

    /**
     * force makes exit run even in FEED, so the IM intent is still cancelled and the generation
     * still bumped.
     */
    fun exitRoom() {
        exitToFeedInternal(animateFeed = true, showError = false, force = true)
    }

    fun exitToFeed(animateFeed: Boolean = true, showError: Boolean = false) {
        exitToFeedInternal(animateFeed, showError, force = false)
    }

    /**
     * Unlike exitToFeedInternal, everything here happens synchronously on the caller's thread, the
     * player is not exited and no callback fires.
     */
    fun resetToFeed() {
        // The intent is cancelled for the committed room, else the pager's room, else the empty id
        // when neither exists.
        SdkRuntime.cancelImRoomIntent(currentRoom?.roomId ?: feedController.currentRoom()?.roomId ?: "")
        roomAccess = null
        // Bumping before cancelling ensures any in-flight coroutine that resumes before its
        // cancellation lands still sees itself as stale.
        generation.incrementAndGet()
        feedJob?.cancel()
        feedJob = null
        enterJob?.cancel()
        enterJob = null
        settleJob?.cancel()
        settleJob = null
        disconnectIm()
        mode = LiveMode.FEED
        feedController.reset()
        displayMode = LiveContainerState.FEED_PREVIEW
        currentRoom = null
        currentSession = null
        sessionOnly = false
        lastRoomId = null
    }

    /**
     * Decides whether the page the pager settled on needs an enter while a room is open.
     */
    fun onPagerSettled(room: FeedRoom) {
        if (mode != LiveMode.ROOM) {
            return
        }
        val index = feedController.currentIndex()
        RtcDebugSink.logEvent(
            event = "coord_pager_settled",
            index = index,
            roomId = room.roomId,
            sessionRoomId = currentSession?.roomId.orEmpty(),
            channel = SdkRuntime.rtc().currentChannel().orEmpty(),
            feedKey = RtcDebugSink.feedKey(feedController.feedSource(), index),
            detail = "last=${currentRoom?.roomId.orEmpty()} streamSettled=${feedController.isStreamSettled(room)}" +
                " primaryReady=${playerController.isPrimaryReady(room)}",
        )
        feedController.track(
            "coord_pager_settled",
            room.roomId,
            currentSession?.roomId.orEmpty(),
            "streamSettled=${feedController.isStreamSettled(room)}" +
                " primaryReadyOnTarget=${playerController.isPrimaryReady(room)} last=${currentRoom?.roomId.orEmpty()}",
        )
        // When true, the room is entered again even though the pager did not leave it.
        val restoreIm = RoomMatch.matchesTargetRoom(
            currentRoom?.roomId,
            room.roomId,
            displayMode == LiveContainerState.ERROR,
            roomAccess?.businessRoomId,
        )
        // Three cases re-enter: a different room, the ERROR state, or restoreIm; otherwise the
        // room is unchanged and only onSwitchChanged(false) is sent.
        if (currentRoom?.roomId != room.roomId || displayMode == LiveContainerState.ERROR || restoreIm) {
            if (restoreIm) {
                Logger.debug(TAG, "same-room settle restoring IM room=${room.roomId}")
            }
            // Any earlier debounced settle is dropped, so only the newest settled page can enter.
            settleJob?.cancel()
            // Debounce applies only when neither the stream has settled nor the primary player is
            // ready; with either one the enter starts at once.
            if (!feedController.isStreamSettled(room) && !playerController.isPrimaryReady(room)) {
                RtcDebugSink.logRoom(
                    event = "pager_settled_no_stream",
                    roomId = room.roomId,
                    detail = "hasCred=${room.hasCredentials} last=${currentRoom?.roomId.orEmpty()}",
                )
                // No stream yet: wait briefly so fast swipes don't trigger an enter per page.
                settleJob = SdkRuntime.scope.launch {
                    // Example: swiping A to B to C within 150 ms cancels B's job at C's settle,
                    // and the pager check below also drops B if it was already past the delay.
                    delay(150L)
                    if (feedController.currentRoom()?.roomId != room.roomId) {
                        RtcDebugSink.rejectEnter(room.roomId, "pager_moved")
                        Logger.debug(TAG, "drop debounced settle room=${room.roomId} pager moved")
                        return@launch
                    }
                    RtcDebugSink.logRoom(
                        event = "debounced_enter",
                        roomId = room.roomId,
                        detail = "hasCred=${room.hasCredentials} debounceMs=150",
                    )
                    enterRoom(room, switchRoom = true, notifySwitch = false)
                }
                return
            }
            enterRoom(room, switchRoom = true, notifySwitch = true)
            return
        }
        onSwitchChanged?.invoke(false)
    }

    /**
     * Pool updates are posted to Main and never block the caller.
     */
    fun applyFeedPool(roomId: String, feedContext: FeedContext, rooms: List<FeedRoom>, page: Int, hasMore: Boolean) {
        SdkRuntime.scope.launch(Dispatchers.Main) {
            feedController.applyPool(rooms, roomId, feedContext, true, page, hasMore)
        }
    }

    /**
     * An unresolved access state leaves the media gate untouched; only a resolved one is applied,
     * on Main.
     */
    suspend fun applyLiveAccessMediaGate(roomId: String, access: LiveAccessState, resolved: Boolean) {
        if (!resolved) {
            Logger.warn(TAG, "ROOM access media gate unresolved room=$roomId")
            return
        }
        withContext(Dispatchers.Main) {
            applyAccessMediaGate(access, roomId)
        }
        Logger.debug(TAG, "ROOM access media gate room=$roomId blocked=${!access.allowed} action=${access.nextAction}")
    }

    /**
     * Returns false when seamless enter is disabled in live config (reporting the error from a
     * separate coroutine) or when a non-switch enter targets the room already active.
     */
    fun canStartEnter(roomId: String, switching: Boolean): Boolean {
        if (!SdkRuntime.requireLiveConfig().seamlessEnter) {
            SdkRuntime.scope.launch {
                onError?.invoke("seamlessEnter disabled")
            }
            return false
        }
        // A switch skips the already-in-room check, which lets onPagerSettled enter the same room
        // again to recover from ERROR or restore IM.
        if (!switching && isCurrentRoomActive(roomId)) {
            Logger.debug(TAG, "enterRoom ignored — already in room=$roomId")
            RtcDebugSink.rejectEnter(roomId, "already_in_room")
            return false
        }
        return true
    }

    /**
     * The pager's room is read inside the coroutine, so it reflects the pager at run time rather
     * than at call time.
     */
    fun enterCurrentFeedRoom() {
        SdkRuntime.scope.launch {
            val room = feedController.currentRoom() ?: run {
                onError?.invoke("no current feed room")
                return@launch
            }
            if (isCurrentRoomActive(room.roomId)) {
                Logger.debug(TAG, "enterCurrentFeedRoom ignored — already in ${room.roomId}")
                return@launch
            }
            enterRoom(room)
        }
    }

    /**
     * The IM ticket is created synchronously here, before the flow coroutine starts.
     */
    fun enterRoom(room: FeedRoom, switchRoom: Boolean = false, notifySwitch: Boolean = true) {
        if (!canStartEnter(room.roomId, switchRoom)) {
            return
        }
        startRoomFlow(room, switchRoom, notifySwitch, SdkRuntime.createRoomTicket(room.roomId))
    }

    /**
     * Loads the target room into the pager, if needed, before entering; immediate requests start
     * without an IM ticket.
     */
    fun requestRoomEnter(
        roomId: String,
        feedContext: FeedContext?,
        rooms: List<FeedRoom>?,
        index: Int,
        prefetch: Boolean,
        immediate: Boolean,
        page: Int,
    ) {
        if (!canStartEnter(roomId, mode == LiveMode.ROOM)) {
            return
        }
        val ticket = if (immediate) null else SdkRuntime.createRoomTicket(roomId)
        feedJob?.cancel()
        // The generation is captured without incrementing, so any exit, reset or other flow
        // started while the pool is applied makes this request stale.
        val gen = generation.get()
        // Whether this is a switch is fixed by the mode at call time.
        val switching = mode == LiveMode.ROOM
        feedJob = SdkRuntime.scope.launch {
            // The target must be present in the supplied list; a null list or a missing id reports
            // an error and stops.
            val target = rooms?.firstOrNull { it.roomId == roomId }
            if (target == null) {
                onError?.invoke("room not found in feed")
                return@launch
            }
            val current = feedController.currentRoom()
            // If the pager already shows the room it is just activated; otherwise the pool is
            // applied only when a feed context was given.
            if (current?.roomId == roomId) {
                feedController.setActiveRoom(roomId)
            } else if (feedContext != null) {
                feedController.applyPool(rooms, roomId, feedContext, false, page, prefetch)
            }
            // Example: with no feed context and the pager on another room, nothing moves the
            // pager, so this check fails and no enter starts.
            if (!isRoomStillCurrent(gen, roomId)) {
                logStaleEnter(gen, roomId, "request_apply_pool_before_flow")
                return@launch
            }
            startRoomFlow(target, switchRoom = switching, notifySwitch = false, roomAccess = ticket)
        }
    }

    /**
     * Stores the ticket, bumps the generation so all earlier flows become stale, cancels the
     * previous enter job and starts a new one.
     */
    fun startRoomFlow(room: FeedRoom, switchRoom: Boolean, notifySwitch: Boolean, roomAccess: SdkRuntime.ImRoomIntentTicket?) {
        this.roomAccess = roomAccess
        val gen = generation.incrementAndGet()
        enterJob?.cancel()
        lastRoomId = null
        enterJob = SdkRuntime.scope.launch {
            RtcDebugSink.logRoom(
                event = "coord_enter_start",
                roomId = room.roomId,
                generation = gen,
                detail = "switch=$switchRoom notify=$notifySwitch",
            )
            try {
                enterRoomSessionOnly(room, gen, switchRoom, roomAccess)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure of an attempt that is already stale is dropped without changing state
                // or raising callbacks.
                if (!isRoomStillCurrent(gen, room.roomId)) {
                    return@launch
                }
                displayMode = LiveContainerState.ERROR
                errorMessage = error.message ?: "enter room failed"
                onError?.invoke(error.message ?: "enter room failed")
                // Errors other than ApiException, such as the IllegalStateException for a missing
                // session, report code -1.
                val code = (error as? ApiException)?.code ?: -1
                onEnterFailed?.invoke(room, errorMessage.orEmpty(), code, switchRoom)
                notifyStateChanged()
                // A room that refuses entry (6002) was claimed by its host: the feed drops it.
                if (code == 6002) {
                    claimedKickLog(room, feedController.currentIndex())
                    withContext(Dispatchers.Main) { claimedRoomStop(room, code) }
                }
            }
        }
    }

    /**
     * Runs the enter in stages, checking isRoomStillCurrent between them; each failed check logs
     * its stage name and returns without committing anything.
     */
    private suspend fun enterRoomSessionOnly(room: FeedRoom, gen: Int, switchRoom: Boolean, roomAccess: SdkRuntime.ImRoomIntentTicket?) {
        Logger.debug(TAG, "enterRoom sessionOnly room=${room.roomId} switch=$switchRoom gen=$gen")
        // Readiness is sampled before any network work, so a stream already playing counts even if
        // it stalls later.
        val streamingAtEnter = playerController.isPrimaryReady(room)
        disconnectIm()
        if (!isRoomStillCurrent(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_before_fetch")
            return
        }
        val entered = withContext(Dispatchers.IO) {
            // A failure to refresh the access token is ignored and the enter request is still
            // sent.
            runCatching { SdkRuntime.account().ensureAccessToken() }
            // A response without a data object becomes this exception, which startRoomFlow turns
            // into the ERROR state.
            fetchEnterSession(room) ?: throw IllegalStateException("enter room failed")
        }
        if (!isRoomStillCurrent(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_after_fetch")
            return
        }
        // Joins IM in parallel with the readiness check and returns only after the IM join
        // coroutine ends too; a throw from joinIm reaches startRoomFlow's handler.
        runWithRetry(
            session = entered,
            gen = gen,
            roomId = room.roomId,
            roomAccess = roomAccess,
            block = { streamingAtEnter || playerController.isPrimaryReady(room) },
        ) ?: return
        if (!isRoomStillCurrent(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_before_apply")
            return
        }
        // The access gate is applied before the pager is switched to the room.
        applyLiveAccessMediaGate(room.roomId, entered.liveAccess, entered.liveAccessResolved)
        withContext(Dispatchers.Main) {
            feedController.setActiveRoom(room.roomId)
        }
        if (!isRoomStillCurrent(gen, room.roomId)) {
            logStaleEnter(gen, room.roomId, "session_only_resync")
            return
        }
        // Readiness is sampled again here, so a stream that became ready during the fetch counts
        // as streaming.
        applyRoomEntered(room, entered, switchRoom, sessionOnly = true, streamingAtEnter = playerController.isPrimaryReady(room))
        // The entered room is kept in the feed and its preview pinned while the room lasts.
        withContext(Dispatchers.Main) {
            claimedRoomPersist(room)
            claimedRoomRetain(room)
        }
        feedController.track("coord_session_only_ok", room.roomId, entered.roomId, "switch=$switchRoom streamingAtEnter=$streamingAtEnter")
        RtcDebugSink.markSessionReady(entered.roomId, switchRoom, true)
        Logger.debug(TAG, "ROOM sessionOnly ready room=${entered.roomId} switch=$switchRoom gen=$gen")
    }

    /**
     * Commits ROOM state before notifying, so the snapshot sent by notifyStateChanged already
     * shows the new room and session.
     */
    private fun applyRoomEntered(room: FeedRoom, session: LiveEnterSession, switchRoom: Boolean, sessionOnly: Boolean, streamingAtEnter: Boolean) {
        this.sessionOnly = sessionOnly
        currentRoom = room
        currentSession = session
        mode = LiveMode.ROOM
        displayMode = LiveContainerState.LIVE_ROOM
        lastRoomId = null
        // The pager is moved only if it is not already on the room, keyed by the feed room's id
        // rather than the session's id.
        val flowRoom = feedController.currentRoom()
        if (flowRoom?.roomId != room.roomId) {
            feedController.setActiveRoom(room.roomId)
        }
        feedController.setInRoom(true)
        notifyStateChanged()
        // A switch raises onRoomSwitched, a first enter raises onRoomEntered; notifyRoomSwitched
        // runs in both cases.
        if (switchRoom) {
            onRoomSwitched?.invoke(room, session)
        } else {
            onRoomEntered?.invoke(room, session)
        }
        notifyRoomSwitched(room, streamingAtEnter)
    }

    /**
     * The account generation is read before hopping to Main, and the validity lambda compares it
     * again together with the room generation when IM connects; the result is whether the connect
     * started.
     */
    suspend fun connectActivatedChat(room: JSONObject): Boolean {
        val accountGeneration = SdkRuntime.account().accountGeneration
        // The checks run on Main against a snapshot, with the viewer's IM credentials the page
        // sent. roomMatch checks the account again, together with the room generation, when the
        // IM connects.
        val (session, gen, ticket) = withContext(Dispatchers.Main) {
            preparedChatConnect(accountGeneration, room)
        }
        return SdkRuntime.startImAfterRoomEnter(
            ticket = ticket,
            appKey = session.imAppKey,
            userId = session.imUserId,
            token = session.imToken,
            tokenExpireAt = session.imExpireAt.toInt(),
            chatroomId = session.imChannel,
            isCredentialValid = {
                SdkRuntime.account().accountGeneration == accountGeneration &&
                    isRoomStillCurrent(gen, session.roomId)
            },
        )
    }

    /**
     * On Main, replaces the session's chat and IM fields with those in room, throwing
     * IllegalArgumentException when the room, pager or account no longer match; without a session
     * or chat object it does nothing.
     */
    suspend fun syncChatSession(room: JSONObject) {
        withContext(Dispatchers.Main) {
            val session = currentSession ?: return@withContext
            if (mode != LiveMode.ROOM || session.roomId != room.optString("roomId")) {
                throw IllegalArgumentException("room changed")
            }
            // Passing the live generation means only the pager comparison inside
            // isRoomStillCurrent can fail here.
            if (!isRoomStillCurrent(generation.get(), session.roomId)) {
                throw IllegalArgumentException("room changed")
            }
            if (room.optString("accountId") != SdkRuntime.account().sessionJson().optString("accountSessionId")) {
                throw IllegalArgumentException("account changed")
            }
            val chat = LiveChat.fromJson(room.optJSONObject("chat")) ?: return@withContext
            // Both ids must parse as numbers and be positive; for example "0" parses but then
            // fails require with IllegalArgumentException.
            val sessionId = room.optString("sessionId").toLongOrNull() ?: throw IllegalStateException("invalid chat session")
            val playbackSessionId = room.optString("playbackSessionId").toLongOrNull()
                ?: throw IllegalStateException("invalid playback session")
            require(sessionId > 0 && playbackSessionId > 0)
            // When both ids are unchanged the session is kept even if the IM fields in room
            // differ.
            if (session.sessionId == sessionId && session.playbackSessionId == playbackSessionId) return@withContext
            // The copy keeps roomId and the RTC fields of the current session.
            currentSession = session.copy(
                sessionId = sessionId,
                imChannel = room.optString("imChannel"),
                imAppKey = room.optString("imAppKey"),
                imUserId = room.optString("imUserId"),
                imToken = room.optString("imToken"),
                imExpireAt = room.optLong("imExpireAt"),
                chat = chat,
                playbackSessionId = playbackSessionId,
            )
        }
    }

    fun restoreRecommendFeed() {
        SdkRuntime.scope.launch(Dispatchers.Main) {
            feedController.restoreRecommendFeed()
        }
    }

    fun setEntitlementLoading(roomId: String, requestId: String, loading: Boolean) {
        SdkRuntime.scope.launch(Dispatchers.Main) {
            feedController.acknowledgeRequest(requestId, roomId, loading)
        }
    }

    /**
     * Unlike the neighbouring pool and request calls, this and setRoomAccessible forward
     * synchronously on the caller's thread.
     */
    fun setGlobalLiveAccess(accessMode: String, entitled: Boolean) {
        feedController.reportAccessState(accessMode, entitled)
    }

    fun setRoomAccessible(roomId: String, accessible: Boolean) {
        feedController.updateMediaGate(roomId, accessible)
    }

    /** Moves the pager by delta rooms; in a room the room follows. */
    fun switchRoom(delta: Int) {
        // When roomAt returns null for the computed index, nothing moves.
        SdkRuntime.scope.launch(Dispatchers.Main) {
            val target = feedController.roomAt(feedController.currentIndex() + delta) ?: return@launch
            // The pager settling on the room (RoomSelectListener) enters it.
            feedController.setActiveRoom(target.roomId)
        }
    }

    fun reloadRoom(roomId: String, force: Boolean) {
        // A blank id falls back to the snapshot's room id, which can itself be empty.
        val targetRoomId = roomId.ifBlank { snapshot().roomId }
        feedController.reloadRoom(targetRoomId, force)
    }

    /**
     * Blocking enter request, called from Dispatchers.IO; it throws on any failure code, returns
     * null when data is absent and otherwise maps data to a session.
     */
    private fun fetchEnterSession(room: FeedRoom): LiveEnterSession? {
        val payload = SdkRuntime.account().request(
            "POST",
            "/room/api/v1/rooms/${room.roomId}/enter",
            body = JSONObject(),
        )
        val code = payload.optInt("code", -1)
        // A payload without _httpStatus counts as status 200, so only code decides success then.
        val httpStatus = payload.optInt("_httpStatus", 200)
        if (code != 0 || httpStatus !in 200..299) {
            val message = payload.optString("message").ifBlank { "enter failed code=$code" }
            if (code == 6002) {
                RtcDebugSink.logReject("enter_api_reject", room.roomId, code, "msg=$message")
            }
            // The HTTP status is carried only when code is 0. For example, code 0 with status 503
            // gives ApiException(503, message).
            throw ApiException(if (code == 0) httpStatus else code, message)
        }
        val data = payload.optJSONObject("data") ?: return null
        // The server's room_id wins when positive; 0 or a missing key keeps the feed room's id.
        val roomId = data.optLong("room_id", 0L).takeIf { it > 0L }?.toString() ?: room.roomId
        return LiveEnterSession(
            roomId = roomId,
            sessionId = data.optLong("session_id", 0L),
            rtcChannel = data.optString("rtc_channel").ifBlank { room.rtcChannel },
            rtcToken = data.optString("rtc_token").ifBlank { room.rtcToken },
            rtcUid = data.optInt("rtc_token_uid", room.rtcUid),
            hostUid = data.parseIntField("rtc_host_uid").takeIf { it > 0 }
                ?: data.parseIntField("host_rtc_uid").takeIf { it > 0 }
                ?: 0,
            imChannel = data.optString("im_group_id").ifBlank {
                data.optString("im_channel").ifBlank {
                    data.optJSONObject("im")?.optString("chatroom_id").orEmpty().ifBlank {
                        if (data.optJSONObject("chat") == null) roomId else ""
                    }
                }
            },
            imAppKey = data.optString("im_app_key")
                .ifBlank { data.optString("appkey") }
                .ifBlank { data.optString("app_key") }
                .ifBlank { data.optJSONObject("im")?.optString("appkey").orEmpty() }
                .ifBlank { data.optJSONObject("im")?.optString("app_key").orEmpty() },
            imUserId = data.opt("im_user_id")?.toString()?.takeIf { it != "null" }.orEmpty()
                .ifBlank { data.opt("userId")?.toString()?.takeIf { it != "null" }.orEmpty() }
                .ifBlank { data.opt("user_id")?.toString()?.takeIf { it != "null" }.orEmpty() }
                .ifBlank { data.optJSONObject("im")?.opt("userId")?.toString()?.takeIf { it != "null" }.orEmpty() }
                .ifBlank { data.optJSONObject("im")?.opt("user_id")?.toString()?.takeIf { it != "null" }.orEmpty() },
            imToken = data.optString("im_token").ifBlank { data.optJSONObject("im")?.optString("token").orEmpty() },
            imExpireAt = data.optJSONObject("im")?.optLong("expire_at", 0L) ?: 0L,
            chat = LiveChat.fromJson(data.optJSONObject("chat")),
            tokenExpireAt = data.optLong("token_expire_at", 0L),
            onlineCount = data.optInt("online_count", 0),
            playbackSessionId = data.optLong("playback_session_id", 0L),
            liveAccess = LiveAccessState.Companion().fromJson(data.optJSONObject("live_access")),
            liveAccessResolved = data.has("live_access") && !data.isNull("live_access"),
        )
    }

    /**
     * A streaming room marks the feed entry entered and sends false; a non-streaming one marks it
     * left and sends true.
     */
    private fun notifyRoomSwitched(room: FeedRoom, streaming: Boolean) {
        onSwitchChanged?.invoke(!streaming)
        if (streaming) {
            feedController.markRoomEntered(room.roomId)
        } else {
            feedController.markRoomLeft(room.roomId)
        }
    }

    /**
     * All four must hold, so a room shown in ERROR does not count as active and can be entered
     * again.
     */
    private fun isCurrentRoomActive(roomId: String): Boolean {
        return mode == LiveMode.ROOM &&
            currentRoom?.roomId == roomId &&
            currentSession != null &&
            displayMode == LiveContainerState.LIVE_ROOM
    }

    // An enter attempt is current only while its generation is the latest and the pager still shows its room.
    internal fun isRoomStillCurrent(gen: Int, roomId: String): Boolean {
        if (gen != generation.get()) {
            return false
        }
        // With no pager room the generation alone decides; for example gen 4 equal to the counter
        // returns true whatever roomId is.
        val activeRoomId = feedController.currentRoom()?.roomId ?: return true
        return activeRoomId == roomId
    }

    /**
     * Starts the IM connect for the session, checked against the generation and pager at connect
     * time; without credentials it returns at once.
     */
    private suspend fun joinIm(
        session: LiveEnterSession,
        gen: Int,
        roomId: String,
        roomAccess: SdkRuntime.ImRoomIntentTicket?,
    ) {
        if (!session.hasCredentials()) {
            return
        }
        // With a chat object the IM expiry is used, otherwise the session's token expiry.
        val expireAt = if (session.chat != null) session.imExpireAt.toInt() else session.tokenExpireAt.toInt()
        val channel = session.imChannel.ifBlank { session.roomId }
        val connected = SdkRuntime.startImAfterRoomEnter(
            ticket = roomAccess,
            appKey = session.imAppKey,
            userId = session.imUserId,
            token = session.imToken,
            tokenExpireAt = expireAt,
            chatroomId = channel,
            isCredentialValid = { isRoomStillCurrent(gen, roomId) },
        )
        // A false result is only logged; nothing retries from here.
        if (!connected) {
            Logger.warn(TAG, "IM join pending — waiting for credentials room=${session.roomId}")
        }
    }

    /**
     * Only cancels all gift playback; any exception is swallowed.
     */
    private fun disconnectIm() {
        runCatching { SdkRuntime.giftPlayer().cancelAll() }
    }

    private fun notifyStateChanged() {
        onRoomChanged?.invoke(snapshot())
        onModeChangedInContainer?.invoke(mode)
    }

    /**
     * Rejoins IM for roomId only while in ROOM with a matching session and a current ticket; the
     * checks run on Main, the join outside it.
     */
    suspend fun resumeCurrentRoomChat(roomId: String) {
        val session = withContext(Dispatchers.Main) {
            val current = currentSession ?: return@withContext null
            val ticket = roomAccess ?: return@withContext null
            if (current.roomId != roomId || mode != LiveMode.ROOM || !SdkRuntime.isTicketCurrent(ticket)) null else
                Triple(current, generation.get(), ticket)
        } ?: return
        joinIm(session.first, session.second, roomId, session.third)
    }

    /**
     * Launches joinIm as a child and runs block in the same scope; coroutineScope waits for both
     * children before returning block's result.
     */
    private suspend fun runWithRetry(
        session: LiveEnterSession,
        gen: Int,
        roomId: String,
        roomAccess: SdkRuntime.ImRoomIntentTicket?,
        block: suspend () -> Boolean?,
    ): Boolean? {
        return coroutineScope {
            launch { joinIm(session, gen, roomId, roomAccess) }
            block()
        }
    }

    /**
     * Cancels pending work synchronously, then clears room state on Main; until that block runs,
     * mode and the session still read as in the room.
     */
    private fun exitToFeedInternal(animateFeed: Boolean, showError: Boolean, force: Boolean) {
        if (mode == LiveMode.FEED && !force) {
            Logger.debug(TAG, "exitToFeed ignored — already FEED")
            return
        }
        SdkRuntime.cancelImRoomIntent(currentRoom?.roomId ?: feedController.currentRoom()?.roomId ?: "")
        roomAccess = null
        generation.incrementAndGet()
        feedJob?.cancel()
        feedJob = null
        // enterJob is cancelled but its reference is kept, unlike resetToFeed which nulls it.
        enterJob?.cancel()
        settleJob?.cancel()
        SdkRuntime.scope.launch(Dispatchers.Main) {
            disconnectIm()
            playerController.exitAll()
            // Must run before currentRoom is cleared below, or the room just left would be lost.
            lastRoomId = currentRoom?.roomId ?: feedController.currentRoom()?.roomId
            mode = LiveMode.FEED
            currentRoom = null
            currentSession = null
            sessionOnly = false
            feedController.setInRoom(false)
            if (animateFeed) {
                feedController.restoreFrozenPage()
            }
            // With showError the container shows ERROR along with whatever errorMessage the last
            // failure set.
            displayMode = if (showError) LiveContainerState.ERROR else LiveContainerState.FEED_PREVIEW
            notifyStateChanged()
            onExit?.invoke()
            // The recommend feed is requested only when more pages exist and the pager's data is
            // not ready.
            if (feedController.hasMore() && !feedController.pagerDataReady()) {
                onRecommendFeed?.invoke()
            }
        }
    }

    /**
     * Logs a dropped enter with its stage, and records it as rejected in the debug sink.
     */
    private fun logStaleEnter(gen: Int, roomId: String, stage: String) {
        Logger.debug(TAG, "drop stale enter gen=$gen room=$roomId stage=$stage pager=${feedController.currentRoom()?.roomId}")
        RtcDebugSink.rejectEnter(roomId, stage)
        RtcDebugSink.logEvent(
            event = "coord_enter_stale",
            index = feedController.currentIndex(),
            roomId = roomId,
            sessionRoomId = currentSession?.roomId.orEmpty(),
            channel = SdkRuntime.rtc().currentChannel().orEmpty(),
            generation = gen,
            feedKey = RtcDebugSink.feedKey(feedController.feedSource(), feedController.currentIndex()),
            detail = "stage=$stage pager=${feedController.currentRoom()?.roomId.orEmpty()}",
        )
    }

    companion object {
        private const val TAG = "LiveRoomCoord"

        // Reads a non-negative Int from a number or numeric string; anything else yields 0.
        private fun JSONObject.parseIntField(key: String): Int {
            if (!has(key) || isNull(key)) {
                return 0
            }
            return when (val value = opt(key)) {
                is Int -> value
                is Long -> value.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() ?: 0
                is Number -> value.toLong().takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() ?: 0
                is String -> value.toLongOrNull()?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() ?: 0
                else -> 0
            }
        }
    }
}
