package actionbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.ActionMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionBarOverlayLayout;

import callback.ActionModeCallbackWrapper;
import widget.ToolbarWrapper;

/**
 * An activity's action bar, laid out in code above the caller's content view: the toolbar, and
 * the context bar that an action mode takes over the bar with.
 */
public final class ActionBarController {
    public final Context context;
    public final ActionBarOverlayLayout overlayLayout;
    public final ActionBarContainer containerView;
    public final ToolbarWrapper decorToolbar;
    public final ActionBarContextView contextView;
    public final View contentView;
    public ActionBarActionMode actionMode;
    public ActionBarActionMode deferredMode;
    public ActionModeCallbackWrapper deferredModeCallback;
    // Set while the app has hidden the bar: a mode shows it, and once the mode finishes the bar
    // hides again and the mode's destroy waits for the end of that hide.
    public boolean deferActionModeDestroy;
    public boolean hideOnContentScroll;
    public boolean contentAnimationsEnabled = true;
    public Animator currentAnimator;

    public ActionBarController(Activity activity, View content) {
        context = activity;
        contentView = content;
        Toolbar toolbar = new Toolbar(activity);
        toolbar.setTitle(activity.getTitle());
        decorToolbar = new ToolbarWrapper(toolbar);
        contextView = new ActionBarContextView(activity);
        contextView.setVisibility(View.GONE);
        containerView = new ActionBarContainer(activity);
        containerView.addView(toolbar);
        containerView.addView(contextView);
        overlayLayout = new ActionBarOverlayLayout(activity);
        overlayLayout.addView(containerView);
        overlayLayout.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        activity.setContentView(overlayLayout);
    }

    /** Starts a mode in the context bar, or returns null when the handler does not create it. */
    public ActionBarActionMode startActionMode(ActionMode.Callback handler) {
        if (actionMode != null) {
            actionMode.finish();
        }
        ActionModeCallbackWrapper callback = new ActionModeCallbackWrapper(handler);
        ActionBarActionMode mode = new ActionBarActionMode(this, context, callback);
        mode.menu.pauseItemUpdates();
        try {
            if (!callback.onCreateActionMode(mode, mode.menu)) {
                return null;
            }
        } finally {
            mode.menu.resumeItemUpdates();
        }
        actionMode = mode;
        contextView.initForMode(mode, mode.menu);
        mode.invalidate();
        overlayLayout.setHideOnContentScrollEnabled(false);
        animateToMode(true);
        return mode;
    }

    /** Swaps the toolbar and the context bar, showing the bar for a mode if it was hidden. */
    public void animateToMode(boolean toActionMode) {
        decorToolbar.toolbar.setVisibility(toActionMode ? View.INVISIBLE : View.VISIBLE);
        contextView.setVisibility(toActionMode ? View.VISIBLE : View.GONE);
        if (deferActionModeDestroy) {
            animateBar(toActionMode);
        }
    }

    public void show() {
        deferActionModeDestroy = false;
        animateBar(true);
    }

    public void hide() {
        deferActionModeDestroy = true;
        if (actionMode == null) {
            animateBar(false);
        }
    }

    private void animateBar(boolean show) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        float barHeight = -containerView.getHeight();
        containerView.setVisibility(View.VISIBLE);
        if (!show) {
            containerView.setTransitioning(true);
        }
        AnimatorSet animator = new AnimatorSet();
        AnimatorSet.Builder animations = animator.play(ObjectAnimator.ofFloat(containerView, View.TRANSLATION_Y,
                show ? barHeight : 0f, show ? 0f : barHeight));
        if (contentAnimationsEnabled) {
            animations.with(ObjectAnimator.ofFloat(contentView, View.TRANSLATION_Y,
                    show ? barHeight : 0f, show ? 0f : barHeight));
        }
        animator.addListener(new ActionBarVisibilityListener(this, show ? 1 : 0));
        currentAnimator = animator;
        animator.start();
    }
}
