/*
 * Tracks an absolute end point in nanoseconds of a clock function, so callers can ask how many
 * milliseconds remain and derive shorter sub-deadlines. Each derived deadline keeps the same
 * clock, so all of them read one time source.
 */
package app.ixlevan;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public final class Deadline {
    public final Function0<Long> clock;
    public final long deadlineNanos;

    // A new deadline that ends after timeoutMillis, but never later than this one.
    @NotNull
    public final Deadline capped(long timeoutMillis) {
        // A negative timeout counts as 0. With 500 ms remaining, capped(2000) ends 500 ms from
        // now, capped(200) ends 200 ms from now, and capped(-5) ends immediately.
        return new Deadline(this.clock.invoke().longValue() + TimeUnit.MILLISECONDS.toNanos(Math.min(RangesKt.coerceAtLeast(timeoutMillis, 0L), remainingMillis())), this.clock);
    }

    public final long remainingMillis() {
        // Conversion truncates, so 1.9 ms left reports 1; a passed deadline reports 0, never a
        // negative value.
        return RangesKt.coerceAtLeast(TimeUnit.NANOSECONDS.toMillis(this.deadlineNanos - this.clock.invoke().longValue()), 0L);
    }

    public Deadline(long deadlineNanos, Function0<Long> clock) {
        this.deadlineNanos = deadlineNanos;
        this.clock = clock;
    }

    public static final class NanoTimeClock extends kotlin.jvm.internal.FunctionReferenceImpl implements Function0 {
        public static final NanoTimeClock INSTANCE = new NanoTimeClock();

        public NanoTimeClock() {
            // Describes a reference to System.nanoTime so it can serve as the default clock
            // function.
            super(0, System.class, "nanoTime", "nanoTime()J", 0);
        }

        @Override
        @NotNull
        public final Long invoke() {
            return Long.valueOf(System.nanoTime());
        }
    }

    public Deadline(long timeoutMillis) {
        // Starts from the current nanoTime; the value only has meaning relative to later nanoTime
        // readings.
        this(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis), NanoTimeClock.INSTANCE);
    }
}
