/*
 * Finishes show and hide animations for an ActionBarController; the mode fixed at construction
 * picks the branch. Mode 0 completes a hide. It zeroes translations when content animations apply,
 * sets the container to GONE, runs any destroy callback deferred by ActionBarActionMode.finish,
 * and requests new insets. Any other mode only drops the current animator and asks the container
 * to lay out again.
 */
package actionbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import callback.ActionModeCallbackWrapper;

public final class ActionBarVisibilityListener extends AnimatorListenerAdapter {
    /**
     * 0 selects the hide-completion path; every other value takes the default path.
     */
    public final int mode;
    public final ActionBarController host;

    public ActionBarVisibilityListener(ActionBarController host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (this.mode) {
            // Mode 0 finishes a hide: offsets are reset before the container is set to GONE,
            // so a later show starts from zero translation.
            case 0:
                if (host.contentAnimationsEnabled && host.contentView != null) {
                    host.contentView.setTranslationY(0.0f);
                    host.containerView.setTranslationY(0.0f);
                }
                host.containerView.setVisibility(View.GONE);
                host.containerView.setTransitioning(false);
                host.currentAnimator = null;
                // Runs the destroy callback that finish parked, then clears both fields so it
                // cannot fire a second time.
                ActionModeCallbackWrapper callback = host.deferredModeCallback;
                if (callback != null) {
                    callback.onDestroyActionMode(host.deferredMode);
                    host.deferredMode = null;
                    host.deferredModeCallback = null;
                }
                ActionBarOverlayLayout overlayLayout = host.overlayLayout;
                if (overlayLayout != null) {
                    // Insets are requested again because the container is now GONE.
                    overlayLayout.requestApplyInsets();
                }
                return;
            default:
                host.currentAnimator = null;
                host.containerView.requestLayout();
                return;
        }
    }
}
