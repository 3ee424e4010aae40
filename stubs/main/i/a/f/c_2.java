// A small stand-in for the chart library, which no registry serves: the dataset, series i of
// which is drawn by renderer i of the chart settings.
package i.a.f;

import java.util.ArrayList;

public class c_2 {
    public final ArrayList<d_2> a = new ArrayList<>();
}
