package bytes;

/**
 * Bytes held in a linked list of segments, starting at head. size is the number of readable
 * bytes across all segments.
 */
public final class Buffer {

    public Segment head;
    public long size;
}
