package app.call

import app.chat.CancellationHandle
import app.chat.ApiException
import bridge.SdkRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class RuntimeCallBackend : CallChannel {
    private val account = SdkRuntime.account()
    /**
     * Generation captured at creation; isActive compares against it.
     */
    private val sessionId = account.accountGeneration
    /**
     * optString gives an empty string for a missing appId or hostUid. A missing userId becomes
     * "host".
     */
    private val sessionKey = account.sessionJson().let {
        "${it.optString("appId")}:${it.optString("hostUid")}:${it.optString("userId", "host")}"
    }

    @Volatile
    private var cancellation: CancellationHandle? = null

    override suspend fun request(method: String, path: String, body: JSONObject?): JSONObject {
        // Only GET requests get a cancellation handle that close() can act on
        val shouldCloseOnCancel = method == "GET"
        val localCancellation = if (shouldCloseOnCancel) CancellationHandle() else null
        if (localCancellation != null) cancellation = localCancellation
        return try {
            withContext(Dispatchers.IO) {
                // Checked before and after the network call, so a response that arrives after an
                // account switch is thrown away.
                if (!isActive) throw IllegalStateException("登录账号已变更，通话已结束")
                val response = account.request(
                    method = method,
                    path = "/room/api/v1/$path",
                    body = body,
                    externalCloseable = localCancellation
                )
                if (!isActive) throw IllegalStateException("登录账号已变更，通话已结束")
                // Success needs code 0 and a 2xx status. A missing _httpStatus counts as 200.
                if (response.opt("code") == 0 && response.optInt("_httpStatus", 200) in 200..299) {
                    response.optJSONObject("data") ?: throw IllegalStateException("通话响应为空")
                } else {
                    throw ApiException(response.optInt("code", -1), response.optString("message", "通话请求失败"))
                }
            }
        } finally {
            // Clear only our own handle, because a newer GET may have replaced it meanwhile.
            if (cancellation === localCancellation) cancellation = null
        }
    }

    override fun close() {
        cancellation?.close()
    }

    // True while the logged-in account is unchanged since this backend was created
    override val isActive: Boolean
        get() = runCatching { SdkRuntime.account() }.getOrNull() === account && account.accountGeneration == sessionId

    // The key a pending call is kept under: one per account.
    override val callId: String
        get() = sessionKey

    // The Agora app id the call joins with.
    override val appId: String
        get() = account.agoraAppId()
}
