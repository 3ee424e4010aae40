/*
 * Animation listener that, at the end of a fade-out, leaves the view fully transparent and unlocks
 * the sensor. The constructor's activity argument is not stored.
 */
package app.ui.handler;

import android.animation.Animator;
import android.view.View;

import app.database.Sensor;

import hk.com.obmero.weather.activity.ListActivity;

public class FadeOutAnimatorListener implements Animator.AnimatorListener {
    public final View view;
    public final Sensor device;

    public FadeOutAnimatorListener(ListActivity activity, View view, Sensor device) {
        this.view = view;
        this.device = device;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Pins alpha at 0 once the animation ends.
        view.setAlpha(0);
        // Cleared only on end; a cancelled animation leaves the device locked.
        device.locked = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
