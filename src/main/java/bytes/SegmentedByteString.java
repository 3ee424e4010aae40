/*
 * Holds a byte string whose bytes stay in a buffer's segment arrays instead of one array. The
 * constructor walks the segment chain twice: first it counts the segments that cover byteCount,
 * then it records each array plus two offsets in directories. segmentIndex maps a position to its
 * segment by binary search. getByte, rangeEquals, equals and hashCode read the segments in place,
 * while the other overrides flatten them through toByteString.
 */
package bytes;

import java.util.Arrays;

public final class SegmentedByteString extends ByteString {

    /**
     * Each entry is a segment's whole backing array, and only part of it belongs to this string.
     */
    public final transient byte[][] segments;

    /**
     * The first half holds the cumulative end offset of each segment in this string, and the
     * second half holds where that segment's bytes start in its array. Segments holding 3 and 5
     * bytes, cut at 6, give {3, 6, pos0, pos1}.
     */
    public final transient int[] directories;

    public SegmentedByteString(Buffer buffer, int byteCount) {
        super(null);
        Util.checkOffsetAndCount(buffer.size, 0L, byteCount);
        Segment segment = buffer.head;
        int offset = 0;
        int segmentCount = 0;
        // Counts segments until their readable bytes reach byteCount; an empty segment stops
        // construction with an AssertionError.
        while (offset < byteCount) {
            if (segment.limit != segment.pos) {
                offset += segment.limit - segment.pos;
                segmentCount++;
                segment = segment.next;
            } else {
                throw new AssertionError("s.limit == s.pos");
            }
        }
        this.segments = new byte[segmentCount][];
        this.directories = new int[segmentCount * 2];
        int index = 0;
        Segment current = buffer.head;
        int position = 0;
        while (position < byteCount) {
            this.segments[index] = current.data;
            position += current.limit - current.pos;
            // The last segment may hold more bytes than needed, so its end offset is clamped to
            // byteCount, which size() then returns.
            if (position > byteCount) {
                position = byteCount;
            }
            this.directories[index] = position;
            this.directories[this.segments.length + index] = current.pos;
            // The arrays are referenced, not copied, so each segment used here is flagged shared.
            current.shared = true;
            index++;
            current = current.next;
        }
    }

    @Override
    public String utf8() {
        ByteString byteString = toByteString();
        String result = byteString.utf8;
        if (result == null) {
            result = new String(byteString.data, Util.UTF_8);
            byteString.utf8 = result;
        }
        return result;
    }

    @Override
    public String base64() {
        return toByteString().base64();
    }

    @Override
    public byte getByte(int pos) {
        Util.checkOffsetAndCount(this.directories[this.segments.length - 1], (long) pos, 1L);
        int segmentIndex = segmentIndex(pos);
        // The array index is pos minus the segment's start offset in this string, plus its start
        // in the array; pos 4 with ends {3, 6} reads the second live byte of segment 1.
        return this.segments[segmentIndex][(pos - (segmentIndex == 0 ? 0 : this.directories[segmentIndex - 1])) + this.directories[this.segments.length + segmentIndex]];
    }

    @Override
    public int size() {
        return this.directories[this.segments.length - 1];
    }

    @Override
    public ByteString substring(int beginIndex, int endIndex) {
        return toByteString().substring(beginIndex, endIndex);
    }

    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        if (offset >= 0 && offset <= size() - byteCount && otherOffset >= 0 && otherOffset <= other.length - byteCount) {
            int segmentIndex = segmentIndex(offset);
            while (byteCount > 0) {
                int segmentOffset = segmentIndex == 0 ? 0 : this.directories[segmentIndex - 1];
                // The second argument reduces to this segment's end offset minus offset, so each
                // pass compares only what is left of the current segment.
                int min = Math.min(byteCount, (segmentOffset + (this.directories[segmentIndex] - segmentOffset)) - offset);
                if (!Util.rangeEquals(this.segments[segmentIndex], (offset - segmentOffset) + this.directories[this.segments.length + segmentIndex], other, otherOffset, min)) {
                    return false;
                }
                offset += min;
                otherOffset += min;
                byteCount -= min;
                segmentIndex++;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ByteString)) {
            return false;
        }
        ByteString byteString = (ByteString) obj;
        if (byteString.size() != size()) {
            return false;
        }
        int byteCount = size();
        if (size() - byteCount < 0) {
            return false;
        }
        // Compare segment by segment against the other byte string's contents.
        int segmentIndex = segmentIndex(0);
        int offset = 0;
        int otherOffset = 0;
        while (byteCount > 0) {
            int segmentOffset = segmentIndex == 0 ? 0 : this.directories[segmentIndex - 1];
            int min = Math.min(byteCount, (segmentOffset + (this.directories[segmentIndex] - segmentOffset)) - offset);
            if (!byteString.rangeEquals(otherOffset, this.segments[segmentIndex], (offset - segmentOffset) + this.directories[this.segments.length + segmentIndex], min)) {
                return false;
            }
            offset += min;
            otherOffset += min;
            byteCount -= min;
            segmentIndex++;
        }
        return true;
    }

    public final int segmentIndex(int pos) {
        // Searches for pos + 1 among the end offsets. A hit means pos is that segment's last byte,
        // and on a miss ~result is the first segment ending past pos. With ends {3, 6}, pos 2 hits
        // index 0, and pos 3 misses with insertion point 1.
        int binarySearch = Arrays.binarySearch(this.directories, 0, this.segments.length, pos + 1);
        return binarySearch >= 0 ? binarySearch : binarySearch ^ -1;
    }

    public final ByteString toByteString() {
        byte[] result = new byte[size()];
        int position = 0;
        for (int index = 0; index < this.segments.length; index++) {
            int segmentPos = this.directories[this.segments.length + index];
            int nextPosition = this.directories[index];
            // Each segment contributes the bytes between the previous end offset and its own, read
            // from its start index.
            System.arraycopy(this.segments[index], segmentPos, result, position, nextPosition - position);
            position = nextPosition;
        }
        return new ByteString(result);
    }

    @Override
    public int hashCode() {
        int cached = this.hash;
        if (cached != 0) {
            return cached;
        }
        // Folds the bytes in order as result * 31 + byte, starting from 1, segment by segment; the
        // value goes into the inherited hash, where 0 means not yet computed.
        int result = 1;
        int position = 0;
        for (int index = 0; index < this.segments.length; index++) {
            byte[] data = this.segments[index];
            int segmentPos = this.directories[this.segments.length + index];
            int nextPosition = this.directories[index];
            for (int i = segmentPos; i < (nextPosition - position) + segmentPos; i++) {
                result = (result * 31) + data[i];
            }
            position = nextPosition;
        }
        this.hash = result;
        return result;
    }

    public String toString() {
        return toByteString().toString();
    }
}
