/*
 * Supplies a function object that returns true on every invocation.
 */
package app.ixlevan

object AlwaysTrueSupplier : () -> Boolean {
        override fun invoke(): Boolean = true
    }
