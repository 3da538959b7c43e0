/*
 * Forwards each of the four ActionMode.Callback calls unchanged to the wrapped handler and returns
 * its answer, so ActionBarController deals with one callback type whatever handler the caller
 * passes.
 */
package callback;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/** Passes an action mode's callbacks on to the caller's handler. */
public final class ActionModeCallbackWrapper implements ActionMode.Callback {
    /**
     * Not null-checked here; every callback goes straight to it.
     */
    public final ActionMode.Callback delegate;

    public ActionModeCallbackWrapper(ActionMode.Callback delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return delegate.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return delegate.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return delegate.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        delegate.onDestroyActionMode(mode);
    }
}
