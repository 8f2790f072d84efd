/*
 * Tells a container callback that the secondary presentation has been entered.
 */
package com.zb.live.sdk

internal object SecondaryEnteredNotifier : (LiveContainerCallback) -> Unit {
    override fun invoke(callback: LiveContainerCallback) {
        callback.didEnterSecondary()
    }
}
