/*
 * A no-argument check that is true only while the account generation, the coordinator's exact
 * session object and the room generation all still match.
 */
package app.live

import bridge.SdkRuntime

internal class AccountRoomMatch(
    private val accountId: Long,
    private val coordinator: LiveRoomCoordinator,
    private val session: LiveEnterSession,
    private val generation: Int,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return accountId == SdkRuntime.account().accountGeneration &&
            coordinator.currentSession === session &&
            coordinator.isRoomStillCurrent(generation, session.roomId)
    }
}
