/*
 * Plays a one-shot hangup tone when a call that reached ringing, connecting or active moves into a
 * terminal phase, and forwards every phase change to its own RingbackPlayer for the waiting tone.
 * onPhaseChanged drives both tones, and setEnabled and destroy switch both. After destroy, every
 * call does nothing. Audio failures go to onError instead of being thrown.
 */
package app.call;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.SetsKt;

/** 通话提示音控制器。 */
public final class HangupTonePlayer {
    public final Function0<AudioPlayer> createHangupTone;

    public final Function1<Exception, Unit> onError;

    public final RingbackPlayer ringbackController;

    public boolean enabled;

    public boolean connected;

    /**
     * Set at the first terminal phase after connection even when sounds are disabled, so the tone
     * is tried at most once per instance.
     */
    public boolean hangupPlayed;

    public boolean released;

    @Nullable
    public AudioPlayer player;

    /** 绑定连接提示音。 */
    @SuppressWarnings("unchecked")
    public HangupTonePlayer(@NotNull Function0<? extends AudioPlayer> createWaiting,
                            @NotNull Function0<? extends AudioPlayer> createHangup,
                            @NotNull Function1<? super Exception, Unit> onError) {
        this.createHangupTone = (Function0<AudioPlayer>) createHangup;
        this.onError = (Function1<Exception, Unit>) onError;
        this.ringbackController = new RingbackPlayer(createWaiting, onError);
    }

    /** 开启或关闭音效。 */
    public final void setEnabled(boolean enabled) {
        if (released) return;
        this.enabled = enabled;
        this.ringbackController.setEnabled(enabled);
        // Enabling again later does not replay a tone that was stopped here.
        if (!enabled) stopPlayer();
    }

    /** 关闭所有音效。 */
    public final void destroy() {
        released = true;
        ringbackController.markAnswered();
        stopPlayer();
    }

    /**
     * Clears the field before stopping, so a second call does nothing. release is still attempted
     * when stop throws, and each failure is reported separately.
     */
    public final void stopPlayer() {
        @Nullable AudioPlayer current = player;
        if (current == null) return;
        player = null;
        try {
            current.stop();
        } catch (Exception error) {
            onError.invoke(error);
        }
        try {
            current.release();
        } catch (Exception error) {
            onError.invoke(error);
        }
    }

    /** 接通后，终态只播放一次。 */
    public final void onPhaseChanged(@NotNull String phase, boolean ending) {
        if (released) return;
        if (SetsKt.setOf(new String[]{"ringing", "connecting", "active"}).contains(phase)) {
            connected = true;
        }
        boolean terminal = ending
                || SetsKt.setOf(new String[]{"ended", "cancelled", "rejected", "timeout", "failed"}).contains(phase);
        // Once the hangup tone has been due, the ringback is told the call is ending, even for a
        // later ringing phase.
        ringbackController.onPhaseChanged(phase, terminal || hangupPlayed);
        if (!terminal || !connected || hangupPlayed) return;
        hangupPlayed = true;
        if (!enabled) return;
        try {
            @NotNull AudioPlayer created = createHangupTone.invoke();
            player = created;
            if (!created.start()) {
                throw new IllegalStateException("无法播放挂断提示音");
            }
        } catch (Exception error) {
            stopPlayer();
            onError.invoke(error);
        }
    }
}
