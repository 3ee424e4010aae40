// A small stand-in for the chart library, which no registry serves: what a zoom listener is told.
// This stand-in does not zoom.
package i.a.h;

public class f_2 {
}
