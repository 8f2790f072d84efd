/*
 * Plays the waiting tone while a call is ringing, sounds are enabled and the call has not been
 * marked answered. setEnabled, markAnswered and onPhaseChanged each change one of these inputs and
 * then call updatePlayback, which starts or stops the player to match. Errors are passed to
 * onError.
 */
package app.call;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 主叫等待提示响铃。 */
public final class RingbackPlayer {
    public final Function0<AudioPlayer> createRingbackTone;

    public final Function1<Exception, Unit> onError;

    public boolean isRinging;

    public boolean answered;

    public boolean playing;

    public boolean enabled;

    @Nullable
    public AudioPlayer player;

    /** 绑定待机提示音。 */
    @SuppressWarnings("unchecked")
    public RingbackPlayer(@NotNull Function0<? extends AudioPlayer> createRingbackTone,
                          @NotNull Function1<? super Exception, Unit> onError) {
        this.createRingbackTone = (Function0<AudioPlayer>) createRingbackTone;
        this.onError = (Function1<Exception, Unit>) onError;
    }

    /** 开启或关闭音效。 */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updatePlayback();
    }

    /** 永久关闭待接听音效。 */
    public final void markAnswered() {
        // No method resets this flag, so after this the tone never starts again.
        answered = true;
        updatePlayback();
    }

    /**
     * Clears the field first, and release runs even if stop throws.
     */
    public final void stopPlayer() {
        AudioPlayer current = player;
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

    public final void updatePlayback() {
        boolean active = !answered && (enabled && isRinging);
        if (active) {
            // playing prevents a second player while one is already running. It stays true after a
            // failed start, so no retry happens until the tone turns inactive.
            if (playing) return;
            playing = true;
            try {
                @NotNull AudioPlayer created = createRingbackTone.invoke();
                player = created;
                if (!created.start()) {
                    throw new IllegalStateException("无法播放拨打提示音");
                }
            } catch (Exception error) {
                stopPlayer();
                onError.invoke(error);
            }
            return;
        }
        stopPlayer();
        playing = false;
    }

    /** 拨号期间播放，离开主叫拨号或终态后停止。 */
    public final void onPhaseChanged(@NotNull String phase, boolean ending) {
        // Only the exact phase "ringing" counts, and never when ending is true.
        isRinging = Intrinsics.areEqual(phase, "ringing") && !ending;
        updatePlayback();
    }
}
