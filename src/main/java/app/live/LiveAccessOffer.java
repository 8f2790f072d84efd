/*
 * Immutable value holding a price in minor currency units, a currency code, a duration in days and
 * a display text for that duration. toMap exports the four values under camelCase keys, and equals
 * and hashCode both cover all four fields. Omitted arguments default to 0, "CNY", 0 and "".
 */
package app.live;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LiveAccessOffer {
    public final long priceMinor;
    public final String currency;
    public final int durationDays;
    public final String durationText;

    public LiveAccessOffer() {
        // Mask 15 sets bits 1, 2, 4 and 8, so all four arguments take their defaults (0L, "CNY",
        // 0, ""). The null placeholders are never stored.
        this(0L, null, 0, null, 15, null);
    }

    public LiveAccessOffer(long priceMinor, String currency, int durationDays, String durationText) {
        // A null currency or durationText throws here, so toMap, hashCode and toString can use
        // both without null checks.
        Intrinsics.checkNotNullParameter(currency, "currency");
        Intrinsics.checkNotNullParameter(durationText, "durationText");
        this.priceMinor = priceMinor;
        this.currency = currency;
        this.durationDays = durationDays;
        this.durationText = durationText;
    }

    // Default-argument constructor: every bit set in mask replaces that parameter with its default.
    public LiveAccessOffer(long priceMinor, String currency, int durationDays, String durationText, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0L : priceMinor, (mask & 2) != 0 ? "CNY" : currency, (mask & 4) != 0 ? 0 : durationDays, (mask & 8) != 0 ? "" : durationText);
    }

    /**
     * Returns a Kotlin read-only map; priceMinor is boxed as Long and durationDays as Integer.
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(
                TuplesKt.to("priceMinor", Long.valueOf(this.priceMinor)),
                TuplesKt.to("currency", this.currency),
                TuplesKt.to("durationDays", Integer.valueOf(this.durationDays)),
                TuplesKt.to("durationText", this.durationText));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LiveAccessOffer)) return false;
        LiveAccessOffer liveaccessoffer = (LiveAccessOffer) other;
        if (this.priceMinor != liveaccessoffer.priceMinor) return false;
        if (!Intrinsics.areEqual(this.currency, liveaccessoffer.currency)) return false;
        if (this.durationDays != liveaccessoffer.durationDays) return false;
        return Intrinsics.areEqual(this.durationText, liveaccessoffer.durationText);
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier fold over the same four fields equals compares, so equal offers
        // always hash alike.
        return (((((Long.hashCode(this.priceMinor) * 31) + this.currency.hashCode()) * 31) + Integer.hashCode(this.durationDays)) * 31) + this.durationText.hashCode();
    }

    @Override
    public String toString() {
        return "LiveAccessOffer(priceMinor=" + this.priceMinor + ", currency=" + this.currency + ", durationDays=" + this.durationDays + ", durationText=" + this.durationText + ")";
    }

}
