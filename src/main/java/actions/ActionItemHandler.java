package actions;

import android.view.ActionMode;

/** The caller's handler of an action mode: creates and prepares its menu, acts on its items. */
public interface ActionItemHandler extends ActionMode.Callback {
}
