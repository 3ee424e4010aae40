// A small stand-in for the chart library, which no registry serves: a series drawn as a line with
// points.
package i.a.g;

public class d_2 extends b_2 {
    // point style; null draws no points
    public i.a.e.d_2 f;
    // point radius
    public float h = 3;
    // filled points
    public boolean d = true;
}
