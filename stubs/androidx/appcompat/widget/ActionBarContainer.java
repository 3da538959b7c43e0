// Stand-in for androidx.appcompat's ActionBarContainer (not served here): holds the action bar,
// and takes no touches or focus while the bar is animating.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ActionBarContainer extends FrameLayout {
    private boolean transitioning;

    public ActionBarContainer(Context context) {
        super(context);
    }

    public void setTransitioning(boolean transitioning) {
        this.transitioning = transitioning;
        setDescendantFocusability(transitioning ? FOCUS_BLOCK_DESCENDANTS : FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return transitioning || super.onInterceptTouchEvent(event);
    }
}
