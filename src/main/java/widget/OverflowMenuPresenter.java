package widget;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import menu.ActionMenu;

/** Shows an action menu's items in a popup from the context bar's overflow button. */
public final class OverflowMenuPresenter {
    public final View button;
    public final ActionMenu menu;
    public PopupMenu popup;

    public OverflowMenuPresenter(View button, ActionMenu menu) {
        this.button = button;
        this.menu = menu;
        menu.presenter = this;
        updateMenuView();
    }

    /** The overflow button shows only while the menu has a visible item. */
    public void updateMenuView() {
        button.setVisibility(menu.hasVisibleItems() ? View.VISIBLE : View.GONE);
    }

    /** Picking an item of the popup selects that item in the menu. */
    public boolean showOverflowMenu() {
        hideOverflowMenu();
        popup = new PopupMenu(button.getContext(), button);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                popup.getMenu().add(0, i, 0, item.getTitle()).setEnabled(item.isEnabled());
            }
        }
        popup.setOnMenuItemClickListener(picked -> menu.performItemAction(menu.getItem(picked.getItemId())));
        popup.show();
        return true;
    }

    public void hideOverflowMenu() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
