/*
 * Draws a draggable vertical line whose position across the view is kept in progress as a fraction
 * of the width. SliderTouchListener changes state, path, progress and the off-screen bitmap
 * directly and calls listener while dragging. onSizeChanged must run before drawing, since it
 * creates the bitmap and canvas and puts the line in the middle.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class SliderView extends View {

    /**
     * These values are only compared against state, to tell the two states apart.
     */
    public final static int TOUCHING = 31;
    public final static int RELEASED = 32;

    public Path path;
    public Paint linePaint;
    public Canvas canvas;
    public Bitmap bitmap;
    public Paint bitmapPaint;

    public float progress;
    public float lineHeight;

    public Context context;

    public int state = RELEASED;

    public SliderListener listener;

    public SliderView(Context c) {
        super(c);
        this.context = c;
        // The stroke width and shadow scale with scaledDensity, so the line keeps its size across
        // screen densities and font scale settings.
        float density = this.context.getResources().getDisplayMetrics().scaledDensity;

        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setDither(true);
        this.linePaint.setColor(Color.argb(75, 144, 144, 144));
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint.setStrokeWidth(2 * density);
        this.linePaint.setShadowLayer(1 * density, 1 * density, 0, Color.argb(50, 144, 144, 144));

        this.path = new Path();
        this.bitmapPaint = new Paint(Paint.DITHER_FLAG);

        this.setOnTouchListener(new SliderTouchListener(this));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Paints the bitmap the touch listener draws into, then the current path on top.
        canvas.drawBitmap(this.bitmap, 0, 0, this.bitmapPaint);
        canvas.drawPath(this.path, this.linePaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // A new bitmap is made each time, so anything drawn into the old one is lost on resize.
        this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);

        //Set default position of slider to middle
        this.path.reset();
        // Integer division: a 301-pixel width puts the line at x = 150.
        this.path.moveTo(w / 2, 0);
        this.path.lineTo(w / 2, h);
        // Runs on every size change, so any dragged position is reset to the middle; the listener
        // is told, so the values shown follow the line.
        this.progress = 0.5f;
        if (this.listener != null) {
            this.listener.onSliderMove(this.progress);
        }
        // setLineHeight can change this, but the next size change sets it back to the view height.
        this.lineHeight = (float) h;
    }

    public void setLineHeight(int height) {
        this.lineHeight = (float) height;
    }

    public void setListener(SliderListener listener) {
        this.listener = listener;
    }

    public interface SliderListener {
        // Called while the slider line is dragged, with the new relative position
        void onSliderMove(float progress);
    }
}
