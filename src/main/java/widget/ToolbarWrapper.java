package widget;

import android.widget.Toolbar;

/** Holds the action bar's toolbar. */
public final class ToolbarWrapper {
    public final Toolbar toolbar;

    public ToolbarWrapper(Toolbar toolbar) {
        this.toolbar = toolbar;
    }
}
