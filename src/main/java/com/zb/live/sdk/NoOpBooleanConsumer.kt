/*
 * A boolean callback that ignores its argument, for callers that need no answer.
 */
package com.zb.live.sdk

internal object NoOpBooleanConsumer : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
