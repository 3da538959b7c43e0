/*
 * An action mode shown in an action bar's context view. It owns an ActionMenu that reports back to
 * this object, and it passes item clicks to the wrapped callback's delegate. Title, subtitle and
 * custom view are read from and written to the owner controller's contextView. finish and
 * invalidate act only while the owner's actionMode is this instance. On finish, the destroy
 * callback runs at once, or it is parked on the owner, where ActionBarVisibilityListener runs it
 * when the hide animation ends.
 */
package actionbar;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.ActionBarContextView;

import callback.ActionModeCallbackWrapper;

import java.lang.ref.WeakReference;

import menu.ActionMenu;
import menu.MenuCallback;
import mode.ActionMenuInflater;
import mode.ActionModeBase;
import widget.OverflowMenuPresenter;

public final class ActionBarActionMode extends ActionModeBase implements MenuCallback {
    /**
     * Held weakly, so getCustomView returns null if no view was ever set or if the view has been
     * collected.
     */
    public WeakReference<View> customViewRef;
    /**
     * Set to null by finish, which is why onMenuItemSelected and onMenuModeChange check it before
     * use.
     */
    public ActionModeCallbackWrapper callback;
    public final Context context;
    public final ActionMenu menu;
    public final ActionBarController owner;

    public ActionBarActionMode(ActionBarController owner, Context context, ActionModeCallbackWrapper callback) {
        this.owner = owner;
        this.context = context;
        this.callback = callback;
        ActionMenu menu = new ActionMenu(context);
        // Items added to this menu show as actions if there is room, unless they say otherwise.
        menu.defaultShowAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        this.menu = menu;
        // Wiring the menu's callback to this object routes selections to onMenuItemSelected and
        // mode changes to onMenuModeChange.
        menu.callback = this;
    }

    @Override
    public final void finish() {
        // A mode that has been replaced or already finished returns here. After the first finish,
        // owner.actionMode is null, so a second call does nothing.
        if (owner.actionMode != this) {
            return;
        }
        // When destruction is deferred, the mode and callback are stored together.
        // ActionBarVisibilityListener mode 0 later calls onDestroyActionMode with them and clears
        // both fields.
        if (owner.deferActionModeDestroy) {
            owner.deferredMode = this;
            owner.deferredModeCallback = this.callback;
        } else {
            this.callback.onDestroyActionMode(this);
        }
        // Cleared before the owner's transition starts, so menu callbacks arriving during the
        // animation become no-ops.
        this.callback = null;
        owner.animateToMode(false);
        ActionBarContextView actionBarContextView = owner.contextView;
        // The context view's children and fields are cleared only when it has no close button.
        if (actionBarContextView.closeButton == null) {
            actionBarContextView.removeAllViews();
            actionBarContextView.customView = null;
            actionBarContextView.overflowButton = null;
        }
        owner.decorToolbar.toolbar.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        owner.overlayLayout.setHideOnContentScrollEnabled(owner.hideOnContentScroll);
        // Cleared last, so the guards in finish and invalidate reject this instance from now on.
        owner.actionMode = null;
    }

    @Override
    public final View getCustomView() {
        WeakReference<View> weakReference = this.customViewRef;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    @Override
    public final ActionMenu getMenu() {
        return this.menu;
    }

    @Override
    public final ActionMenuInflater getMenuInflater() {
        // A fresh inflater is built on each call, bound to the context given at construction.
        return new ActionMenuInflater(this.context);
    }

    @Override
    public final CharSequence getSubtitle() {
        return this.owner.contextView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return this.owner.contextView.getTitle();
    }

    @Override
    public final void invalidate() {
        if (this.owner.actionMode != this) {
            return;
        }
        // Item updates stay paused while the callback edits the menu. The finally block resumes
        // them even if onPrepareActionMode throws, so the menu is not left paused.
        menu.pauseItemUpdates();
        try {
            this.callback.onPrepareActionMode(this, menu);
        } finally {
            menu.resumeItemUpdates();
        }
    }

    @Override
    public final boolean isTitleOptional() {
        return this.owner.contextView.titleOptional;
    }

    @Override
    public final void setCustomView(View view) {
        this.owner.contextView.setCustomView(view);
        this.customViewRef = new WeakReference<>(view);
    }

    @Override
    public final void setSubtitle(int resId) {
        // The string is resolved through the owner's context, not this mode's own context.
        setSubtitle(this.owner.context.getResources().getString(resId));
    }

    @Override
    public final void setSubtitle(CharSequence subtitle) {
        this.owner.contextView.setSubtitle(subtitle);
    }

    @Override
    public final void setTitle(int resId) {
        setTitle(this.owner.context.getResources().getString(resId));
    }

    @Override
    public final boolean onMenuItemSelected(ActionMenu menu, MenuItem menuItem) {
        ActionModeCallbackWrapper callback = this.callback;
        if (callback != null) {
            // The wrapper's delegate is called directly. Without a callback (after finish) the
            // click is reported as unhandled.
            return callback.delegate.onActionItemClicked(this, menuItem);
        }
        return false;
    }

    @Override
    public final void setTitle(CharSequence title) {
        this.owner.contextView.setTitle(title);
    }

    @Override
    public final void setTitleOptional(boolean titleOptional) {
        // The hint is stored on the base class as well as applied to the view; isTitleOptional
        // reads the view's flag, not this field.
        this.titleOptionalHint = titleOptional;
        this.owner.contextView.setTitleOptional(titleOptional);
    }

    @Override
    public final void onMenuModeChange(ActionMenu menu) {
        if (this.callback == null) {
            return;
        }
        // The menu is re-prepared first, then the overflow menu is opened if the context view has
        // a presenter.
        invalidate();
        OverflowMenuPresenter presenter = this.owner.contextView.menuPresenter;
        if (presenter != null) {
            presenter.showOverflowMenu();
        }
    }
}
