/*
 * Tells a container callback that the secondary presentation is about to begin.
 */
package com.zb.live.sdk

internal object SecondaryEnterNotifier : (LiveContainerCallback) -> Unit {
    override fun invoke(callback: LiveContainerCallback) {
        callback.willEnterSecondary()
    }
}
