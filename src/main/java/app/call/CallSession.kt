/*
 * Drives one outgoing one-to-one audio or video call from the caller's side. It creates a call on
 * the server, or resumes an interrupted one, through the backend channel, then polls its status.
 * From the returned credentials it joins or renews the RTC engine, and it tears media down when
 * the call ends, expires or can't be confirmed. Server-facing steps run on one coroutine scope and
 * are serialized by a single mutex, while public methods set local flags and then launch locked
 * work. Every server response goes through applyResponse, and every state change ends in
 * notifyChanged, which pushes a merged JSON snapshot to the listener. The expected order is
 * construction, then optionally updateCallbacks and prepareForOpen, then start, and finally
 * dispose.
 */
package app.call

import android.content.Context
import android.os.SystemClock
import app.chat.ApiException
import app.logging.Logger
import app.rtc.RtcEngineApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * nowMs is the wall clock in milliseconds used for the staleness and expiry checks, and
 * presentation supplies peer display fields that buildPayload merges into every snapshot.
 */
internal class CallSession(
    context: Context,
    private val anchorId: String,
    private val kind: String,
    private var rtcFactory: (CallSession) -> RtcEngineApi,
    private var changedListener: (JSONObject) -> Unit,
    private val backend: CallChannel = RuntimeCallBackend(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val presentation: JSONObject = JSONObject(),
) {
    // While a call is not terminal, its id is stored under the backend's callId key, and it is
    // removed once a terminal status arrives. A later session with the same key therefore finds an
    // unfinished call and resumes it instead of creating a second one.
    private val preferences = context.getSharedPreferences("live_onevone_pending", Context.MODE_PRIVATE)
    private val pendingKey = backend.callId
    private val appId = backend.appId
    // This is a monotonic start time, used only for elapsed_ms in log events.
    private val startedElapsedMs = SystemClock.elapsedRealtime()
    // SupervisorJob keeps one failing child, such as the poll loop, from cancelling the others.
    // Launched work runs on the main dispatcher and starts immediately when the caller is already
    // on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // The mutex serializes initialization, polling, connection reports and hang-up sequences, so
    // two server round trips never interleave their applyResponse updates.
    private val mutex = Mutex()

    // This holds the last accepted server call object. Until a response arrives it carries only
    // kind, so isTerminal stays false.
    private var data = JSONObject().put("kind", kind)
    private var callId = ""
    private var joinToken = ""
    private var channel = ""
    // The value is logged masked with 0xffffffff, which prints it as unsigned 32 bits; for
    // example, -1 logs as 4294967295.
    private var rtcUid = 0
    // This is in epoch seconds and is compared against nowMs() / 1000.
    private var expireAt = 0L
    private var rtcEngine: RtcEngineApi? = null
    private var pollJob: Job? = null
    private var mediaJob: Job? = null
    // It is set when initializeLocked begins and is never cleared, so initialization runs at most
    // once, whether start or prepareForOpen triggers it.
    private var initializing = false
    // It becomes true when an earlier session's unfinished call id was found; prepareForOpen then
    // refuses to open.
    private var previousInterrupted = false
    private var createRequested = false
    private var disposed = false
    private var started = false
    // It mirrors the server status once responses arrive, or holds "failed" when set locally.
    private var phase = "preparing"
    private var errorMessage = ""
    // It is set when media has stopped and a hang-up still has to be driven to a terminal status.
    // applyResponse clears it once that status arrives.
    private var ending = false
    private var connected = false
    // This is the last connected value the server accepted through /rtc. Null means nothing has
    // been reported yet.
    private var lastReported: Boolean? = null
    private var speakerOn = true
    private var peerPresent = false
    private var peerCameraOff = false

    private var muted = false
    private var cameraOn = false

    // It is re-read on every access; request checks it both before and after each round trip.
    private val isAccountValid: Boolean
        get() =
            backend.isActive

    // For example, callId "42" with suffix "/rtc" gives "1v1/calls/42/rtc".
    private fun callPath(suffix: String = "") = "1v1/calls/$callId$suffix"

    // Callbacks can be swapped only before start and before dispose; otherwise this throws.
    fun updateCallbacks(rtcFactory: (CallSession) -> RtcEngineApi, changedListener: (JSONObject) -> Unit) {
        if (disposed || started) throw IllegalStateException("通话已开始或结束")
        this.rtcFactory = rtcFactory
        this.changedListener = changedListener
    }

    fun start() {
        // Repeated calls are ignored, and so is a call after ending or disposal.
        if (started || ending || disposed) return
        started = true
        mediaJob =
            scope.launch {
                while (isActive &&
                    !isTerminal
                ) {
                    // This watchdog runs once per second while an engine exists. It ends the call
                    // when the account is no longer active or no response has been accepted for
                    // over 15 seconds. It also ends the call when the credentials expire within 5
                    // seconds: with expireAt 1000 and nowMs 995_500, the check is 995 + 5 = 1000 ≤
                    // 1000, so the call ends.
                    delay(1_000)
                    if (rtcEngine != null &&
                        (
                            !isAccountValid ||
                                nowMs() - lastUpdateMs > 15_000
                        )
                    ) {
                        endCall("暂时无法确认通话状态，已停止音视频")
                    }
                    if (rtcEngine != null &&
                        expireAt > 0 &&
                        expireAt <= nowMs() / 1000 + 5
                    ) {
                        endCall("通话凭证未能续期，正在结束通话")
                    }
                }
            }
        // If prepareForOpen has not initialized the session, this does it now. Otherwise the
        // stored data is re-applied; because started is now true, applyResponse can join the
        // engine for a connecting or active call. A failure stops media and hangs up.
        scope.launch {
            mutex.withLock {
                if (!initializing) {
                    initializeLocked()
                } else if (!isFinishedOrFailed &&
                    !ending &&
                    !disposed
                ) {
                    try {
                        if (!isAccountValid) {
                            throw IllegalStateException("登录账号已变更，通话已结束")
                        }
                        applyResponse(data)
                    } catch (error: Exception) {
                        stopMedia(error.message ?: "无法发起通话")
                        endLocked()
                    }
                }
            }
            // Polling starts only after the lock is released, only when a call id exists and the
            // call is not terminal.
            if (callId.isNotEmpty() && !isTerminal) startPoll()
        }
    }

    // This initializes the session if needed and throws unless a usable, non-terminal call exists.
    // Errors take precedence in this order: a saved server error, an interrupted earlier call,
    // then a generic failure. The generic failure's text comes from errorMessage, else the
    // server's end_reason, else a default.
    suspend fun prepareForOpen() = mutex.withLock {
        if (!initializing) initializeLocked()
        // The saved ApiException keeps the server's own error when creating the call failed.
        if (callId.isEmpty()) {
            lastException?.let { throw it }
        }
        if (previousInterrupted) {
            throw IllegalStateException("上次通话已中断，请稍后重新发起通话")
        }
        if (disposed ||
            ending ||
            isFinishedOrFailed ||
            callId.isEmpty()
        ) {
            throw IllegalStateException(
                errorMessage.ifBlank {
                    data.optString("end_reason")
                        .ifBlank {
                            "当前无法发起通话，请稍后重试"
                        }
                },
            )
        }
        if (!isAccountValid) {
            throw IllegalStateException("登录账号已变更，通话已结束")
        }
    }

    // Besides notifying, this triggers an immediate poll step. refresh ignores it before start or
    // after dispose.
    fun setPeerPresent(present: Boolean) {
        peerPresent = present
        notifyChanged()
        refresh()
    }

    // Peer camera state is tracked only for video calls, and an unchanged value is ignored so it
    // is not logged twice.
    fun setPeerCameraOff(cameraOff: Boolean) {
        if (!disposed && !ending && !isTerminal && kind == "video" && peerCameraOff != cameraOff) {
            peerCameraOff = cameraOff
            logEvent("peer_camera_changed", mapOf("camera_off" to cameraOff))
            notifyChanged()
        }
    }

    // Every callback is logged, even ignored ones. Local connected state updates at once, while
    // the server report happens later under the lock. The locked block reads connected rather than
    // value, so rapid flips report only the latest state, and a value already matching
    // lastReported is skipped. A failed report only sets the error text; tick retries because
    // lastReported still differs.
    fun reportConnection(value: Boolean) {
        logEvent(
            "rtc_connection",
            mapOf(
                "connected" to value,
                "previous_connected" to connected,
                "last_reported" to lastReported,
                "ignored" to (ending || isTerminal),
            ),
        )
        if (ending || isTerminal) return
        connected = value
        notifyChanged()
        scope.launch {
            mutex.withLock {
                if (ending || isTerminal || lastReported == connected) return@withLock
                try {
                    reportLocked(connected)
                } catch (error: Exception) {
                    errorMessage = error.message ?: "连接状态上报失败"
                    notifyChanged()
                }
            }
        }
    }

    // This throws once the call is over. Each flag is recorded even when no engine exists yet, so
    // applyResponse applies it when the engine is created. "camera" and "switchCamera" fail their
    // check for audio calls.
    fun control(action: String, enabled: Boolean) {
        if (ending || disposed || isFinishedOrFailed) throw IllegalStateException("通话已结束")
        when (action) {
            "mute" -> { rtcEngine?.mute(enabled); muted = enabled }
            "camera" -> { check(kind == "video"); rtcEngine?.setPublishing(enabled); cameraOn = enabled }
            "speaker" -> { rtcEngine?.setVideoEnabled(enabled); speakerOn = enabled }

            "switchCamera" -> {
                check(kind == "video" && cameraOn && phase == "active")
                rtcEngine?.leaveRoom()
            }

            else -> throw IllegalStateException("未知通话操作")
        }
        notifyChanged()
    }

    fun refresh() {
        if (!started || disposed) return
        scope.launch { tick() }
    }

    fun hangUp(message: String) = endCall(message)

    // This fails the session locally before any media starts, then hangs up a call already created
    // on the server.
    fun markPermissionDenied() {
        phase = "failed"
        errorMessage = "请允许麦克风${if (kind == "video") "和摄像头" else ""}权限后再拨打"
        notifyChanged()
        hangUpPrepared()
    }

    private fun hangUpPrepared() {
        if (callId.isEmpty() || isTerminal) return
        scope.launch { mutex.withLock { endLocked() } }
    }

    // Setting disposed first silences notifyChanged and makes the public methods refuse. The final
    // coroutine makes up to three hang-up attempts while the account is active and then cancels
    // the scope it runs in.
    fun dispose() {
        disposed = true
        ending = true
        backend.close()
        rtcEngine?.close()
        rtcEngine = null
        pollJob?.cancel()
        mediaJob?.cancel()
        scope.launch {
            mutex.withLock {
                if (!isTerminal &&
                    callId.isNotEmpty() &&
                    isAccountValid
                ) {
                    ending = true
                    // Each attempt that leaves the call non-terminal is followed by a 1.5-second
                    // wait, including the third, before the loop gives up.
                    repeat(3) {
                        if (!isTerminal) {
                            endLocked()
                            if (!isTerminal) delay(1_500)
                        }
                    }
                }
            }
            scope.cancel()
        }
    }

    // This must run under the mutex. If a stored id passes isPositiveInteger, an earlier session
    // never reached a terminal status. That call is resumed in ending mode and queried, so it gets
    // hung up rather than a second call being created. Otherwise a POST creates a new call for the
    // anchor.
    private suspend fun initializeLocked() {
        initializing = true
        try {
            if (disposed) throw IllegalStateException("通话已取消")
            if (!isAccountValid) {
                throw IllegalStateException("登录账号已变更，通话已结束")
            }
            check(appId.isNotBlank()) { "音视频配置未就绪，请重新登录" }
            val existing = preferences.getString(pendingKey, "").orEmpty()
            if (CallDataUtils.isPositiveInteger(existing)) {
                previousInterrupted = true
                callId = existing
                ending = true
                errorMessage = "上次通话已中断，正在确认结束状态"
                applyResponse(request("GET", callPath()))
            } else {
                // This is set before the POST is sent. If the request fails without an
                // ApiException, the call may already exist on the server, so the user gets a "not
                // confirmed" message instead of a retry prompt.
                createRequested = true
                applyResponse(
                    request(
                        "POST",
                        "1v1/anchors/$anchorId/calls",
                        JSONObject().put("kind", kind),
                    ),
                )
            }
        } catch (error: Exception) {
            // Without a call id nothing exists to end, so the session just fails. Restoring an
            // ApiException's message is preferred.
            if (callId.isEmpty()) {
                lastException = error as? ApiException
                phase = "failed"
                errorMessage = if (error is ApiException || !createRequested) {
                    error.message.orEmpty()
                } else {
                    "呼叫结果未确认，请稍后重试。不会自动重复拨打。"
                }
            } else {
                // With a call id, an error keeps the session alive for polling. Only
                // IllegalArgumentException or IllegalStateException, as thrown by require or check
                // in applyResponse or by the account checks in request, stops media.
                errorMessage = error.message ?: "暂时无法查询通话"
                if (error is IllegalArgumentException ||
                    error is IllegalStateException
                ) {
                    stopMedia(errorMessage)
                }
            }
        }
        // A resumed interrupted call, or one marked ending during initialization, is hung up right
        // away while the lock is still held.
        if (ending &&
            callId.isNotEmpty() &&
            !isTerminal
        ) {
            endLocked()
        }
        notifyChanged()
    }

    private fun startPoll() {
        // This avoids a second poll loop. The loop ticks every 1.5 seconds until the call is
        // terminal or the job is cancelled.
        if (disposed || pollJob?.isActive == true) return
        pollJob =
            scope.launch {
                while (isActive &&
                    !isTerminal
                ) {
                    tick()
                    delay(1_500)
                }
            }
    }

    // This is one poll step. Losing the account fails the session locally without a request.
    // Otherwise it either continues a pending hang-up, or refreshes the status and reconciles the
    // connection report. It reports true when connected but not yet reported, and false when
    // disconnected after true was reported.
    private suspend fun tick() = mutex.withLock {
        if (isTerminal || callId.isEmpty()) return@withLock
        if (!isAccountValid) {
            rtcEngine?.close()
            rtcEngine = null
            phase = "failed"
            errorMessage = "登录账号已变更，通话已结束"
            notifyChanged()
            pollJob?.cancel()
            return@withLock
        }
        var refreshError: Exception? = null
        try {
            if (ending) {
                endLocked()
            } else {
                applyResponse(request("GET", callPath()))
                if (ending && !isTerminal) {
                    endLocked()
                } else if (!isTerminal) {
                    if (connected && lastReported != true) reportLocked(true)
                    if (!isTerminal && !connected && lastReported == true) reportLocked(false)
                }
            }
        } catch (error: Exception) {
            refreshError = error
        }
        // Errors while ending are ignored because endLocked sets its own message. Otherwise media
        // stops when the last accepted response is too old: with lastUpdateMs 10_000 and now
        // 26_000, 16_000 > 15_000. Validation-type errors also stop media.
        refreshError?.let { error ->
            if (!ending) {
                errorMessage = error.message ?: "网络不稳定，正在重新确认通话状态"
                if (nowMs() - lastUpdateMs > 15_000 ||
                    error is IllegalArgumentException ||
                    error is IllegalStateException
                ) {
                    stopMedia("无法确认通话状态，正在结束通话")
                }
            }
        }
        if (rtcEngine != null &&
            expireAt > 0 &&
            expireAt <= nowMs() / 1000 + 5
        ) {
            stopMedia("通话凭证未能续期，正在结束通话")
        }
        notifyChanged()
    }

    // lastReported changes only after the server accepts the report. A failure with code 6_006
    // sets needsRecharge, which appears in the payload, and a successful true report clears it.
    // The "/room/api/v1/" prefix appears only in the log.
    private suspend fun reportLocked(value: Boolean) {
        logEvent(
            "rtc_report_request",
            mapOf("method" to "POST", "path" to "/room/api/v1/${callPath("/rtc")}", "connected" to value),
        )
        val response = try {
            request("POST", callPath("/rtc"), JSONObject().put("connected", value))
        } catch (error: Exception) {
            logEvent(
                "rtc_report_failed",
                mapOf(
                    "connected" to value,
                    "code" to (error as? ApiException)?.code,
                    "message" to error.message,
                ),
            )
            if (error is ApiException && error.code == 6_006) needsRecharge = true
            throw error
        }
        logEvent(
            "rtc_report_success",
            mapOf(
                "connected" to value,
                "server_status" to response.optString("status"),
                "code" to 0,
            ),
        )
        if (value) needsRecharge = false
        lastReported = value
        if (response.has("call_id")) applyResponse(response)
        else applyResponse(request("GET", callPath()))
    }

    private fun applyResponse(next: JSONObject) {
        // The current id is passed only when one exists, so the first response can set it and
        // later ones must match. getString throws when status is missing, before the phase
        // changes.
        CallDataUtils.validateCall(next, callId.takeIf { it.isNotEmpty() })
        callId = next.optString("call_id")
        data = next
        lastUpdateMs = nowMs()
        val previousStatus = phase
        phase = next.getString("status")
        if (previousStatus != phase) {
            logEvent(
                "call_status",
                mapOf(
                    "previous_status" to previousStatus,
                    "end_reason" to next.optString("end_reason"),
                ),
            )
        }
        // The error text is cleared on a good response unless ending, so hang-up messages stay
        // visible.
        if (!ending) {
            errorMessage = ""
        }
        // A terminal status releases everything and clears ending, since nothing is left to hang
        // up.
        if (isTerminal) {
            preferences.edit().remove(pendingKey).apply()
            rtcEngine?.close()
            rtcEngine = null
            connected = false
            pollJob?.cancel()
            ending = false
        } else {
            preferences.edit().putString(pendingKey, callId).apply()
            // The engine is joined only after start, while not ending, and in the connecting or
            // active phase. The token must stay valid for more than 5 seconds: at 1000 s, an
            // expire_at of 1005 is rejected and 1006 passes.
            if (started && !ending && phase in setOf("connecting", "active")) {
                val nextChannel = next.optString("channel")
                val nextToken = next.optString("rtc_token")
                val nextUid = CallDataUtils.parseRtcUid(next)
                require(nextChannel.isNotBlank() && nextToken.isNotBlank()) { "音视频凭证不完整" }
                val nextExpireAt = next.optLong("expire_at")
                require(nextExpireAt > nowMs() / 1000 + 5) { "通话凭证已到期，请重新拨打" }
                val engine = rtcEngine
                // The first branch is the first join. The other branch is a renewal, which
                // requires the same channel and uid and acts only when the token has changed.
                if (engine == null) {
                    channel = nextChannel
                    rtcUid = nextUid
                    logEvent(
                        "join_credentials",
                        mapOf(
                            "appId" to appId,
                            "channel" to channel,
                            "rtc_uid" to (rtcUid.toLong() and 0xffffffffL),
                            "rtc_token" to "<redacted>",
                            "expire_at" to nextExpireAt,
                        ),
                    )
                    try {
                        rtcFactory(this).also {
                            // Stored before setup so a failing join still gets closed by stopMedia
                            rtcEngine = it
                            it.mute(muted)
                            it.setPublishing(cameraOn)
                            it.setVideoEnabled(speakerOn)
                            it.joinRoom(appId, channel, nextToken, rtcUid, kind == "video")
                        }
                    } catch (error: Exception) {
                        logEvent(
                            "join_setup_failed",
                            mapOf(
                                "message" to error.message,
                                "exception" to error.javaClass.name,
                                "stack_trace" to error.stackTraceToString(),
                            ),
                        )
                        stopMedia("音视频入会失败，正在结束通话")
                        throw error
                    }
                    joinToken = nextToken
                    expireAt = nextExpireAt
                } else {
                    require(channel == nextChannel && rtcUid == nextUid) { "通话凭证与当前频道不匹配" }
                    if (nextToken != joinToken) {
                        logEvent(
                            "renew_credentials",
                            mapOf(
                                "appId" to appId,
                                "channel" to channel,
                                "rtc_uid" to (rtcUid.toLong() and 0xffffffffL),
                                "rtc_token" to "<redacted>",
                                "expire_at" to nextExpireAt,
                                "previous_expire_at" to expireAt,
                            ),
                        )
                        engine.setRoomId(nextToken)
                        joinToken = nextToken
                        expireAt = nextExpireAt
                    }
                }
                // Audio is enabled only in the active phase; this is re-evaluated on every
                // accepted non-terminal response.
                rtcEngine!!.setAudioEnabled(phase == "active")
            }
        }
        notifyChanged()
    }

    // This does nothing once the call is terminal or failed. Media stops synchronously. Before
    // start, the session is marked failed; after start, the hang-up runs under the lock and
    // polling continues until a terminal status.
    fun endCall(message: String) {
        if (isTerminal || phase == "failed") return
        stopMedia(message)
        notifyChanged()
        // Before start the session is marked as failed; a call prepareForOpen already created on
        // the server is hung up there too.
        if (!started) {
            phase = "failed"
            notifyChanged()
            hangUpPrepared()
            return
        }
        scope.launch {
            mutex.withLock {
                if (callId.isNotEmpty()) endLocked()
            }
            if (callId.isNotEmpty() && !isTerminal) startPoll()
        }
    }

    // This is local only and makes no request. Setting ending makes the next tick or endLocked
    // drive the hang-up, and phase is left unchanged.
    private fun stopMedia(reason: String) {
        logEvent("stop_media", mapOf("reason" to reason, "connected" to connected))
        ending = true
        errorMessage = reason
        rtcEngine?.close()
        rtcEngine = null
        connected = false
        backend.close()
    }

    // The action name from toHangupAction becomes the path suffix. A non-API failure of the first
    // POST goes straight to the outer catch. A failed sequence leaves the call non-terminal, so
    // poll loops retry it.
    private suspend fun endLocked() {
        if (isTerminal) return
        try {
            // The hangup action depends on the current status. If that action fails with an
            // ApiException, the fallback is a fresh GET followed by a plain /hangup. Any other
            // failure only updates the message.
            val action = CallDataUtils.toHangupAction(data.optString("status"))
            val actionResult =
                try {
                    request("POST", callPath("/$action"), JSONObject())
                } catch (error: ApiException) {
                    null
                }
            if (actionResult != null) {
                try {
                    if (actionResult.has("call_id")) {
                        applyResponse(actionResult)
                    } else {
                        applyResponse(request("GET", callPath()))
                    }
                    notifyChanged()
                    return
                } catch (error: ApiException) {
                    // An API error here falls back to a fresh query followed by a hangup.
                }
            }
            applyResponse(request("GET", callPath()))
            if (!isTerminal) {
                applyResponse(request("POST", callPath("/hangup"), JSONObject()))
            }
            notifyChanged()
        } catch (error: Exception) {
            errorMessage = "已停止音视频，正在确认挂断结果"
            notifyChanged()
        }
    }

    private fun notifyChanged() {
        // After dispose the listener is never called.
        if (!disposed) changedListener(buildPayload())
    }

    // Peer nickname and avatar fall back to presentation only when the server value is blank,
    // while cover, photos and nude_chat always come from presentation. org.json's put with a null
    // array removes peer_photos.
    private fun buildPayload(): JSONObject {
        val payload =
            CallDataUtils
                .filterCallFields(data)
                .put("phase", phase)
                .put("error", errorMessage)
                .put("ending", ending)
                .put("connected", connected)
                .put("peerPresent", peerPresent)
                .put("peerCameraOff", peerCameraOff)
                .put("muted", muted)
                .put("speaker", speakerOn)
                .put("camera", cameraOn)
                .put("needsRecharge", needsRecharge)
        listOf("peer_nickname", "peer_avatar").forEach { key ->
            val value = payload.optString(key)
            if (value.isBlank()) payload.put(key, presentation.optString(key))
        }
        payload.put("peer_cover", presentation.optString("peer_cover"))
        val peerPhotos = presentation.optJSONArray("peer_photos")
        payload.put("peer_photos", peerPhotos)
        payload.put("nude_chat", presentation.optBoolean("nude_chat"))
        return payload
    }


    // This reads the server status in data, not phase, so a local "failed" is not terminal;
    // isFinishedOrFailed covers both.
    private val isTerminal: Boolean get() = CallDataUtils.endedStatuses.contains(data.optString("status"))
    val isFinishedOrFailed: Boolean get() = isTerminal || phase == "failed"
    // The 15-second staleness window counts from construction until the first response.
    private var lastUpdateMs: Long = nowMs()

    private var needsRecharge = false
    // It is kept only when initialization failed before any call id existed; prepareForOpen
    // rethrows it.
    private var lastException: ApiException? = null

    // Checking the account on both sides discards a response that arrives after the account
    // changed.
    private suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        if (!isAccountValid) throw IllegalStateException("登录账号已变更，通话已结束")
        val value = backend.request(method, path, body)
        if (!isAccountValid) throw IllegalStateException("登录账号已变更，通话已结束")
        return value
    }

    // Null field values become JSON null so their keys remain. Text longer than 3000 characters is
    // split and the part count rounds up: 7000 characters gives (7000 + 2999) / 3000 = 3 prefixed
    // parts.
    private fun logEvent(event: String, fields: Map<String, Any?>) {
        if (!Logger.isEnabled()) return
        val payload = JSONObject()
            .put("event", event)
            .put("side", "user")
            .put("call_id", callId)
            .put("anchor_id", anchorId)
            .put("kind", kind)
            .put("appId", appId)
            .put("channel", channel)
            .put("rtc_uid", rtcUid.toLong() and 0xffffffffL)
            .put("status", phase)
            .put("elapsed_ms", SystemClock.elapsedRealtime() - startedElapsedMs)
        fields.forEach { (key, value) -> payload.put(key, value ?: JSONObject.NULL) }
        val text = payload.toString()
        text.chunked(3_000).forEachIndexed { index, part ->
            val prefix = if (text.length > 3_000) {
                "call_id=$callId event=$event part=${index + 1}/${(text.length + 2_999) / 3_000} "
            } else {
                ""
            }
            Logger.log("LiveSDK.1V1", prefix + part)
        }
    }


}
