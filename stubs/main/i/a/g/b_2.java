// A small stand-in for the chart library, which no registry serves: how a series is drawn.
package i.a.g;

import android.graphics.Color;

public class b_2 {
    // line colour
    public int a = Color.BLUE;
    // line width; 0 draws a hairline
    public float g = 2;
}
