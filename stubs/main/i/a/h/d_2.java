// A small stand-in for the chart library, which no registry serves: told when the chart was panned.
package i.a.h;

public interface d_2 {
    void a();
}
