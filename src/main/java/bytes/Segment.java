package bytes;

/**
 * A piece of a Buffer: the readable bytes are data[pos] to data[limit - 1], and next is the
 * following segment. shared marks a data array that a SegmentedByteString also references, so it
 * must not be written to.
 */
public final class Segment {

    public final byte[] data;
    public int pos;
    public int limit;
    public boolean shared;
    public Segment next;

    public Segment(byte[] data, int pos, int limit) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
    }
}
