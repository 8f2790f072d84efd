/*
 * Supplies the monotonic nanosecond clock per invocation, for measuring elapsed time.
 */
package app.ixlevan

object NanoTimeSupplier : () -> Long {
        override fun invoke(): Long = System.nanoTime()
    }
