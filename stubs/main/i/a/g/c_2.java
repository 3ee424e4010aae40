// A small stand-in for the chart library, which no registry serves: the chart settings (colours,
// margins, ranges, labels, renderers), written from what the app sets and reads.
package i.a.g;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c_2 {
    // renderer i draws series i of the dataset
    public final List<b_2> u = new ArrayList<>();

    // plot area background e, drawn when f
    public int e = Color.WHITE;
    public boolean f = false;
    // axes g in colour h
    public boolean g = true;
    public int h = Color.GRAY;
    // grid k in colour i_4
    public boolean k = false;
    public int i_4 = Color.LTGRAY;
    // time label colour, Y label colours per scale, title colour, label text size
    public int j0 = Color.GRAY;
    public int[] k0;
    public int l = Color.GRAY;
    public float m = 20f;
    // margins top, left, bottom, right, painted in colour W
    public int[] x = {20, 30, 80, 20};
    public int W = Color.TRANSPARENT;
    // titles: time axis G shown when s, Y scales H shown when t
    public String G = "";
    public String[] H;
    public boolean s = false;
    public boolean t = false;
    // per scale: side of the Y axis, alignment and format of its labels, text labels by value
    public Paint.Align[] i0;
    public Paint.Align[] e0;
    public NumberFormat[] m0;
    public final List<Map<Double, String>> R = new ArrayList<>();
    // count of numbered Y labels
    public int O = 5;
    // panning along time S within X = {minX, maxX, minY, maxY}
    public boolean S = true;
    public double[] X;
    // read by the library for what this stand-in leaves out (panning values T, zoom U, V within Y
    // and to spans of at least n0, legend and other parts); kept for the callers
    public boolean T, U, V, n, p, q, r, z;
    public double[] Y;
    public double n0;

    // ranges; a scale whose range is never set is not drawn
    public double minX, maxX;
    public final double[] minY, maxY;

    public c_2(int scales) {
        k0 = new int[scales];
        H = new String[scales];
        i0 = new Paint.Align[scales];
        e0 = new Paint.Align[scales];
        m0 = new NumberFormat[scales];
        minY = new double[scales];
        maxY = new double[scales];
        for (int i = 0; i < scales; i++) {
            k0[i] = Color.GRAY;
            H[i] = "";
            i0[i] = Paint.Align.LEFT;
            e0[i] = Paint.Align.LEFT;
            R.add(new HashMap<Double, String>());
        }
    }

    // time range; one for all scales
    public double f() {
        return maxX;
    }

    public double g() {
        return minX;
    }

    public void u(double max, int scale) {
        maxX = max;
    }

    public void v(double min, int scale) {
        minX = min;
    }

    // value range of a scale
    public void w(double max, int scale) {
        maxY[scale] = max;
    }

    public void x(double min, int scale) {
        minY[scale] = min;
    }
}
