// Stand-in for androidx.appcompat's ActionBarOverlayLayout (not served here): the action bar above
// the content, keeping whether scrolling the content may hide the bar.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ActionBarOverlayLayout extends LinearLayout {
    public boolean hideOnContentScroll;

    public ActionBarOverlayLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setHideOnContentScrollEnabled(boolean hideOnContentScroll) {
        this.hideOnContentScroll = hideOnContentScroll;
    }
}
