/*
 * Runs an action once, on the first global layout pass in which the TextureView has a nonzero
 * width and height.
 */
package app.rtc;

import android.view.TextureView;
import android.view.ViewTreeObserver;

public final class GlobalLayoutWaiter implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Runnable $action;
    public final TextureView $view;

    public GlobalLayoutWaiter(TextureView $view2, Runnable $action2) {
        this.$view = $view2;
        this.$action = $action2;
    }

    @Override
    public void onGlobalLayout() {
        // Passes with a zero-sized view are ignored and the listener stays registered. Removing it
        // before running stops the action from firing again on later layouts.
        if (this.$view.getWidth() > 0 && this.$view.getHeight() > 0) {
            this.$view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            this.$action.run();
        }
    }
}
