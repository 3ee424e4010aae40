// A small stand-in for the chart library, which no registry serves: the point styles.
package i.a.e;

public enum d_2 {
    CIRCLE
}
