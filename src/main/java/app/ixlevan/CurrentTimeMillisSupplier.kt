/*
 * Supplies the current wall-clock time in epoch milliseconds per invocation.
 */
package app.ixlevan

object CurrentTimeMillisSupplier : () -> Long {
        override fun invoke(): Long = System.currentTimeMillis()
    }
