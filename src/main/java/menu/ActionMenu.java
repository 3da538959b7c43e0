/*
 * Keeps items in a list sorted by their order value, equal orders staying in insertion order.
 * Every change that shows goes through onItemsChanged, which either asks the presenter to refresh
 * or, while updates are paused, records one pending refresh. A picked item goes through
 * performItemAction to its own listener or the menu callback. Submenus throw, while shortcuts,
 * intent options and action providers are accepted and do nothing.
 */
package menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

import widget.OverflowMenuPresenter;

/**
 * An action mode's menu. Changes to its items are noticed by its presenter; while item updates are
 * paused the notices are held back and one is sent on resume.
 */
public final class ActionMenu implements Menu {
    /**
     * Resolves title strings and icons, and inflates action views.
     */
    public final Context context;
    /**
     * Index in this list is what getItem uses; the overflow popup uses these indexes as its own
     * item ids.
     */
    public final ArrayList<Item> items = new ArrayList<>();
    /**
     * Copied into each Item when it is created; changing it later leaves existing items as they
     * are.
     */
    public int defaultShowAsAction;
    /**
     * May be null; then performItemAction falls back to false and changeMenuMode does nothing.
     */
    public MenuCallback callback;
    public OverflowMenuPresenter presenter;
    private boolean updatesPaused;
    private boolean itemsChangedWhilePaused;

    public ActionMenu(Context context) {
        this.context = context;
    }

    /**
     * Pauses are not counted: a second pause while paused does nothing and a single resume ends
     * it. The first pause clears any stale pending flag.
     */
    public void pauseItemUpdates() {
        if (!updatesPaused) {
            updatesPaused = true;
            itemsChangedWhilePaused = false;
        }
    }

    /**
     * However many changes came while paused, at most one refresh is sent; with none, none is
     * sent.
     */
    public void resumeItemUpdates() {
        updatesPaused = false;
        if (itemsChangedWhilePaused) {
            itemsChangedWhilePaused = false;
            onItemsChanged();
        }
    }

    /**
     * With no presenter and no pause the change is dropped, leaving nothing pending.
     */
    public void onItemsChanged() {
        if (updatesPaused) {
            itemsChangedWhilePaused = true;
        } else if (presenter != null) {
            presenter.updateMenuView();
        }
    }

    /** An item was picked: its own click listener first, else the menu's callback. */
    public boolean performItemAction(MenuItem item) {
        // Only this menu's own Items can be passed; null passes the cast and returns false, as
        // from performIdentifierAction with an unknown id.
        Item picked = (Item) item;
        if (picked == null || !picked.enabled) {
            return false;
        }
        // A listener that returns false still lets the menu callback handle the item.
        if (picked.clickListener != null && picked.clickListener.onMenuItemClick(picked)) {
            return true;
        }
        return callback != null && callback.onMenuItemSelected(this, picked);
    }

    public void changeMenuMode() {
        if (callback != null) {
            callback.onMenuModeChange(this);
        }
    }

    @Override
    public MenuItem add(CharSequence title) {
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(0, 0, 0, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        Item item = new Item(groupId, itemId, order, title);
        // Walks past every item whose order is not larger. Example: orders 0, 0, 2 and a new 0
        // stops at index 2, giving 0, 0, new 0, 2.
        int at = 0;
        while (at < items.size() && items.get(at).order <= order) {
            at++;
        }
        items.add(at, item);
        onItemsChanged();
        return item;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // Every addSubMenu overload ends here, so none of them creates a submenu.
        throw new UnsupportedOperationException("An action mode's menu has no submenus");
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return addSubMenu(null);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return addSubMenu(title);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(null);
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
                                Intent intent, int flags, MenuItem[] outSpecificItems) {
        // Adds no items and reports zero added.
        return 0;
    }

    @Override
    public void removeItem(int id) {
        // findItem returns the first match, so with shared ids (the short add overloads all use id
        // 0) only that one goes; an unknown id removes nothing but still notifies.
        items.remove(findItem(id));
        onItemsChanged();
    }

    @Override
    public void removeGroup(int groupId) {
        // Removes every item of the group with one notice.
        items.removeIf(item -> item.groupId == groupId);
        onItemsChanged();
    }

    @Override
    public void clear() {
        items.clear();
        onItemsChanged();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        // Writes the field directly, so unlike setCheckable it sends no notice; exclusive is not
        // kept.
        for (Item item : items) {
            if (item.groupId == group) {
                item.checkable = checkable;
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        // Each matching item notifies on its own; while paused these collapse into one refresh.
        for (Item item : items) {
            if (item.groupId == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (Item item : items) {
            if (item.groupId == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        for (Item item : items) {
            if (item.visible) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        for (Item item : items) {
            if (item.itemId == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // An index out of range throws IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public void close() {
        // Hides only the overflow popup; the mode itself stays.
        if (presenter != null) {
            presenter.hideOverflowMenu();
        }
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        // Shortcut keys are never handled here.
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        // An unknown id gives null and so returns false.
        return performItemAction(findItem(id));
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }

    /** One item of the menu; a change that shows tells the menu. */
    public final class Item implements MenuItem {
        /**
         * Non-static, so each item reaches its menu's onItemsChanged, context and
         * defaultShowAsAction.
         */
        public final int groupId;
        public final int itemId;
        public final int order;
        public CharSequence title;
        public Drawable icon;
        public Intent intent;
        public boolean checkable;
        public boolean checked;
        public boolean visible = true;
        public boolean enabled = true;
        /**
         * Taken from the menu's default at creation time.
         */
        public int showAsAction = defaultShowAsAction;
        public View actionView;
        public OnMenuItemClickListener clickListener;

        Item(int groupId, int itemId, int order, CharSequence title) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.order = order;
            this.title = title;
        }

        /**
         * Every setter that shows on screen calls this; setIntent, setTitleCondensed and
         * setOnMenuItemClickListener do not notify.
         */
        private MenuItem changed() {
            onItemsChanged();
            return this;
        }

        @Override
        public int getItemId() {
            return itemId;
        }

        @Override
        public int getGroupId() {
            return groupId;
        }

        @Override
        public int getOrder() {
            return order;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            this.title = title;
            return changed();
        }

        @Override
        public MenuItem setTitle(int title) {
            return setTitle(context.getString(title));
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            // The condensed title is discarded; getTitleCondensed returns the full title.
            return this;
        }

        @Override
        public CharSequence getTitleCondensed() {
            return title;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            this.icon = icon;
            return changed();
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            return setIcon(context.getDrawable(iconRes));
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        @Override
        public Intent getIntent() {
            return intent;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            return this;
        }

        @Override
        public MenuItem setNumericShortcut(char numericChar) {
            return this;
        }

        /**
         * Shortcuts are not stored, so both getters return the zero char.
         */
        @Override
        public char getNumericShortcut() {
            return 0;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            return this;
        }

        @Override
        public char getAlphabeticShortcut() {
            return 0;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            this.checkable = checkable;
            return changed();
        }

        @Override
        public boolean isCheckable() {
            return checkable;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            this.checked = checked;
            return changed();
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            this.visible = visible;
            return changed();
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            this.enabled = enabled;
            return changed();
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean hasSubMenu() {
            return false;
        }

        @Override
        public SubMenu getSubMenu() {
            return null;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
            clickListener = listener;
            return this;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        @Override
        public void setShowAsAction(int actionEnum) {
            showAsAction = actionEnum;
            changed();
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            setShowAsAction(actionEnum);
            return this;
        }

        @Override
        public MenuItem setActionView(View view) {
            actionView = view;
            return changed();
        }

        @Override
        public MenuItem setActionView(int resId) {
            // Inflated without a parent, so the layout's root becomes the action view.
            return setActionView(View.inflate(context, resId, null));
        }

        @Override
        public View getActionView() {
            return actionView;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            return this;
        }

        @Override
        public ActionProvider getActionProvider() {
            return null;
        }

        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            return this;
        }
    }
}
