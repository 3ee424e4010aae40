/*
 * When an animation ends, this hides its view by setting alpha to zero and clears the sensor's
 * locked flag. Start, cancel and repeat do nothing, so a cancelled animation leaves both the alpha
 * and the flag as they were.
 */
package app.ui.handler;

import android.animation.Animator;
import android.view.View;

import app.database.Sensor;

import hk.com.obmero.weather.activity.HighTempDevicesActivity;

public class AlphaResetListener implements Animator.AnimatorListener {
    public final Sensor state;
    public final View view;

    public AlphaResetListener(HighTempDevicesActivity activity, View view, Sensor state) {
        this.view = view;
        this.state = state;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.view.setAlpha(0.0f);
        this.state.locked = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
