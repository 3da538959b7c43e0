// Stand-in for androidx.appcompat's ActionBarContextView (not served here): the bar an action mode
// shows, with its close button, title and subtitle, custom view, overflow button and the presenter
// of its menu; titleOptional says whether the title may be left out.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import menu.ActionMenu;
import widget.OverflowMenuPresenter;

public class ActionBarContextView extends LinearLayout {
    public View closeButton;
    public View customView;
    public View overflowButton;
    public OverflowMenuPresenter menuPresenter;
    public boolean titleOptional;
    private final LinearLayout titleLayout;
    private final TextView titleView;
    private final TextView subtitleView;

    public ActionBarContextView(Context context) {
        super(context);
        titleView = new TextView(context);
        subtitleView = new TextView(context);
        titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(VERTICAL);
        titleLayout.addView(titleView);
        titleLayout.addView(subtitleView);
    }

    private Button button(String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    public void initForMode(ActionMode mode, ActionMenu menu) {
        removeAllViews();
        // Buttons are built here with fixed text, while appcompat inflates its close button from a
        // layout resource.
        closeButton = button("Готово", view -> mode.finish());
        overflowButton = button("Ещё", view -> menuPresenter.showOverflowMenu());
        customView = null;
        titleLayout.setVisibility(VISIBLE);
        addView(closeButton);
        addView(titleLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(overflowButton);
        menuPresenter = new OverflowMenuPresenter(overflowButton, menu);
    }

    public void setCustomView(View view) {
        if (customView != null) {
            removeView(customView);
        }
        customView = view;
        titleLayout.setVisibility(view == null ? VISIBLE : GONE);
        if (view != null) {
            addView(view, indexOfChild(titleLayout) + 1);
        }
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null ? GONE : VISIBLE);
    }

    public CharSequence getSubtitle() {
        return subtitleView.getText();
    }

    /**
     * Layout never reads titleOptional in this stub, unlike appcompat, which drops the title while
     * measuring when it is optional and does not fit.
     */
    public void setTitleOptional(boolean titleOptional) {
        this.titleOptional = titleOptional;
        requestLayout();
    }
}
