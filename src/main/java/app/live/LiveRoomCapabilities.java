/*
 * Immutable set of three room feature flags: chat, gift and share. Shared NONE (all false) and ALL
 * (all true) instances are reachable through the static none() and all() methods and the Companion
 * getters. toMap exports the three flags, and equals compares by value.
 */
package app.live;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LiveRoomCapabilities {
    public static final Companion Companion = new Companion(null);
    /**
     * These shared instances are created during class initialization. The Companion getters read
     * them only when called.
     */
    public static final LiveRoomCapabilities NONE = new LiveRoomCapabilities(false, false, false);
    public static final LiveRoomCapabilities ALL = new LiveRoomCapabilities(true, true, true);
    public final boolean chat;
    public final boolean gift;
    public final boolean share;

    public LiveRoomCapabilities() {
        // Mask 7 sets bits 1, 2 and 4, so all three flags default to false. The result equals NONE
        // by value but is a separate object.
        this(false, false, false, 7, null);
    }

    public LiveRoomCapabilities(boolean chat, boolean gift, boolean share) {
        this.chat = chat;
        this.gift = gift;
        this.share = share;
    }

    // Default-argument constructor: every bit set in mask replaces that parameter with its default.
    public LiveRoomCapabilities(boolean chat, boolean gift, boolean share, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? false : chat, (mask & 2) != 0 ? false : gift, (mask & 4) != 0 ? false : share);
    }

    /**
     * Returns the shared NONE instance rather than a new one, so callers get the same object each
     * time.
     */
    public static final LiveRoomCapabilities none() {
        return NONE;
    }

    public static final LiveRoomCapabilities all() {
        return ALL;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        /**
         * Delegates to the static accessor, so none() and getNONE() return the same instance.
         */
        public final LiveRoomCapabilities getNONE() {
            return LiveRoomCapabilities.none();
        }

        public final LiveRoomCapabilities getALL() {
            return LiveRoomCapabilities.all();
        }
    }

    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(
                TuplesKt.to("chat", Boolean.valueOf(this.chat)),
                TuplesKt.to("gift", Boolean.valueOf(this.gift)),
                TuplesKt.to("share", Boolean.valueOf(this.share)));
    }

    /**
     * Compares by value, so new LiveRoomCapabilities(true, true, true) equals ALL even though it
     * is a different object.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LiveRoomCapabilities)) return false;
        LiveRoomCapabilities liveroomcapabilities = (LiveRoomCapabilities) other;
        if (this.chat != liveroomcapabilities.chat) return false;
        if (this.gift != liveroomcapabilities.gift) return false;
        return this.share == liveroomcapabilities.share;
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier fold over the three flags in the same order equals checks them.
        return (((Boolean.hashCode(this.chat) * 31) + Boolean.hashCode(this.gift)) * 31) + Boolean.hashCode(this.share);
    }

    @Override
    public String toString() {
        return "LiveRoomCapabilities(chat=" + this.chat + ", gift=" + this.gift + ", share=" + this.share + ")";
    }
}
