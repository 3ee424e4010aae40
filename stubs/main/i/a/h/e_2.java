// A small stand-in for the chart library, which no registry serves: a zoom control and its
// listeners. This stand-in shows no zoom buttons, so the view's j and k stay null.
package i.a.h;

import java.util.ArrayList;

public class e_2 {
    public final ArrayList<g_2> listeners = new ArrayList<>();

    public void c(g_2 listener) {
        listeners.add(listener);
    }
}
