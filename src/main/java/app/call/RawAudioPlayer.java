/*
 * Implements AudioPlayer by playing a raw resource through MediaPlayer. start builds a new
 * MediaPlayer and returns as soon as asynchronous preparation is queued. Playback begins in the
 * prepared callback, which applies the looping flag. Each listener acts only while its MediaPlayer
 * is still the one held in player, so callbacks from a released instance are ignored. Completion,
 * playback errors and stop all end in release, which clears player so start can be called again.
 */
package app.call;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RawAudioPlayer implements AudioPlayer {
    public final Context context;

    public final int rawResId;

    public final boolean looping;

    public final Function1<Exception, Unit> onError;

    @Nullable
    public MediaPlayer player;

    /** 绑定原生媒体播放器。 */
    @SuppressWarnings("unchecked")
    public RawAudioPlayer(@NotNull Context context, int rawResId, boolean looping,
                          @NotNull Function1<? super Exception, Unit> onError) {
        this.rawResId = rawResId;
        this.looping = looping;
        this.onError = (Function1<Exception, Unit>) onError;
        this.context = context.getApplicationContext();
    }

    /** 异步准备完成后才启动播放器。 */
    @Override
    public boolean start() throws IOException {
        // A second start without stop or release in between throws IllegalStateException.
        if (player != null) throw new IllegalStateException("Check failed.");
        MediaPlayer media = new MediaPlayer();
        this.player = media;
        try {
            media.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // The descriptor is closed right after setDataSource, on success or failure. On
            // failure, closeFinally closes it and the original error is rethrown.
            AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(rawResId);
            try {
                media.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } catch (Throwable error) {
                try {
                    throw error;
                } finally {
                    CloseableKt.closeFinally(descriptor, error);
                }
            }
            CloseableKt.closeFinally(descriptor, null);
            media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public final void onPrepared(MediaPlayer mediaPlayer) {
                    if (RawAudioPlayer.this.player == media) {
                        try {
                            media.setLooping(RawAudioPlayer.this.looping);
                            // A failure here cannot reach the caller of start, so the player is
                            // released and the error goes to onError.
                            media.start();
                        } catch (Exception error) {
                            RawAudioPlayer.this.release();
                            RawAudioPlayer.this.onError.invoke(error);
                        }
                    }
                }
            });
            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public final void onCompletion(MediaPlayer mediaPlayer) {
                    if (RawAudioPlayer.this.player == media) {
                        // A non-looping sound releases itself when it finishes.
                        RawAudioPlayer.this.release();
                    }
                }
            });
            media.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    if (RawAudioPlayer.this.player == media) {
                        RawAudioPlayer.this.release();
                        RawAudioPlayer.this.onError.invoke(new IllegalStateException("通话音效播放失败（" + what + "/" + extra + "）"));
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            media.prepareAsync();
            // True means preparation was queued, not that sound is playing.
            return true;
        } catch (Exception err) {
            // Setup failures release the half-built player before rethrowing, leaving player null.
            release();
            throw err;
        }
    }

    /** 停止当前播放会话。 */
    @Override
    public void stop() {
        release();
    }

    /** 释放媒体播放器资源。 */
    @Override
    public void release() {
        final MediaPlayer current = player;
        if (current == null) return;
        // Cleared first so the identity checks in pending callbacks fail and a repeated call
        // returns early.
        this.player = null;
        try {
            current.setOnPreparedListener(null);
            current.setOnCompletionListener(null);
            current.setOnErrorListener(null);
        } finally {
            current.release();
        }
    }
}
