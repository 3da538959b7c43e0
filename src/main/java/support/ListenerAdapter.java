package support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.Arrays;
import java.util.List;

/** An animator listener whose subclasses only say what happens when the animation ends. */
public abstract class ListenerAdapter extends AnimatorListenerAdapter {
    public abstract void onAnimationEnd();

    @Override
    public void onAnimationEnd(Animator animation) {
        onAnimationEnd();
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return Arrays.asList(items);
    }
}
