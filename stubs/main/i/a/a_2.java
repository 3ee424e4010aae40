// A small stand-in for the chart library, which no registry serves: the chart view. It draws its
// time chart on the canvas; j and k would be the zoom buttons' controls (none here, so null) and n
// handles touches.
package i.a;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class a_2 extends View {
    public final i.a.e.g_2 chart;
    public i.a.h.e_2 j;
    public i.a.h.e_2 k;
    public final i.a.h.c_2 n;

    public a_2(Context context, i.a.e.g_2 chart) {
        super(context);
        this.chart = chart;
        this.n = new i.a.h.c_2(this, chart.settings);
    }

    // repaint
    public void a() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return n.onTouch(event);
    }
}
