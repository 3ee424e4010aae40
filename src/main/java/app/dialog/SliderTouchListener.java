/*
 * Lets the user drag SliderView's vertical line only if the press starts near it. A press within
 * the touch slop marks the slider TOUCHING. Moves then redraw the line into the slider's bitmap,
 * update progress as a fraction of the width and notify its listener. Release sets the state back
 * to RELEASED.
 */
package app.dialog;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

public class SliderTouchListener implements View.OnTouchListener {

    public final SliderView slider;

    public SliderTouchListener(SliderView slider) {
        this.slider = slider;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The tolerance is 4% of the width: on a 500-pixel view a press counts when it is within
        // 20 pixels of the line.
        float touchSlop = v.getWidth() * 0.04F;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With progress 0.5 on a 500-pixel view the line is at x = 250, so a press
                // strictly between 230 and 270 hits it.
                double sliderX = slider.progress * v.getWidth();
                try {
                    if (sliderX > event.getX() - touchSlop && sliderX < event.getX() + touchSlop) {
                        slider.state = SliderView.TOUCHING;
                        return true;
                    } else {
                        slider.state = SliderView.RELEASED;
                        // Returning false from ACTION_DOWN means the view gets no further events
                        // for this gesture.
                        return false;
                    }
                } catch (Exception e) {}
                slider.state = SliderView.RELEASED;
                return false;
            case MotionEvent.ACTION_MOVE:

                if (slider.state == SliderView.TOUCHING) {
                    slider.path.reset();
                    slider.path.moveTo(event.getX(), 0);
                    slider.path.lineTo(event.getX(), slider.lineHeight);

                    // Clears the bitmap before drawing so only one line is left in it.
                    slider.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    slider.canvas.drawPath(slider.path, slider.linePaint);
                    slider.invalidate();
                    // After a hit, moves outside the view still arrive, so progress can fall below
                    // 0 or rise above 1.
                    slider.progress = event.getX() / v.getWidth();
                    if (slider.listener != null) {
                        //Use the callback to callback the fragment to
                        //get the correct values
                        slider.listener.onSliderMove(slider.progress);
                    }
                }

                return false;
            case MotionEvent.ACTION_UP:
                if (slider.state == SliderView.TOUCHING) {
                    slider.state = SliderView.RELEASED;
                    // Only progress is updated on release; the line is not redrawn and the
                    // listener is not called.
                    slider.progress = event.getX() / v.getWidth();
                }

                return false;
            default:
                return false;
        }
    }
}
