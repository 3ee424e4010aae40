/*
 * Animator listener that leaves a view fully transparent once its animation ends, whatever alpha
 * the animation had reached; the start, cancel and repeat callbacks do nothing.
 */
package app.ui.handler;

import android.animation.Animator;
import android.app.Activity;
import android.view.View;

/**
 * Same as FadeOutAnimatorListener for a view that has no sensor to unlock.
 */
public class FadeOutViewListener implements Animator.AnimatorListener {
    public final View view;

    public FadeOutViewListener(Activity activity, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Alpha 0 only hides the view: it keeps its layout space and still receives touches.
        view.setAlpha(0);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
