// A small stand-in for the chart library, which no registry serves: a time chart that draws the
// dataset's series with the settings' renderers, time on X (labels in the date format j), one or
// two Y scales.
package i.a.e;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import i.a.g.b_2;
import i.a.g.c_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class g_2 {
    public final i.a.f.c_2 dataset;
    public final c_2 settings;
    // date format of the time labels
    public String j = "dd / MM";

    public g_2(i.a.f.c_2 dataset, c_2 settings) {
        this.dataset = dataset;
        this.settings = settings;
    }

    public void draw(Canvas canvas, int width, int height) {
        c_2 s = settings;
        float top = s.x[0], left = s.x[1], bottom = height - s.x[2], right = width - s.x[3];
        if (right <= left || bottom <= top || s.f() <= s.g()) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(s.m);
        canvas.drawColor(s.W);
        if (s.f) {
            paint.setColor(s.e);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // time labels (and grid lines) at the middles of four equal parts
        SimpleDateFormat format = new SimpleDateFormat(j);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 4; i++) {
            float px = left + (right - left) * (i + 0.5f) / 4;
            if (s.k) {
                paint.setColor(s.i_4);
                canvas.drawLine(px, top, px, bottom, paint);
            }
            paint.setColor(s.j0);
            long time = (long) (s.g() + (s.f() - s.g()) * (i + 0.5) / 4);
            canvas.drawText(format.format(new Date(time)), px, bottom + s.m, paint);
        }
        if (s.s) {
            paint.setColor(s.l);
            canvas.drawText(s.G, (left + right) / 2, bottom + 2 * s.m, paint);
        }

        // value labels of each scale: O numbered ones and the scale's text labels
        for (int scale = 0; scale < s.k0.length; scale++) {
            double min = s.minY[scale], max = s.maxY[scale];
            if (!(max > min)) {
                continue;
            }
            TreeMap<Double, String> labels = new TreeMap<>(s.R.get(scale));
            for (int i = 0; i < s.O; i++) {
                double value = s.O == 1 ? min : min + (max - min) * i / (s.O - 1);
                labels.put(value, s.m0[scale] != null ? s.m0[scale].format(value) : String.valueOf(Math.round(value)));
            }
            float lx = s.i0[scale] == Paint.Align.RIGHT ? right : left;
            paint.setTextAlign(s.e0[scale]);
            for (Map.Entry<Double, String> label : labels.entrySet()) {
                if (label.getKey() < min || label.getKey() > max) {
                    continue;
                }
                float py = (float) (bottom - (label.getKey() - min) / (max - min) * (bottom - top));
                if (s.k && scale == 0) {
                    paint.setColor(s.i_4);
                    canvas.drawLine(left, py, right, py, paint);
                }
                paint.setColor(s.k0[scale]);
                canvas.drawText(label.getValue(), lx, Math.max(py - 2, top + s.m), paint);
            }
            if (s.t) {
                paint.setColor(s.l);
                canvas.drawText(s.H[scale], lx, top - s.m / 2, paint);
            }
        }

        if (s.g) {
            paint.setColor(s.h);
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
            if (s.k0.length > 1 && s.i0[1] == Paint.Align.RIGHT) {
                canvas.drawLine(right, top, right, bottom, paint);
            }
        }

        // the series, clipped to the plot area
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        synchronized (dataset) {
            for (int index = 0; index < dataset.a.size() && index < s.u.size(); index++) {
                i.a.f.d_2 series = dataset.a.get(index);
                b_2 renderer = s.u.get(index);
                double min = s.minY[series.scale], max = s.maxY[series.scale];
                if (!(max > min)) {
                    continue;
                }
                Path line = new Path();
                for (int k = 0; k < series.points.size(); k++) {
                    double[] point = series.points.get(k);
                    float px = (float) (left + (point[0] - s.g()) / (s.f() - s.g()) * (right - left));
                    float py = (float) (bottom - (point[1] - min) / (max - min) * (bottom - top));
                    if (k == 0) {
                        line.moveTo(px, py);
                    } else {
                        line.lineTo(px, py);
                    }
                    if (renderer instanceof i.a.g.d_2 && ((i.a.g.d_2) renderer).f == d_2.CIRCLE) {
                        i.a.g.d_2 points = (i.a.g.d_2) renderer;
                        paint.setColor(points.a);
                        paint.setStyle(points.d ? Paint.Style.FILL : Paint.Style.STROKE);
                        paint.setStrokeWidth(0);
                        canvas.drawCircle(px, py, points.h, paint);
                    }
                }
                paint.setColor(renderer.a);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(renderer.g);
                canvas.drawPath(line, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        canvas.restore();
    }
}
