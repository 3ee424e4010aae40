// A small stand-in for the chart library, which no registry serves: told when the chart was zoomed
// (a) or its zoom reset (b).
package i.a.h;

public interface g_2 {
    void a(f_2 event);

    void b();
}
