package mode;

import android.content.Context;
import android.view.MenuInflater;

/** Inflates menu resources into an action mode's menu. */
public final class ActionMenuInflater extends MenuInflater {
    public ActionMenuInflater(Context context) {
        super(context);
    }
}
