// A small stand-in for the chart library, which no registry serves: the view's touch handling. A
// sideways drag pans the time range (when the settings' S is set, within their X limits) and tells
// the pan listeners; the zoom listeners are kept, though this stand-in does not zoom.
package i.a.h;

import android.view.MotionEvent;

import java.util.ArrayList;

public class c_2 {
    public final i.a.a_2 view;
    public final i.a.g.c_2 settings;
    public final ArrayList<g_2> zoomListeners = new ArrayList<>();
    public final ArrayList<d_2> panListeners = new ArrayList<>();
    public float lastX;

    public c_2(i.a.a_2 view, i.a.g.c_2 settings) {
        this.view = view;
        this.settings = settings;
    }

    public void a(g_2 listener) {
        zoomListeners.add(listener);
    }

    public void c(d_2 listener) {
        panListeners.add(listener);
    }

    public boolean onTouch(MotionEvent event) {
        if (!settings.S) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            double min = settings.g(), max = settings.f();
            double shift = (lastX - event.getX()) / Math.max(1, view.getWidth() - settings.x[1] - settings.x[3]) * (max - min);
            if (settings.X != null) {
                shift = Math.max(settings.X[0] - min, Math.min(settings.X[1] - max, shift));
            }
            settings.v(min + shift, 0);
            settings.u(max + shift, 0);
            view.a();
            for (d_2 listener : panListeners) {
                listener.a();
            }
        }
        lastX = event.getX();
        return true;
    }
}
