package menu;

import android.view.MenuItem;

/** Told what happens in an ActionMenu. */
public interface MenuCallback {
    boolean onMenuItemSelected(ActionMenu menu, MenuItem menuItem);

    void onMenuModeChange(ActionMenu menu);
}
