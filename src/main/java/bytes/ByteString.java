package bytes;

import android.util.Base64;

import java.util.Arrays;

/**
 * An immutable sequence of bytes. SegmentedByteString passes null as data and reads its own
 * segments instead, overriding every method that would touch data.
 */
public class ByteString {

    public final byte[] data;

    /**
     * Cached hashCode(); 0 means not yet computed.
     */
    public transient int hash;

    /**
     * Cached utf8(); null means not yet decoded.
     */
    public transient String utf8;

    public ByteString(byte[] data) {
        this.data = data;
    }

    public String utf8() {
        String result = this.utf8;
        if (result == null) {
            result = new String(this.data, Util.UTF_8);
            this.utf8 = result;
        }
        return result;
    }

    public String base64() {
        return Base64.encodeToString(this.data, Base64.NO_WRAP);
    }

    public byte getByte(int pos) {
        return this.data[pos];
    }

    public int size() {
        return this.data.length;
    }

    public ByteString substring(int beginIndex, int endIndex) {
        if (beginIndex < 0 || endIndex > this.data.length || endIndex < beginIndex) {
            throw new IllegalArgumentException("beginIndex=" + beginIndex + " endIndex=" + endIndex + " size=" + this.data.length);
        }
        if (beginIndex == 0 && endIndex == this.data.length) {
            return this;
        }
        return new ByteString(Arrays.copyOfRange(this.data, beginIndex, endIndex));
    }

    /**
     * Out-of-range arguments return false instead of throwing.
     */
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        return offset >= 0 && offset <= this.data.length - byteCount
                && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && Util.rangeEquals(this.data, offset, other, otherOffset, byteCount);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compared through the other side's rangeEquals, so a SegmentedByteString with the same
        // bytes is equal too.
        if (!(obj instanceof ByteString)) {
            return false;
        }
        ByteString byteString = (ByteString) obj;
        return byteString.size() == this.data.length && byteString.rangeEquals(0, this.data, 0, this.data.length);
    }

    @Override
    public int hashCode() {
        int cached = this.hash;
        if (cached != 0) {
            return cached;
        }
        // Same fold as SegmentedByteString.hashCode: 31 * result + byte, starting at 1.
        int result = Arrays.hashCode(this.data);
        this.hash = result;
        return result;
    }

    public String toString() {
        return String.format("[size=%s base64=%s]", this.data.length, base64());
    }
}
