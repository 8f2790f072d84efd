/*
 * Routes named actions from the web bridge to the SDK runtime and reports each outcome through a
 * callback that takes a status code, a message and optional JSON data, where 0 means success. Most
 * actions check their parameters on the calling thread and answer at once with an error code when
 * a required value is missing. Slower work is launched on the runtime scope, on the IO or Main
 * dispatcher, or posted to the main looper, so callbacks can arrive on different threads and often
 * after dispatch has returned. The dispatcher keeps the in-flight HTTP handles keyed by request id
 * and the params and session of the last room join. A process-wide set records viewers who
 * dismissed the first-recharge prompt, and a companion helper turns a local image into a small
 * JPEG data URL.
 */
package bridge

import app.chat.ApiException
import app.chat.CancellationHandle

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64

import gift.GiftPriority

import com.zb.live.sdk.CustomerServiceActivity

import app.feed.FeedContext
import feed.FeedRooms
import feed.FeedTrace

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.logging.Logger

import org.json.JSONObject

import app.h5.H5Info

/**
 * Routes JS bridge invocations to the corresponding SDK services.
 */
internal class BridgeDispatcher(
    internal val runtime: SdkRuntime,
) {
    /** Params of the last live_joinRoom that reached the RTC join. */
    @Volatile
    internal var lastParams: JSONObject? = null
    /** Session the runtime opened for the last joined room. */
    @Volatile
    internal var activeSession: SdkRuntime.ImRoomIntentTicket? = null

    /** 可取消的 HTTP 请求（同 requestId 二次 http_request 时自动取消前一个）。 */
    private val pendingRequests = ConcurrentHashMap<String, CancellationHandle>()

    /**
     * Reads an integer parameter and returns 0 when the key is absent or JSON null. An Int value
     * is returned as is, even when negative. Long, other Number and String values must fall within
     * 0..Int.MAX_VALUE or they also give 0. For example, "42" gives 42, 12.9 is truncated to 12,
     * "-3" and 3000000000 give 0, and an Int -5 stays -5.
     */
    private fun optIntParam(params: JSONObject, key: String): Int {
        if (!params.has(key) || params.isNull(key)) return 0
        // The type checks run in order, so an Int matches the first branch and never reaches the
        // range-checked Number branch.
        return when (val raw = params.opt(key)) {
            is Int -> raw
            is Long -> raw.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() ?: 0
            is Number -> raw.toLong().takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() ?: 0
            is String -> raw.toLongOrNull()?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() ?: 0
            else -> 0
        }
    }

    /**
     * Status codes follow one scheme: 0 for success, 400 for bad input, 500 for internal failure,
     * and ApiException codes passed through unchanged. Branches end with `return callback(...)` to
     * reply and leave dispatch in one step.
     */
    fun dispatch(action: String, params: JSONObject, h5Info: H5Info?, callback: (Int, String, JSONObject?) -> Unit) {
        when (action) {
            "auth_getSession" -> {
                // The token refresh and the session read run off the main thread, and the callback
                // fires from the IO coroutine.
                runtime.scope.launch(Dispatchers.IO) {
                    try {
                        runtime.account().ensureAccessToken()
                        // The device id from metrics is added to the account's session JSON, so
                        // the page receives both in one object.
                        val data = runtime.account().sessionJson().put("deviceId", runtime.metrics().deviceId())
                        callback(0, "success", data)
                    } catch (e: Throwable) {
                        callback(500, e.message ?: "auth failed", null)
                    }
                }
            }
            "auth_codeLogin" -> {
                // The body must be a JSON object, and its absence is reported before any coroutine
                // starts.
                val body = params.optJSONObject("body")
                    ?: return callback(400, "body required", null)
                runtime.scope.launch(Dispatchers.IO) {
                    try {
                        // A usable access token must exist before the code login is sent. A null
                        // or blank token stops here with 1002 and the account's last auth error.
                        val accessToken = runtime.account().ensureAccessToken()
                        if (accessToken.isNullOrBlank()) {
                            callback(
                                1002,
                                runtime.account().lastAuthError() ?: "当前账号登录状态不可用",
                                null,
                            )
                            return@launch
                        }
                        // The result of codeLogin becomes the success payload without any change.
                        callback(0, "success", runtime.account().codeLogin(body, h5Info))
                    } catch (e: ApiException) {
                        // ApiException is caught before Throwable so that its own code reaches the
                        // page instead of a generic 500.
                        callback(e.code, e.message ?: "验证码登录失败", null)
                    } catch (e: Throwable) {
                        Logger.error("BridgeDispatcher", "auth_codeLogin failed", e)
                        callback(500, e.message ?: "验证码登录失败", null)
                    }
                }
            }
            "im_connectExisting" -> {
                // The work is handed to ConnectExistingCoroutine on IO, and that object owns the
                // callback from here on.
                runtime.scope.launch(Dispatchers.IO) {
                    ConnectExistingCoroutine(callback, this@BridgeDispatcher).run()
                }
            }
            "im_replayState" -> {
                // Runs synchronously on the calling thread and reports success right after the
                // replay call returns.
                runtime.replayImState()
                callback(0, "success", null)
            }
            "http_request" -> {
                // Paths managed by the native side get a canned response instead of a request.
                val path = params.optString("path", "")
                // The check runs before any token or request handle is created, so managed paths
                // never enter pendingRequests.
                if (NativeHttpRoutes.isManagedByNative(path)) {
                    // The canned payload mirrors the shape of a real reply, with httpStatus 200
                    // and a body holding code 0, so the page can parse both kinds the same way.
                    val fakeData = JSONObject()
                        .put("managed_by_native", true)
                        .put("heartbeat_interval_sec", 20)
                    val fakeBody = JSONObject()
                        .put("code", 0)
                        .put("data", fakeData)
                    callback(0, "managed_by_native", JSONObject()
                        .put("httpStatus", 200)
                        .put("body", fakeBody))
                    return
                }
                // A blank requestId makes the request uncancellable, because it is never stored
                // and http_cancel can't find it.
                val requestId = params.optString("requestId", "")
                val handle = CancellationHandle()
                if (requestId.isNotBlank()) {
                    // put returns the handle it replaced, so an earlier request with the same id
                    // is cancelled before the new one starts.
                    pendingRequests.put(requestId, handle)?.cancel()
                }
                runtime.scope.launch(Dispatchers.IO) {
                    try {
                        val token = runtime.account().ensureAccessToken()
                        // A missing token ends the request with 1002, before the method and path
                        // are even read.
                        if (token.isNullOrBlank()) {
                            callback(1002, runtime.account().lastAuthError() ?: "当前账号登录状态不可用", null)
                            return@launch
                        }
                        val method = params.optString("method", "GET")
                        val path = params.optString("path", "")
                        // The path is read again inside the coroutine, and a blank one ends with
                        // 400 only after the token check.
                        if (path.isBlank()) return@launch callback(400, "path required", null)
                        // The body is prepared from the method and path before sending; the query
                        // object is passed on as given and may be null.
                        val bodyObj = RequestBodies.prepare(method, path, params.optJSONObject("body"))
                        val query = params.optJSONObject("query")
                        val data = runtime.account().request(method, path, query, bodyObj, h5Info, handle)
                        // The account layer reports the HTTP status inside the data under
                        // _httpStatus, with 200 assumed when absent. It is moved to the envelope
                        // and removed from the body, so the page sees {httpStatus, body} without
                        // the internal key.
                        val httpStatus = data.optInt("_httpStatus", 200)
                        data.remove("_httpStatus")
                        callback(0, "success", JSONObject().put("httpStatus", httpStatus).put("body", data))
                    } catch (e: Throwable) {
                        // Failures other than ApiException are reported as 500, and a missing
                        // exception message becomes "http failed".
                        val status = if (e is ApiException) e.code else 500
                        callback(status, e.message ?: "http failed", null)
                    } finally {
                        // The two-argument remove drops the entry only while it still holds this
                        // handle, so a newer request that reused the id keeps its own entry.
                        if (requestId.isNotBlank()) pendingRequests.remove(requestId, handle)
                    }
                }
            }
            "http_cancel" -> {
                // A blank or unknown id is still answered with success; cancel is called only when
                // a handle was found.
                val rid = params.optString("requestId", "")
                pendingRequests.remove(rid)?.cancel()
                callback(0, "success", null)
            }
            "pay_openH5" -> {
                // "url" is preferred and "pay_url" is the fallback. The chosen value is trimmed
                // after the fallback, so a url of spaces does not fall back to pay_url and fails
                // the blank check instead.
                val rawUrl = params.optString("url").ifBlank { params.optString("pay_url") }
                val url = rawUrl.trim()
                if (url.isBlank()) return callback(400, "url required", null)
                // Opening the pay page is posted to the main looper, and both the success and the
                // failure callback run there.
                Handler(Looper.getMainLooper()).post {
                    try {
                        runtime.hostActions().openPayUrl(url)
                        callback(0, "success", JSONObject().put("url", url))
                    } catch (e: Throwable) {
                        Logger.error("BridgeDispatcher", "pay_openH5 failed url=$url", e)
                        callback(500, e.message ?: "open pay failed", null)
                    }
                }
            }
            "customer_openH5" -> {
                // The raw url is passed to CustomerServiceActivity.safeUrl, and a null result is
                // answered with 400 before anything is opened.
                val safeUrl = CustomerServiceActivity.safeUrl(params.optString("url"))
                    ?: return callback(400, "客服链接暂时不可用，请稍后重试", null)
                Handler(Looper.getMainLooper()).post {
                    try {
                        runtime.openCustomerService(safeUrl)
                        callback(0, "success", null)
                    } catch (e: Exception) {
                        // Any exception gives the same fixed message; the exception's own text is
                        // not sent to the page.
                        callback(500, "暂时无法打开客服，请稍后重试", null)
                    }
                }
            }
            "system_copyText" -> {
                // A missing or blank text is rejected, and no trimming is applied to the text that
                // gets copied.
                val text = params.optString("text").takeIf(String::isNotBlank)
                    ?: return callback(400, "text required", null)
                // Texts longer than 4096 characters are rejected; exactly 4096 is accepted.
                if (text.length > 4096) return callback(400, "text too long", null)
                // The label defaults to "text" and is cut to its first 64 characters.
                val label = params.optString("label", "text").take(64)
                // The boolean from copyText alone decides between success and 500.
                if (runtime.hostActions().copyText(text, label)) callback(0, "success", null)
                else callback(500, "copy failed", null)
            }
            "chat_pickMedia" -> {
                // Only "video" selects video; any other kind, including a missing one, picks
                // audio.
                val mimeType = when (params.optString("kind")) {
                    "video" -> "video/*"
                    else -> "audio/*"
                }
                // The picker is looked up and invoked on the Main dispatcher. A missing picker
                // ends with 500, otherwise PathCallback owns the reply.
                runtime.scope.launch(Dispatchers.Main) {
                    val picker = runtime.hostActions().mediaPicker()
                        ?: return@launch callback(500, "picker unavailable", null)
                    picker(mimeType, PathCallback(callback))
                }
            }
            "user_pickImage" -> {
                // Called directly on the caller's thread; MediaPathHandler gets the callback and
                // this dispatcher and owns the reply.
                runtime.hostActions().pickImage(MediaPathHandler(callback, this))
            }
            "media_upload" -> {
                // "path" is preferred and "localPath" is the fallback.
                val rawPath = params.optString("path").ifBlank { params.optString("localPath") }
                // The purpose is trimmed and lowercased with the root locale before the check, so
                // " Avatar " is accepted as "avatar", and a missing purpose means "chat".
                val purpose = params.optString("purpose", "chat").trim().lowercase(Locale.ROOT)
                // The path is checked before the purpose, so a request missing both gets "path
                // required".
                if (rawPath.isBlank()) return callback(400, "path required", null)
                if (purpose !in UPLOAD_PURPOSES) {
                    return callback(400, "unsupported upload purpose", null)
                }
                runtime.scope.launch(Dispatchers.IO) {
                    // Validation is finished before this point, and MediaUploadCoroutine runs on
                    // IO with the normalised purpose and owns the callback.
                    MediaUploadCoroutine(rawPath, purpose, h5Info, callback, this@BridgeDispatcher).run()
                }
            }
            "metrics_track" -> {
                // An empty event name is not rejected and is passed on to track.
                val name = params.optString("name", "")
                // A LinkedHashMap keeps the props in the order the JSON keys iterate. Values are
                // copied as opt returns them, so nested JSON objects and JSONObject.NULL pass
                // through unchanged.
                val props = LinkedHashMap<String, Any?>()
                params.optJSONObject("props")?.let { jo ->
                    val keys = jo.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        props[k] = jo.opt(k)
                    }
                }
                runtime.metrics().track(name, props)
                callback(0, "success", null)
            }
            "metrics_flush" -> {
                // Only a log line is written here; the callback reports success without any flush
                // call on the metrics service.
                Logger.info("BridgeDispatcher", "metrics_flush")
                callback(0, "success", null)
            }
            "app_close" -> {
                // closeApp is called before the callback, so the reply goes out after the close
                // request.
                runtime.closeApp()
                callback(0, "success", null)
            }
            "chat_subscribe" -> {
                val streamId = params.optString("streamId", "")
                if (streamId.isBlank()) return callback(400, "streamId required", null)
                // The stream is opened before the epoch is read, so the captured epoch belongs to
                // this subscription.
                runtime.account().openChatStream(streamId)
                // If a later subscription changes the epoch, this stream's disconnect event is
                // suppressed in the finally block.
                val epoch = runtime.account().chatEpoch()
                runtime.scope.launch(Dispatchers.IO) {
                    try {
                        // Streaming starts after "after_message", which defaults to "0". Events go
                        // to ChatEventForwarder with this stream id, and the call runs until the
                        // stream ends or throws.
                        runtime.account().streamChat(
                            streamId,
                            params.optString("after_message", "0"),
                            h5Info,
                            ChatEventForwarder(this@BridgeDispatcher, streamId),
                        )
                    } catch (e: Exception) {
                        // Only the exception's class name is logged, and the failure is not
                        // reported through the callback.
                        Logger.warn("BridgeDispatcher", "Private chat stream disconnected: ${e::class.java.simpleName}")
                    } finally {
                        // Report the disconnect only while no newer chat stream has taken over.
                        if (epoch == runtime.account().chatEpoch()) {
                            runtime.emit("chat_event", mapOf("streamId" to streamId, "type" to "disconnected"))
                        }
                    }
                }
                // "started" is sent as soon as the coroutine is launched, before any chat event
                // arrives.
                callback(0, "started", null)
            }
            "chat_stop" -> {
                // A missing streamId is passed on as an empty string, and the reply is always
                // "stopped".
                runtime.account().stopChatStream(params.optString("streamId", ""))
                callback(0, "stopped", null)
            }
            "live_connectChat" -> {
                // The accountId sent by the page must match accountSessionId in the current
                // session JSON, otherwise 1003 is sent before any work starts.
                if (params.optString("accountId") != runtime.account().sessionJson().optString("accountSessionId")) {
                    return callback(1003, "account changed", null)
                }
                // The account generation is read before the launch and handed to ImRoomJoin with
                // the params and the callback.
                val account = runtime.account().accountGeneration
                runtime.scope.launch(Dispatchers.IO) {
                    ImRoomJoin(account, this@BridgeDispatcher, params, callback).run()
                }
            }
            "gift_preload" -> {
                val rawUrls = mutableListOf<String>()
                // Entries are trimmed and blanks are dropped, so the count in the reply is the
                // number of urls actually passed to preload.
                params.optJSONArray("urls")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val v = arr.optString(i, "").trim()
                        if (v.isNotEmpty()) rawUrls += v
                    }
                }
                val priorityRaw = params.optString("priority")
                // Matching ignores case; "event" and "visible" pick their priority and anything
                // else, including a missing value, means BACKGROUND.
                val priority = when (priorityRaw.lowercase(Locale.ROOT)) {
                    "event" -> GiftPriority.EVENT
                    "visible" -> GiftPriority.VISIBLE
                    else -> GiftPriority.BACKGROUND
                }
                runtime.giftPlayer().preload(rawUrls, priority)
                callback(0, "success", JSONObject().put("count", rawUrls.size))
            }
            "gift_play" -> {
                val url = params.optString("url", "")
                // Counts below 1, and a missing count, become 1.
                val count = params.optInt("count", 1).coerceAtLeast(1)
                // "full_screen" wins whenever the key exists, and "fullScreen" is read only
                // without it; both default to true.
                val fullScreen = if (params.has("full_screen")) {
                    params.optBoolean("full_screen", true)
                } else {
                    params.optBoolean("fullScreen", true)
                }
                // PlayedCallback gets the callback and the coerced count, and it owns the reply.
                runtime.giftPlayer().play(url, count, fullScreen, PlayedCallback(callback, count))
            }
            "gift_stop" -> {
                runtime.giftPlayer().stop()
                callback(0, "success", null)
            }
            "live_applyFeedPool" -> {
                // Without a native feed coordinator the pool can't be applied, so 400 is returned
                // first.
                val coordinator = runtime.feedCoordinator() ?: return callback(400, "native feed coordinator missing", null)
                // "startRoomId" is preferred and "roomId" is the fallback.
                val startRoomId = params.optString("startRoomId", "").ifBlank { params.optString("roomId") }
                // An unknown or missing feedContext falls back to RECOMMEND.
                val feedContext = FeedContext.fromValue(params.optString("feedContext")) ?: FeedContext.RECOMMEND
                val arr = params.optJSONArray("rooms")
                // The raw array is checked before parsing, and the parsed list is checked again,
                // because parsing can drop every entry.
                if (startRoomId.isBlank() || arr == null || arr.length() == 0) {
                    return callback(400, "startRoomId and rooms required", null)
                }
                val list = FeedRooms.parse(arr)
                if (list.isEmpty()) return callback(400, "rooms empty", null)
                // The page defaults to 1 and hasMore defaults to false.
                val page = params.optInt("page", 1)
                val hasMore = params.optBoolean("hasMore", false)
                Logger.info("BridgeDispatcher", "live_applyFeedPool context=$feedContext roomId=$startRoomId rooms=${list.size} page=$page hasMore=$hasMore")
                coordinator.applyFeedPool(startRoomId, feedContext, list, page, hasMore)
                // The reply echoes the room id and the resolved context value, so the page learns
                // when the RECOMMEND fallback was used.
                callback(0, "success", JSONObject().put("roomId", startRoomId).put("feedContext", feedContext.value()))
            }
            "live_seamlessEnter" -> {
                val coordinator = runtime.feedCoordinator() ?: return callback(400, "native feed coordinator missing", null)
                val submitId = params.optString("entryId")
                val roomId = params.optString("roomId")
                // Unlike live_applyFeedPool there is no default here, and feedContext stays null
                // when unrecognised.
                val feedContext = FeedContext.fromValue(params.optString("feedContext"))
                // Rooms are parsed only when the context resolved; with a null context, rooms
                // stays null even when the array is present.
                val rooms = params.optJSONArray("rooms")?.takeIf { feedContext != null }?.let(FeedRooms::parse)
                val page = params.optInt("page", 1)
                val hasMore = params.optBoolean("hasMore", false)
                val preferCurrentPool = params.optBoolean("preferCurrentPool", false)
                val maxLookupPages = params.optInt("maxLookupPages", 0)
                // A blank roomId is traced as "current_feed".
                val traceId = roomId.ifBlank { "current_feed" }
                FeedTrace.beginEntry("seamless", traceId)
                Logger.info("BridgeDispatcher", "live_seamlessEnter roomId=$roomId feedContext=$feedContext rooms=${rooms?.size} page=$page hasMore=$hasMore preferCurrentPool=$preferCurrentPool maxLookupPages=$maxLookupPages")
                // RoomAcceptTask is used as a no-argument function, so calling finish runs the
                // accept with every parsed value and the callback.
                val finish: () -> Unit = RoomAcceptTask(
                    roomId,
                    coordinator,
                    feedContext,
                    rooms,
                    page,
                    hasMore,
                    preferCurrentPool,
                    maxLookupPages,
                    callback,
                )
                // With no entryId the accept runs at once. With one, it goes through the room
                // entry gate as a "submit", and RoomEntryGate runs finish.
                if (submitId.isBlank()) {
                    finish()
                } else {
                    val gate = runtime.roomEntryGate()
                        ?: return callback(-1, "room_entry_cancelled", null)
                    gate("submit", submitId, RoomEntryGate(finish, callback))
                }
            }
            "live_feed_refresh" -> {
                // The callback reports success whether or not a refresh handler is set.
                runtime.onFeedRefresh?.invoke()
                callback(0, "success", null)
            }
            "live_roomEntryPainted",
            "live_prepareRoomEntry",
            "live_cancelRoomEntry",
            -> {
                // All three actions share one path: a blank entryId or a missing gate gives -1
                // "room_entry_unavailable".
                val entryId = params.optString("entryId")
                val gate = runtime.roomEntryGate()
                if (entryId.isBlank() || gate == null) {
                    callback(-1, "room_entry_unavailable", null)
                } else {
                    // The bridge action is mapped to the gate verb, with "live_cancelRoomEntry"
                    // falling to "cancel". The local val shadows the outer action.
                    val action = when (action) {
                        "live_prepareRoomEntry" -> "prepare"
                        "live_roomEntryPainted" -> "painted"
                        else -> "cancel"
                    }
                    gate(action, entryId, RoomEntryResult(callback))
                }
            }
            "live_setFeedVisible" -> {
                val visible = params.optBoolean("visible", true)
                // Feed visibility goes to FeedTrace before the runtime handler, and visible
                // defaults to true when missing.
                FeedTrace.setFeedVisible(visible)
                runtime.onFeedVisible?.invoke(visible)
                callback(0, "success", JSONObject().put("visible", visible))
            }
            "live_pageRendered" -> {
                val page = params.optString("page", "").trim()
                // roomVisible defaults to false, and the page name is trimmed before it is passed
                // on and echoed.
                runtime.onPageRendered?.invoke(page, params.optBoolean("roomVisible", false))
                callback(0, "success", JSONObject().put("page", page))
            }
            "live_requestHostTabSwitch" -> {
                val direction = params.optString("direction")
                // Only "previous" and "next" are accepted; anything else is answered with 400
                // before the handler runs.
                if (direction != "previous" && direction != "next") {
                    return callback(400, "invalid host tab direction", null)
                }
                runtime.onHostTabSwitch?.invoke(direction)
                callback(0, "success", null)
            }

            "live_setPanelOpen" -> {
                // A true value for either "open" or "blocking" opens the panel.
                val open = params.optBoolean("open", false) || params.optBoolean("blocking", false)
                runtime.onPanelOpen?.invoke(open)
                callback(0, "success", JSONObject().put("open", open))
            }
            "live_setHorizontalGestureLock" -> {
                val locked = params.optBoolean("locked", false)
                // The handler is optional, and success is reported with the echoed value even when
                // none is set.
                runtime.onHorizontalGestureLock?.invoke(locked)
                callback(0, "success", JSONObject().put("locked", locked))
            }
            // ── Live room host verbs ─────────────────────────────────
            "live_getContainerState" -> {
                // Without a coordinator, a minimal state is built: mode FEED, an empty roomId and
                // playing taken from RTC.
                val snap = runtime.feedCoordinator()?.snapshot()
                if (snap == null) {
                    callback(0, "success", JSONObject()
                        .put("mode", "FEED")
                        .put("roomId", "")
                        .put("playing", runtime.rtc().isPlaying()))
                    return
                }
                // The enum values are sent by their names.
                val data = JSONObject()
                    .put("mode", snap.mode.name)
                    .put("overlay", snap.overlay.name)
                    .put("roomId", snap.roomId)
                    .put("playing", snap.isPlaying)
                    .put("rtcUpgradedInPlace", snap.rtcUpgradedInPlace)
                    .put("switchGeneration", snap.switchGeneration)
                    .put("capabilities", JSONObject(snap.capabilities.toMap()))
                // errorMessage and session are added only when present, so the page has to allow
                // for keys that are missing.
                snap.errorMessage?.let { data.put("errorMessage", it) }
                snap.session?.let { session -> data.put("session", JSONObject(session.toMap())) }
                callback(0, "success", data)
            }
            "live_joinRoom" -> {
                // Already in the requested room with playback running: resume instead of joining again.
                val existing = runtime.feedCoordinator()?.snapshot()
                // The room match compares the mode by its name "ROOM" and the roomId param, which
                // defaults to empty. Playback must be running in RTC as well.
                if (existing != null
                    && existing.mode.name == "ROOM"
                    && existing.roomId == params.optString("roomId", "")
                    && runtime.rtc().isPlaying()
                ) {
                    Logger.info("BridgeDispatcher", "live_joinRoom skipped — already in room ${existing.roomId}")
                    // RoomResumeCallback runs on IO with the existing snapshot and answers the
                    // callback, so no new join happens.
                    runtime.scope.launch(Dispatchers.IO) { RoomResumeCallback(callback, existing, this@BridgeDispatcher).run() }
                    return@dispatch
                }
                val roomId = params.optString("roomId", "")
                val channel = params.optString("channel", "")
                val token = params.optString("token", "")
                // The uid is read with optInt and resolved through resolveUid, while hostUid goes
                // through optIntParam with its range rules.
                val rawUid = params.optInt("uid", 0)
                val uid = resolveUid(rawUid)
                val hostUid = optIntParam(params, "hostUid")
                // A blank app id ends the join with 500 before the channel and token are checked.
                val appId = runtime.account().agoraAppId()
                if (appId.isBlank()) {
                    callback(500, "agora appId missing — login first", null)
                    return@dispatch
                }
                if (token.isBlank() || channel.isBlank()) {
                    callback(400, "channel/token required", null)
                    return@dispatch
                }
                // The log shows only the app id length and whether a token is present, never their
                // values.
                Logger.info("BridgeDispatcher", "live_joinRoom roomId=$roomId channel=$channel rawUid=$rawUid uid=$uid appIdLen=${appId.length} tokenPresent=${token.isNotBlank()}")
                // IM credentials may arrive under several key spellings; the IM channel defaults to the room id.
                val joinImToken = params.optString("imToken", "").ifBlank { params.optString("im_token", "") }
                // The keys are tried in order: imUserId, im_user_id, userId and user_id.
                val joinImUserId = params.optString("imUserId", "").ifBlank {
                    params.optString("im_user_id", "").ifBlank { params.optString("userId", "").ifBlank { params.optString("user_id", "") } }
                }
                // The keys are tried in order: imAppKey, im_app_key, appkey and app_key.
                val joinImAppKey = params.optString("imAppKey", "").ifBlank {
                    params.optString("im_app_key", "").ifBlank { params.optString("appkey", "").ifBlank { params.optString("app_key", "") } }
                }
                val joinImChannel = params.optString("imChannel", "").ifBlank {
                    params.optString("im_channel", "").ifBlank { roomId }
                }
                // lastParams and activeSession are set before the RTC join and the IM coroutine
                // start, so both already hold this join when that work begins.
                lastParams = params
                // A new room ticket is created for each join that gets past the checks, and it is
                // passed to LiveJoinRoom.
                val session = runtime.createRoomTicket(roomId)
                activeSession = session
                runtime.rtc().joinChannel(roomId, channel, token, appId, uid, hostUid)
                // LiveJoinRoom runs on IO with the resolved IM credentials, the ticket and the
                // room id.
                runtime.scope.launch(Dispatchers.IO) {
                    LiveJoinRoom(
                        params,
                        joinImToken,
                        joinImUserId,
                        this@BridgeDispatcher,
                        session,
                        joinImAppKey,
                        joinImChannel,
                        roomId,
                    ).run()
                }
                // Success is sent as soon as joinChannel returns and the IM coroutine is launched,
                // so it does not wait for either to finish.
                callback(0, "success", JSONObject().put("roomId", roomId))
            }
            "call_start" -> {
                // startCall runs on the Main dispatcher. An ApiException keeps its code, and any
                // other Exception becomes 400.
                runtime.scope.launch(Dispatchers.Main) {
                    try {
                        runtime.startCall(params)
                        callback(0, "ok", null)
                    } catch (e: Exception) {
                        callback((e as? ApiException)?.code ?: 400, e.message ?: "无法发起通话", null)
                    }
                }
            }
            "call_cancelStart" -> {
                // ExitOnevoneCoroutine runs on Main and owns the callback.
                runtime.scope.launch(Dispatchers.Main) { ExitOnevoneCoroutine(callback).run() }
            }
            "live_muteRemote" -> {
                val mute = params.optBoolean("mute", false)
                runtime.rtc().muteRemote(mute)
                callback(0, "success", null)
            }
            "live_setVideoMasked" -> {
                val masked = params.optBoolean("masked", false)
                // "roomId" is preferred and "room_id" is the fallback, and a blank id is passed on
                // unchanged.
                val roomId = params.optString("roomId").ifBlank { params.optString("room_id") }
                runtime.rtc().setVideoMasked(masked, roomId)
                callback(0, "success", null)
            }
            "live_setTicketAudioMuted" -> {
                val muted = params.optBoolean("muted", false)
                val roomId = params.optString("roomId").ifBlank { params.optString("room_id") }
                runtime.rtc().setTicketAudioMuted(muted, roomId)
                callback(0, "success", null)
            }
            "live_setAccessBlocked" -> {
                val blocked = params.optBoolean("blocked", false)
                val roomId = params.optString("roomId").ifBlank { params.optString("room_id") }
                // The blocked state is set on RTC, then applied, then sent to the feed coordinator
                // as its inverse (accessible = !blocked). The coordinator step is skipped when
                // there is none.
                runtime.rtc().setAccessBlocked(blocked, roomId)
                runtime.rtc().applyAccessBlock(blocked, roomId)
                runtime.feedCoordinator()?.setRoomAccessible(roomId, !blocked)
                callback(0, "success", JSONObject().put("blocked", blocked))
            }
            "live_setEntitlementLoading" -> {
                // The call is skipped when there is no coordinator, and success is still reported.
                // A missing "loading" key reads as false.
                runtime.feedCoordinator()?.setEntitlementLoading(
                    params.optString("roomId"),
                    params.optString("requestId"),
                    params.optBoolean("loading"),
                )
                callback(0, "success", null)
            }
            "live_syncChatSession" -> {
                runtime.scope.launch(Dispatchers.IO) {
                    try {
                        // With no coordinator the call is skipped and success is reported. Any
                        // exception is reported as 1003.
                        runtime.feedCoordinator()?.syncChatSession(params)
                        callback(0, "success", null)
                    } catch (e: Exception) {
                        callback(1003, e.message ?: "chat session changed", null)
                    }
                }
            }
            "live_setGlobalLiveAccess" -> {
                // accessMode is read from "accessMode", then "access_mode", and defaults to
                // "free".
                val accessMode = params.optString("accessMode")
                    .ifBlank { params.optString("access_mode", "free") }
                // "entitled" decides whenever the key is present, even when false, and "active" is
                // read only without it.
                val entitled = if (params.has("entitled")) params.optBoolean("entitled", false)
                else params.optBoolean("active", false)
                runtime.feedCoordinator()?.setGlobalLiveAccess(accessMode, entitled)
                callback(0, "success", JSONObject().put("accessMode", accessMode).put("entitled", entitled))
            }
            "live_firstRechargePromptDismissal" -> {
                val viewerId = params.optString("viewerId")
                // A blank viewerId is rejected before the shared set is touched.
                if (viewerId.isBlank()) return callback(400, "viewerId required", null)
                // Without dismiss=true this is a read-only query. The reply shows whether the
                // viewer is in the set, including dismissals from earlier calls or other
                // dispatcher instances.
                if (params.optBoolean("dismiss", false)) dismissedRechargePrompts.add(viewerId)
                callback(0, "ok", JSONObject().put("dismissed", viewerId in dismissedRechargePrompts))
            }
            "live_exitToFeed" -> {
                // keepPlayback defaults to true and roomClosed to false.
                exitRoom(params.optBoolean("keepPlayback", true), params.optBoolean("roomClosed", false), callback)
            }
            "live_leaveRoom" -> {
                // Handled exactly like live_exitToFeed, with the same defaults.
                exitRoom(params.optBoolean("keepPlayback", true), params.optBoolean("roomClosed", false), callback)
            }
            "live_switchRoom" -> {
                val coordinator = runtime.feedCoordinator() ?: return callback(400, "native feed coordinator missing", null)
                val delta = params.optInt("delta", 0)
                // A delta of 0, including a missing one, is rejected. Any other value, positive or
                // negative, goes to the coordinator unchanged.
                if (delta == 0) return callback(400, "delta required", null)
                coordinator.switchRoom(delta)
                // "accepted" means the switch was handed to the coordinator, not that it finished.
                callback(0, "accepted", JSONObject().put("delta", delta))
            }
            "live_restoreRecommendFeed" -> {
                val coordinator = runtime.feedCoordinator() ?: return callback(400, "native feed coordinator missing", null)
                // Requires a coordinator, like live_switchRoom; without one, 400 is returned and
                // nothing is restored.
                coordinator.restoreRecommendFeed()
                callback(0, "success", null)
            }
            "live_setScreenCapturePage" -> {
                val page = params.optString("page", "").trim()
                val roomVisible = params.optBoolean("roomVisible", false)
                // The page name is trimmed and roomVisible defaults to false; both are echoed back
                // even when no handler is set.
                runtime.onScreenCapturePage?.invoke(page, roomVisible)
                callback(0, "success", JSONObject().put("page", page).put("roomVisible", roomVisible))
            }
            "live_openUrl" -> {
                val url = params.optString("url", "")
                // The url is passed on without checks, even when empty. A false result from
                // openUrl is reported as -1.
                if (runtime.hostActions().openUrl(url)) callback(0, "success", null)
                else callback(-1, "open_url_failed", null)
            }
            "live_feedAcceptTrace" -> {
                val ev = params.optString("event", "")
                val trace = params.optString("detail", "")
                // Both strings default to empty and are passed to FeedTrace without checks.
                FeedTrace.acceptTrace(ev, trace)
                callback(0, "ok", null)
            }
            "live_previewStop" -> {
                // With a native feed coordinator the preview is not stopped from here.
                if (runtime.feedCoordinator() != null) {
                    callback(0, "ignored_native_feed", null)
                    return
                }
                // Used only when no native feed coordinator exists.
                runtime.rtc().stopPreview()
                callback(0, "success", null)
            }
            "live_prepareSecondary" -> {
                val page = params.optString("page").trim()
                // When no handler is set, the reply still says accepted with the status
                // "not_required".
                val host = runtime.onPrepareSecondary
                if (host == null) {
                    callback(0, "not_required", JSONObject().put("accepted", true))
                } else {
                    // The handler receives the trimmed page name, and PresentationCallback owns
                    // the reply.
                    host(page, PresentationCallback(callback))
                }
            }
            else -> {
                // Unknown actions are logged and answered with 404 and the action name.
                Logger.warn("BridgeDispatcher", "unknown action: $action")
                callback(404, "unknown action: $action", null)
            }
        }
    }

    /**
     * Leaves the current room: hands back to the native feed when there is one,
     * otherwise leaves the room, the RTC channel and stops gift playback.
     */
    private fun exitRoom(keepPlayback: Boolean, roomClosed: Boolean, callback: (Int, String, JSONObject?) -> Unit) {
        // With a coordinator, only exitToFeed runs and the function returns, so RTC, IM and gift
        // cleanup are left to it. The two flags are used only on this path.
        runtime.feedCoordinator()?.let { coordinator ->
            coordinator.exitToFeed(keepPlayback, roomClosed)
            callback(0, "exit_to_feed", null)
            return
        }
        // The IM room intent is cancelled with the current RTC room id, or an empty string when
        // there is none.
        val roomId = runtime.rtc().currentRoomId().orEmpty()
        val sessionGeneration = roomId
        runtime.cancelImRoomIntent(sessionGeneration)
        // The IM intent is cancelled first, then the RTC channel is left and gift playback stops,
        // and only then is success reported.
        runtime.rtc().leaveChannel()
        runtime.giftPlayer().stop()
        callback(0, "success", null)
    }

    /** Falls back to the logged-in user id when the given uid is not positive. */
    private fun resolveUid(rawUid: Int): Int {
        // For example, a rawUid of 0 with a userId of "10086" gives 10086, and a non-numeric
        // userId gives 0.
        if (rawUid > 0) return rawUid
        return runtime.account().userId().toIntOrNull() ?: 0
    }

    /**
     * These companion members are shared by every BridgeDispatcher in the process.
     */
    companion object {
        /** Viewer ids that dismissed the first-recharge prompt in this process. */
        val dismissedRechargePrompts: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

        /** Upload purposes accepted by media_upload. */
        private val UPLOAD_PURPOSES = setOf("avatar", "room_cover", "chat", "file", "common")

        /**
         * Decodes a local image, scales its long side down to at most 480px and returns it
         * as a JPEG data URL; null when the file can't be decoded.
         */
        internal fun encodePreviewAsDataUrl(path: String): String? {
            return try {
                // The first pass reads only the bounds, without allocating pixels, to pick the
                // sample size.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                val w = bounds.outWidth
                val h = bounds.outHeight
                // Bounds of zero or less mean the file could not be read as an image, so null is
                // returned before the full decode.
                if (w <= 0 || h <= 0) null
                else {
                    val maxSide = max(w, h)
                    var sample = 1
                    // The sample size doubles until the long side is at most 960. For example,
                    // 4000 px needs a sample of 8 (4000/8 = 500), and 900 px keeps 1.
                    while (maxSide / sample > 960) sample *= 2
                    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                    val decoded = BitmapFactory.decodeFile(path, opts) ?: return null
                    // The scale brings the long side down to 480 and is capped at 1, so smaller
                    // images are never enlarged. For example, a 500x375 decode scales by 0.96 to
                    // 480x360, while 300x200 keeps its size.
                    val scale = (480f / max(decoded.width, decoded.height).coerceAtLeast(1)).coerceAtMost(1f)
                    val tw = (decoded.width * scale).toInt().coerceAtLeast(1)
                    val th = (decoded.height * scale).toInt().coerceAtLeast(1)
                    // When the target size equals the decoded size, the decoded bitmap itself is
                    // reused and no scaled copy is made.
                    val squashed = if (tw == decoded.width && th == decoded.height) decoded
                    else {
                        val s = Bitmap.createScaledBitmap(decoded, tw, th, true)
                        // createScaledBitmap can return the same instance, so the source is
                        // recycled only when a distinct copy was made.
                        if (s !== decoded) decoded.recycle()
                        s
                    }
                    val out = ByteArrayOutputStream()
                    // The image is compressed as JPEG at quality 72 into memory.
                    squashed.compress(Bitmap.CompressFormat.JPEG, 72, out)
                    // Only the bitmap still in use is recycled here, because a separate decoded
                    // source was already recycled above.
                    if (squashed !== decoded) squashed.recycle() else decoded.recycle()
                    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                }
            } catch (t: Throwable) {
                // Any failure is logged with its message and the preview becomes null, so callers
                // get null instead of an exception.
                Logger.warn("BridgeDispatcher", "chat preview failed: ${t.message}")
                null
            }
        }
    }
}
