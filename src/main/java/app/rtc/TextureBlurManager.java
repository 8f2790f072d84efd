/*
 * Applies one shared darkened blur to TextureViews on API 31 (S) and later, driven by two
 * independent flags per view. The blur flag and the dim flag produce the same effect and differ
 * only in which flag they set. A WeakHashMap holds a BlurState only for views with a flag set.
 * setBlurred and setDimmed both go through applyEffect, which changes the render effect only when
 * the combined active state flips. Below API 31 every call does nothing.
 */
package app.rtc;

import android.annotation.TargetApi;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.TextureView;

import java.util.WeakHashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TextureBlurManager {
    public static final TextureBlurManager INSTANCE = new TextureBlurManager();
    /**
     * Weak keys mean a view held by no one else does not stay alive through this map.
     */
    public static final WeakHashMap<TextureView, BlurState> effectsByView = new WeakHashMap<>();

    public static final class BlurState {
        public boolean blurred;
        public boolean dimmed;

        public BlurState() {
            this(false, false, 3, null);
        }

        public BlurState(boolean blurred, boolean dimmed) {
            this.blurred = blurred;
            this.dimmed = dimmed;
        }

        /**
         * Constructor that fills in default arguments: mask bit 1 forces blurred to false and bit
         * 2 forces dimmed to false, so mask 3 gives (false, false).
         */
        public BlurState(boolean blurred, boolean dimmed, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? false : blurred, (mask & 2) != 0 ? false : dimmed);
        }

        // The effect stays attached while either flag is set.
        public final boolean isActive() {
            return this.blurred || this.dimmed;
        }

        public final void setBlurredFlag(boolean enabled) {
            this.blurred = enabled;
        }

        public final void setDimmedFlag(boolean enabled) {
            this.dimmed = enabled;
        }
    }

    public final void setBlurred(TextureView texture, boolean enabled) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        applyEffect(texture, enabled, true);
    }

    public final void setDimmed(TextureView texture, boolean enabled) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        applyEffect(texture, enabled, false);
    }

    public final void clearBlur(TextureView texture) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        // The effect is cleared only for views this class tracks, so an effect set elsewhere on an
        // untracked view is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && effectsByView.remove(texture) != null) {
            texture.setRenderEffect((RenderEffect) null);
        }
    }

    public final void applyEffect(TextureView view, boolean enabled, boolean isBlur) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WeakHashMap<TextureView, BlurState> weakHashMap = effectsByView;
            BlurState state = weakHashMap.get(view);
            if (state == null) {
                // Turning a flag off on an untracked view does nothing and creates no entry.
                if (!enabled) {
                    return;
                }
                state = new BlurState(false, false, 3, null);
                weakHashMap.put(view, state);
            }
            boolean wasActive = state.isActive();
            if (isBlur) {
                state.setBlurredFlag(enabled);
            } else {
                state.setDimmedFlag(enabled);
            }
            // Example: dim on sets the effect. Blur on keeps it active, so no call is made. Dim
            // off keeps it active. Blur off flips it to inactive, clears the effect and drops the
            // entry.
            if (state.isActive() != wasActive) {
                view.setRenderEffect(state.isActive() ? BlurEffectHolder.INSTANCE.getEffect() : null);
            }
            if (!state.isActive()) {
                weakHashMap.remove(view);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.S)
    public static final class BlurEffectHolder {
        public static final BlurEffectHolder INSTANCE = new BlurEffectHolder();
        public static final RenderEffect blurEffect;

        static {
            // Darkened heavy blur shared by every affected texture.
            ColorMatrix matrix = new ColorMatrix();
            // Scaling red, green and blue by 0.6 and alpha by 1 darkens colours to 60% and keeps
            // transparency. The colour filter takes the 120-pixel blur as its input, so the blur
            // is applied first.
            matrix.setScale(0.6F, 0.6F, 0.6F, 1.0F);
            blurEffect = RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(matrix),
                    RenderEffect.createBlurEffect(120.0F, 120.0F, Shader.TileMode.CLAMP));
        }

        public final RenderEffect getEffect() {
            return blurEffect;
        }
    }
}
