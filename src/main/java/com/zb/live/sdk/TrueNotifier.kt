/*
 * Turns a boolean callback into a no-argument action that answers true.
 */
package com.zb.live.sdk

internal class TrueNotifier(
    private val callback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        callback(true)
    }
}
