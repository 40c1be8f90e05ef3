/**
 * Reads and writes big-endian ints in part of a byte array: a record of the record store.
 */
public final class DataStream {

    private byte[] buffer;
    private int start;
    private int position;

    public void open(byte[] bytes, int offset, int length) {
        buffer = bytes;
        start = offset;
        position = offset;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (buffer[position++] & 0xFF);
        }
        return value;
    }

    public void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[position++] = (byte) (value >> shift);
        }
    }

    /** Bytes read or written since open. */
    public int size() {
        return position - start;
    }
}
