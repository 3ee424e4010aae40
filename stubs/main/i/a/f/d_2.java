// A small stand-in for the chart library, which no registry serves: one series of (time, value)
// points on one Y scale.
package i.a.f;

import java.util.ArrayList;

public class d_2 {
    public final String title;
    public final int scale;
    public final ArrayList<double[]> points = new ArrayList<>();

    public d_2(String title, int scale) {
        this.title = title;
        this.scale = scale;
    }

    // adds a point: x is a time in milliseconds
    public void a(double x, double y) {
        points.add(new double[] {x, y});
    }
}
