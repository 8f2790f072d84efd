/*
 * Supplies the current wall-clock time in milliseconds as a function value.
 */
package app.call

private object CurrentTimeSupplier : () -> Long by System::currentTimeMillis
