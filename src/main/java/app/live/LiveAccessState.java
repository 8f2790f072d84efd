/*
 * Immutable snapshot of live-access status: the access mode, allow flags, entitlement flags and
 * expiry, daily free-time counters in seconds, reason and next-action strings, and a nested
 * LiveAccessOffer. Companion.fromJson builds it from a JSONObject that may use snake_case or
 * camelCase keys, preferring snake_case where both are read. toMap re-exports every field under
 * camelCase keys, with the offer nested as its own map. With no JSON at all, the result is the
 * all-defaults state: "free" mode, allowed and finalAllowed true, reason "free_app", next action
 * "none".
 */
package app.live;

import java.util.Map;

import org.json.JSONObject;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LiveAccessState {
    public static final Companion Companion = new Companion(null);
    public final String accessMode;
    public final boolean allowed;
    public final boolean finalAllowed;
    public final boolean entitled;
    public final boolean permanent;
    public final long entitlementExpireAt;
    public final boolean ticketExempt;
    public final int dailyFreeSec;
    public final int usedSec;
    public final int remainingSec;
    public final String reason;
    public final String nextAction;
    public final LiveAccessOffer offer;

    public LiveAccessState() {
        // Mask 8191 is 2^13 - 1, so all thirteen bits are set and every argument takes its
        // default. fromJson(null) builds the same value.
        this(null, false, false, false, false, 0L, false, 0, 0, 0, null, null, null, 8191, null);
    }

    public LiveAccessState(String accessMode, boolean allowed, boolean finalAllowed, boolean entitled, boolean permanent, long entitlementExpireAt, boolean ticketExempt, int dailyFreeSec, int usedSec, int remainingSec, String reason, String nextAction, LiveAccessOffer offer) {
        // The four reference fields must be non-null; a null throws here, which lets toMap and
        // hashCode dereference them freely.
        Intrinsics.checkNotNullParameter(accessMode, "accessMode");
        Intrinsics.checkNotNullParameter(reason, "reason");
        Intrinsics.checkNotNullParameter(nextAction, "nextAction");
        Intrinsics.checkNotNullParameter(offer, "offer");
        this.accessMode = accessMode;
        this.allowed = allowed;
        this.finalAllowed = finalAllowed;
        this.entitled = entitled;
        this.permanent = permanent;
        this.entitlementExpireAt = entitlementExpireAt;
        this.ticketExempt = ticketExempt;
        this.dailyFreeSec = dailyFreeSec;
        this.usedSec = usedSec;
        this.remainingSec = remainingSec;
        this.reason = reason;
        this.nextAction = nextAction;
        this.offer = offer;
    }

    // Default-argument constructor: every bit set in mask replaces that parameter with its default.
    public LiveAccessState(String accessMode, boolean allowed, boolean finalAllowed, boolean entitled, boolean permanent, long entitlementExpireAt, boolean ticketExempt, int dailyFreeSec, int usedSec, int remainingSec, String reason, String nextAction, LiveAccessOffer offer, int mask, DefaultConstructorMarker marker) {
        // Only allowed and finalAllowed default to true; the other flags default to false and the
        // counters to 0. A default offer is also built when bit 4096 is set.
        this((mask & 1) != 0 ? "free" : accessMode, (mask & 2) != 0 ? true : allowed, (mask & 4) != 0 ? true : finalAllowed, (mask & 8) != 0 ? false : entitled, (mask & 16) != 0 ? false : permanent, (mask & 32) != 0 ? 0L : entitlementExpireAt, (mask & 64) != 0 ? false : ticketExempt, (mask & 128) != 0 ? 0 : dailyFreeSec, (mask & 256) != 0 ? 0 : usedSec, (mask & 512) != 0 ? 0 : remainingSec, (mask & 1024) != 0 ? "free_app" : reason, (mask & 2048) != 0 ? "none" : nextAction, (mask & 4096) != 0 ? new LiveAccessOffer(0L, null, 0, null, 15, null) : offer);
    }

    public final String getAccessMode() {
        return this.accessMode;
    }

    public final boolean isEntitled() {
        return this.entitled;
    }

    public final boolean isFinalAllowed() {
        return this.finalAllowed;
    }

    public final String getNextAction() {
        return this.nextAction;
    }

    /**
     * The offer is nested through LiveAccessOffer.toMap, so the result is a map holding a map
     * rather than the offer object.
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(
                TuplesKt.to("accessMode", this.accessMode),
                TuplesKt.to("allowed", Boolean.valueOf(this.allowed)),
                TuplesKt.to("finalAllowed", Boolean.valueOf(this.finalAllowed)),
                TuplesKt.to("entitled", Boolean.valueOf(this.entitled)),
                TuplesKt.to("permanent", Boolean.valueOf(this.permanent)),
                TuplesKt.to("entitlementExpireAt", Long.valueOf(this.entitlementExpireAt)),
                TuplesKt.to("ticketExempt", Boolean.valueOf(this.ticketExempt)),
                TuplesKt.to("dailyFreeSec", Integer.valueOf(this.dailyFreeSec)),
                TuplesKt.to("usedSec", Integer.valueOf(this.usedSec)),
                TuplesKt.to("remainingSec", Integer.valueOf(this.remainingSec)),
                TuplesKt.to("reason", this.reason),
                TuplesKt.to("nextAction", this.nextAction),
                TuplesKt.to("offer", this.offer.toMap()));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LiveAccessState)) return false;
        LiveAccessState liveaccessstate = (LiveAccessState) other;
        if (!Intrinsics.areEqual(this.accessMode, liveaccessstate.accessMode)) return false;
        if (this.allowed != liveaccessstate.allowed) return false;
        if (this.finalAllowed != liveaccessstate.finalAllowed) return false;
        if (this.entitled != liveaccessstate.entitled) return false;
        if (this.permanent != liveaccessstate.permanent) return false;
        if (this.entitlementExpireAt != liveaccessstate.entitlementExpireAt) return false;
        if (this.ticketExempt != liveaccessstate.ticketExempt) return false;
        if (this.dailyFreeSec != liveaccessstate.dailyFreeSec) return false;
        if (this.usedSec != liveaccessstate.usedSec) return false;
        if (this.remainingSec != liveaccessstate.remainingSec) return false;
        if (!Intrinsics.areEqual(this.reason, liveaccessstate.reason)) return false;
        if (!Intrinsics.areEqual(this.nextAction, liveaccessstate.nextAction)) return false;
        return Intrinsics.areEqual(this.offer, liveaccessstate.offer);
    }

    @Override
    public int hashCode() {
        // The fold includes offer.hashCode, so two states that differ only in their offer normally
        // hash differently, matching equals.
        return (((((((((((((((((((((((this.accessMode.hashCode() * 31) + Boolean.hashCode(this.allowed)) * 31) + Boolean.hashCode(this.finalAllowed)) * 31) + Boolean.hashCode(this.entitled)) * 31) + Boolean.hashCode(this.permanent)) * 31) + Long.hashCode(this.entitlementExpireAt)) * 31) + Boolean.hashCode(this.ticketExempt)) * 31) + Integer.hashCode(this.dailyFreeSec)) * 31) + Integer.hashCode(this.usedSec)) * 31) + Integer.hashCode(this.remainingSec)) * 31) + this.reason.hashCode()) * 31) + this.nextAction.hashCode()) * 31) + this.offer.hashCode();
    }

    @Override
    public String toString() {
        return "LiveAccessState(accessMode=" + this.accessMode + ", allowed=" + this.allowed + ", finalAllowed=" + this.finalAllowed + ", entitled=" + this.entitled + ", permanent=" + this.permanent + ", entitlementExpireAt=" + this.entitlementExpireAt + ", ticketExempt=" + this.ticketExempt + ", dailyFreeSec=" + this.dailyFreeSec + ", usedSec=" + this.usedSec + ", remainingSec=" + this.remainingSec + ", reason=" + this.reason + ", nextAction=" + this.nextAction + ", offer=" + this.offer + ")";
    }

    /**
     * Holder for the static parser; the marker constructor only delegates to the plain one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        /**
         * Each snake_case lookup takes the camelCase lookup as its fallback, so the camelCase
         * value is used only when the snake_case key is absent.
         */
        public final LiveAccessState fromJson(JSONObject json) {
            if (json == null) {
                // A null input yields the same all-defaults state as the no-argument constructor.
                return new LiveAccessState(null, false, false, false, false, 0L, false, 0, 0, 0, null, null, null, 8191, null);
            }
            String mode = json.optString("access_mode", json.optString("accessMode", "free"));
            // Only "paid" is kept; any other mode falls back to "free".
            if (!Intrinsics.areEqual(mode, "paid")) {
                mode = null;
            }
            // The comparison is case-sensitive, so "PAID" becomes "free". A missing mode also ends
            // as "free", through the "free" fallback.
            String access = mode == null ? "free" : mode;
            // Without an explicit "allowed" key, access is granted only in free mode. For example,
            // {"access_mode":"paid"} gives allowed = false.
            boolean allowed = json.has("allowed")
                    ? json.optBoolean("allowed")
                    : Intrinsics.areEqual(access, "free");
            // finalAllowed tries final_allowed, then finalAllowed, and otherwise copies allowed.
            // In the paid example above it also ends up false.
            boolean finalAllowed = json.has("final_allowed")
                    ? json.optBoolean("final_allowed")
                    : json.has("finalAllowed")
                            ? json.optBoolean("finalAllowed")
                            : allowed;
            // offerJson is null when "offer" is absent or not an object; every offer field below
            // then falls back to its default.
            JSONObject offerJson = json.optJSONObject("offer");
            // entitled and permanent are read only under these single keys, with no camelCase
            // alternative.
            boolean entitled = json.optBoolean("entitled", false);
            boolean permanent = json.optBoolean("permanent", false);
            long entitlementExpireAt = json.optLong("entitlement_expire_at", json.optLong("entitlementExpireAt", 0L));
            boolean ticketExempt = json.optBoolean("ticket_exempt", json.optBoolean("ticketExempt", false));
            int dailyFreeSec = json.optInt("daily_free_sec", json.optInt("dailyFreeSec", 0));
            int usedSec = json.optInt("used_sec", json.optInt("usedSec", 0));
            int remainingSec = json.optInt("remaining_sec", json.optInt("remainingSec", 0));
            // A missing reason becomes "" here, not the "free_app" used for the defaults state, so
            // a parsed state and a default state differ in this field.
            String reason = json.optString("reason", "");
            Intrinsics.checkNotNullExpressionValue(reason, "optString(...)");
            String nextAction = json.optString("next_action", json.optString("nextAction", "none"));
            Intrinsics.checkNotNullExpressionValue(nextAction, "optString(...)");
            // When there is no offer object, the values 0, "CNY", 0 and "" are used, so the state
            // always carries a non-null offer.
            long priceMinor = offerJson != null ? offerJson.optLong("price_minor", offerJson.optLong("priceMinor", 0L)) : 0L;
            // Currency is read only under "currency"; the null branch is replaced with "CNY" on
            // the next line.
            String currency = offerJson != null ? offerJson.optString("currency", "CNY") : null;
            String offerCurrency = currency == null ? "CNY" : currency;
            int durationDays = offerJson != null ? offerJson.optInt("duration_days", offerJson.optInt("durationDays", 0)) : 0;
            String durationText = offerJson != null ? offerJson.optString("duration_text", offerJson.optString("durationText", "")) : null;
            String offerDurationText = durationText == null ? "" : durationText;
            // All values are passed explicitly with no mask, and a fresh LiveAccessOffer is built
            // on every call.
            return new LiveAccessState(access, allowed, finalAllowed, entitled, permanent, entitlementExpireAt, ticketExempt, dailyFreeSec, usedSec, remainingSec, reason, nextAction, new LiveAccessOffer(priceMinor, offerCurrency, durationDays, offerDurationText));
        }
    }
}
