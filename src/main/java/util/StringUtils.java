/*
 * Static helpers that set a TextView from a string resource, find the nth occurrence of a
 * substring and run a float property animation on a view.
 */
package util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Small view helpers for the detail screen.
 */
public class StringUtils {

    public static void setText(Context context, int resId, TextView textView) {
        textView.setText(context.getResources().getString(resId));
    }

    /**
     * Index of the ordinal-th occurrence of searchStr, or -1.
     */
    public static int indexOf(CharSequence str, CharSequence searchStr, int ordinal) {
        // Delegates to commons-lang ordinalIndexOf, where ordinal counts from 1, so
        // indexOf("a.b.c", ".", 2) gives 3.
        return org.apache.commons.lang3.StringUtils.ordinalIndexOf(str, searchStr, ordinal);
    }

    public static void animate(View view, String propertyName, float[] values, long duration) {
        // propertyName must match a float setter on the view, such as alpha.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, propertyName, values);
        animator.setDuration(duration);
        animator.start();
    }
}
