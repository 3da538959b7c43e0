package mode;

import android.view.ActionMode;

/** A platform action mode that also keeps whether its title may be left out. */
public abstract class ActionModeBase extends ActionMode {
    public boolean titleOptionalHint;

    public abstract void setTitleOptional(boolean titleOptional);
}
