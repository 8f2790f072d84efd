/*
 * Runs a deferred update of the ticket room recorded on a CallSlot. A call naming a room other
 * than the slot's current room is logged and dropped. Muting records the given room, or the
 * current room when the id is blank. Unmuting clears the record only when it matches. Every call
 * that passes the room check ends with trackEvent("ticket_audio").
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class TicketAudioMuteAction extends Lambda<Unit> implements Function0<Unit> {
    public final CallSlot $callSlot;
    public final boolean $mute;
    public final String $roomId;

    public TicketAudioMuteAction(String $roomId2, CallSlot $callSlot2, boolean $mute2) {
        super(0);
        this.$roomId = $roomId2;
        this.$callSlot = $callSlot2;
        this.$mute = $mute2;
    }

    @Override
    public Unit invoke() {
        runAction();
        return Unit.INSTANCE;
    }

    public final void runAction() {
        // A blank roomId, or a slot with no room name, skips this check, so such calls apply to
        // the current room.
        if (!StringsKt.isBlank(this.$roomId) && CallSlot.getRoomName(this.$callSlot) != null && !Intrinsics.areEqual(CallSlot.getRoomName(this.$callSlot), this.$roomId)) {
            String current = CallSlot.getRoomName(this.$callSlot);
            Logger.INSTANCE.info("ticketAudioMute ignored stale room=" + this.$roomId + " current=" + (current == null ? "" : current));
            return;
        }
        if (!this.$mute) {
            // Unmuting room B while A is recorded leaves A in place; only a blank id, no record,
            // or a matching record clears it.
            if (StringsKt.isBlank(this.$roomId) || CallSlot.getTicketRoom(this.$callSlot) == null || Intrinsics.areEqual(CallSlot.getTicketRoom(this.$callSlot), this.$roomId)) {
                CallSlot.setTicketRoom(this.$callSlot, null);
            }
        } else {
            CallSlot.setTicketRoom(this.$callSlot, StringsKt.isBlank(this.$roomId) ? CallSlot.getRoomName(this.$callSlot) : this.$roomId);
        }
        CallSlot.trackEvent(this.$callSlot, "ticket_audio");
    }
}
