/*
 * A reusable predicate that tells whether the call captured at construction is still the
 * dispatcher's current call.
 */
package bridge

import org.json.JSONObject

/** 判断发起时的通话是否仍是当前通话。 */
internal class CallStateCheck(
    private val dispatcher: BridgeDispatcher,
    private val room: JSONObject,
    private val params: JSONObject,
    private val timestamp: Long,
) : () -> Boolean {
    /**
     * All three checks must hold: lastParams is compared by reference, so an equal copy fails, and
     * timestamp must equal accountGeneration exactly.
     */
    override fun invoke(): Boolean =
        dispatcher.lastParams === room &&
            dispatcher.runtime.rtc().currentRoomId() == params.optString("roomId") &&
            timestamp == dispatcher.runtime.account().accountGeneration

}
