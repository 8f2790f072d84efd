/*
 * Signs a user in to the chat service, keeps at most one desired room joined, and publishes an
 * immutable snapshot after each change. Each login that startConnect starts gets a numbered
 * attempt, and callbacks carrying an older number are dropped. joinRoom records the room and its
 * generation, and the room is entered once the connection is CONNECTED, either at once or after
 * login succeeds. SDK events, registered once by listen, are folded into the snapshot; after
 * shutdown no update is applied or published.
 */
package app.im

import android.os.Handler
import android.os.Looper

/**
 * The IM connection and room controller: signs the user in to the IM service, keeps one chat room
 * joined for the current room generation, follows connection and room events, and publishes a
 * snapshot of its state on every change.
 */
class RoomController(private val sdk: ImSdk, private val diagnostics: RoomControllerLog) {
    interface ImSdk {
        fun initSdk(appKey: String, callback: LoginCallback)
        fun loginWithToken(userId: String, token: String, callback: LoginCallback)
        fun refreshLogin(token: String, callback: LoginCallback)
        fun joinRoom(roomId: String, callback: LoginCallback)
        fun leaveRoom(roomId: String)
        fun logout()
        fun isLoggedInAs(userId: String): Boolean
        fun addListener(listener: ImListener)
        fun releaseListeners()
    }

    interface LoginCallback {
        fun onError(code: Int, message: String?)
        fun onSuccess()
    }

    interface ImListener {
        fun onConnected()
        fun onDisconnected(code: Int)
        fun onLogout(code: Int)
        fun onTokenExpired()
        fun onTokenWillExpire()
        fun onChatRoomDestroyed(roomId: String)
        fun onRemovedFromRoom(reason: Int, roomId: String)
    }

    class JoinRequest(val appKey: String, val userId: String, val token: String)

    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    enum class RoomStatus { IDLE, JOINING, JOINED, FAILED }

    enum class ErrorKind { LOGIN, ROOM, DESTROYED, REMOVED }

    data class RoomSnapshot(
        val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
        val status: RoomStatus = RoomStatus.IDLE,
        val userId: String? = null,
        val desiredRoomId: String? = null,
        val joinedRoomId: String? = null,
        val generation: Long = 0,
        val errorCode: Int? = null,
        val errorKind: ErrorKind? = null,
        val isRecoverable: Boolean = true,
    )

    /**
     * Guards request, attempt, listening, closed and every snapshot replacement made through
     * update. snapshot is also volatile, so reads made outside the lock see the latest copy.
     */
    private val lock = Any()
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var snapshot = RoomSnapshot()
    private var request: JoinRequest? = null
    /**
     * Incremented for each login that actually starts; isCurrent rejects callbacks that carry an
     * older id.
     */
    private var attempt = 0L
    private var listening = false
    private var autoReconnect = true
    private var closed = false
    private var tokenWillExpire: ((Boolean) -> Unit)? = null
    private var logoutListener: ((Int) -> Unit)? = null
    private var snapshotListener: ((RoomSnapshot) -> Unit)? = null

    fun getSnapshot(): RoomSnapshot = snapshot

    fun setTokenWillExpireListener(listener: (Boolean) -> Unit) { tokenWillExpire = listener }

    fun setLogoutListener(listener: (Int) -> Unit) { logoutListener = listener }

    fun setSnapshotListener(listener: (RoomSnapshot) -> Unit) { snapshotListener = listener }

    /** Signs in with the request, unless already signed in as that user. */
    fun startConnect(join: JoinRequest) {
        // The new request is stored even when this call returns early, so later renewConnection
        // and updateToken calls use the newest credentials.
        val id = synchronized(lock) {
            if (closed) return
            val current = request
            request = join
            // A new login is skipped only when user and app key match, the snapshot isn't
            // DISCONNECTED and the SDK confirms that user is signed in. A changed token alone does
            // not force a login.
            if (current?.userId == join.userId && current.appKey == join.appKey &&
                snapshot.connectionState != ConnectionState.DISCONNECTED && sdk.isLoggedInAs(join.userId)
            ) return
            ++attempt
        }
        // update takes the lock itself. Clearing the errors means a failed earlier attempt stops
        // showing once a new attempt starts.
        update { it.copy(connectionState = ConnectionState.CONNECTING, userId = join.userId, errorCode = null, errorKind = null) }
        sdk.initSdk(join.appKey, object : LoginCallback {
            override fun onSuccess() {
                if (!isCurrent(id)) return
                listen()
                sdk.loginWithToken(join.userId, join.token, loginCallback(id))
            }

            override fun onError(code: Int, message: String?) = loginFailed(id, code)
        })
    }

    fun startConnectDelayed(join: JoinRequest, delayMs: Long) {
        handler.postDelayed({ startConnect(join) }, delayMs)
    }

    /** Keeps roomId joined for this room generation (leaving the room joined before). */
    fun joinRoom(roomId: String, generation: Long) {
        // Example: joined A, then asked for B: A is left and joinedRoomId becomes null. Asked for
        // A again while in A: joinedRoomId stays A and status returns to JOINING.
        val previous = snapshot.joinedRoomId
        if (previous != null && previous != roomId) sdk.leaveRoom(previous)
        update {
            it.copy(desiredRoomId = roomId, generation = generation, status = RoomStatus.JOINING,
                joinedRoomId = if (previous == roomId) previous else null, errorCode = null, errorKind = null)
        }
        // When not yet connected, loginCallback enters the room after login, because desiredRoomId
        // is now set.
        if (snapshot.connectionState == ConnectionState.CONNECTED) enterRoom()
    }

    /** Drops the room of that generation. */
    fun cancelJoin(generation: Long) {
        // Only the generation still recorded may cancel, so a late cancel from an earlier room
        // switch leaves the newer room alone.
        val current = snapshot
        if (current.generation != generation) return
        (current.joinedRoomId ?: current.desiredRoomId)?.let(sdk::leaveRoom)
        update { it.copy(desiredRoomId = null, joinedRoomId = null, status = RoomStatus.IDLE) }
    }

    fun renewConnection() {
        // Clearing request defeats startConnect's already-signed-in check, which forces a fresh
        // init and login with the stored credentials. With no stored request, nothing happens.
        val join = synchronized(lock) { request } ?: return
        synchronized(lock) { request = null }
        startConnect(join)
    }

    fun updateToken(token: String) {
        // Swaps only the token into the stored request, so later reconnects use it. With no stored
        // request the SDK isn't called, and a failed refresh falls back to a full reconnect.
        val join = synchronized(lock) { request?.let { JoinRequest(it.appKey, it.userId, token) }.also { request = it } } ?: return
        sdk.refreshLogin(token, object : LoginCallback {
            override fun onSuccess() = diagnostics.log("token renewed user=${join.userId}")
            override fun onError(code: Int, message: String?) = renewConnection()
        })
    }

    fun setAutoReconnect(enabled: Boolean) {
        autoReconnect = enabled
    }

    /** Leaves the room and stops listening; nothing is published afterwards. */
    fun shutdown() {
        synchronized(lock) {
            // closed is set only once. From then on, update and isCurrent reject all work.
            if (closed) return
            closed = true
        }
        snapshot.joinedRoomId?.let(sdk::leaveRoom)
        sdk.releaseListeners()
        // Assigned directly because update refuses once closed, so the snapshot listener never
        // hears of this final state.
        snapshot = snapshot.copy(connectionState = ConnectionState.DISCONNECTED, status = RoomStatus.IDLE, joinedRoomId = null)
    }

    private fun enterRoom() {
        val roomId = snapshot.desiredRoomId ?: return
        val generation = snapshot.generation
        sdk.joinRoom(roomId, object : LoginCallback {
            override fun onSuccess() {
                // A join that succeeds after the desired room or generation has moved on is undone
                // at once by leaving that room.
                if (snapshot.desiredRoomId != roomId || snapshot.generation != generation) {
                    sdk.leaveRoom(roomId)
                    return
                }
                update { it.copy(status = RoomStatus.JOINED, joinedRoomId = roomId) }
            }

            override fun onError(code: Int, message: String?) {
                diagnostics.log("join room=$roomId failed code=$code $message")
                // A failure for a room no longer desired is only logged, leaving the newer join's
                // status untouched.
                if (snapshot.desiredRoomId == roomId && snapshot.generation == generation) {
                    update { it.copy(status = RoomStatus.FAILED, errorCode = code, errorKind = ErrorKind.ROOM, isRecoverable = true) }
                }
            }
        })
    }

    private fun loginCallback(id: Long) = object : LoginCallback {
        override fun onSuccess() {
            if (!isCurrent(id)) return
            update { it.copy(connectionState = ConnectionState.CONNECTED, errorCode = null, errorKind = null, isRecoverable = true) }
            // This also enters a room that was asked for before the connection came up; a room
            // already JOINED isn't joined again.
            if (snapshot.desiredRoomId != null && snapshot.status != RoomStatus.JOINED) enterRoom()
        }

        override fun onError(code: Int, message: String?) = loginFailed(id, code)
    }

    private fun loginFailed(id: Long, code: Int) {
        if (!isCurrent(id)) return
        diagnostics.log("IM login failed code=$code")
        update { it.copy(connectionState = ConnectionState.DISCONNECTED, errorCode = code, errorKind = ErrorKind.LOGIN, isRecoverable = true) }
    }

    private fun listen() {
        synchronized(lock) {
            if (listening) return
            listening = true
        }
        sdk.addListener(object : ImListener {
            override fun onConnected() = update { it.copy(connectionState = ConnectionState.CONNECTED) }

            override fun onDisconnected(code: Int) {
                update { it.copy(connectionState = ConnectionState.DISCONNECTED, errorCode = code, isRecoverable = true) }
                // After 2 seconds, drops the stored request and logs in again; with no stored
                // request by then, the retry does nothing.
                if (autoReconnect) handler.postDelayed({ renewConnection() }, RECONNECT_DELAY_MS)
            }

            override fun onLogout(code: Int) {
                // Unlike a disconnect, a logout clears the room, marks the error as not
                // recoverable and schedules no reconnect.
                update {
                    it.copy(connectionState = ConnectionState.DISCONNECTED, status = RoomStatus.IDLE, joinedRoomId = null,
                        errorCode = code, errorKind = ErrorKind.LOGIN, isRecoverable = false)
                }
                logoutListener?.invoke(code)
            }

            // The listener gets true once the token has expired and false when it is only about to
            // expire.
            override fun onTokenExpired() {
                tokenWillExpire?.invoke(true)
            }

            override fun onTokenWillExpire() {
                tokenWillExpire?.invoke(false)
            }

            override fun onChatRoomDestroyed(roomId: String) = roomLost(roomId, ErrorKind.DESTROYED, 0)

            override fun onRemovedFromRoom(reason: Int, roomId: String) = roomLost(roomId, ErrorKind.REMOVED, reason)
        })
    }

    private fun roomLost(roomId: String, kind: ErrorKind, code: Int) {
        // Events for rooms this controller neither joined nor wants are ignored. A destroyed room
        // reports code 0, and a removal reports the SDK's reason.
        if (snapshot.joinedRoomId != roomId && snapshot.desiredRoomId != roomId) return
        update { it.copy(status = RoomStatus.FAILED, joinedRoomId = null, errorCode = code, errorKind = kind, isRecoverable = false) }
    }

    private fun isCurrent(id: Long) = synchronized(lock) { !closed && attempt == id }

    private fun update(change: (RoomSnapshot) -> RoomSnapshot) {
        val next = synchronized(lock) {
            // After shutdown no change is applied and the listener isn't called. The listener runs
            // outside the lock with the snapshot just stored.
            if (closed) return
            change(snapshot).also { snapshot = it }
        }
        snapshotListener?.invoke(next)
    }

    private companion object {
        const val RECONNECT_DELAY_MS = 2_000L
    }
}
