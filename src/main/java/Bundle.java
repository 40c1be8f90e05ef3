import java.io.UnsupportedEncodingException;

/**
 * A resource being read: UTF-8 text with one value a line. reset() goes back to the mark, which
 * starts at 0; ImageUtil.readImages moves it past a text file's image block.
 */
public final class Bundle {

    private byte[] data;
    private int position;
    private int mark;

    public Bundle(byte[] data) {
        this.data = data;
    }

    public int readInt() {
        return Integer.parseInt(readString().trim());
    }

    public String readString() {
        int begin = position;
        while (position < data.length && data[position] != '\n') {
            position++;
        }
        int end = position;
        if (position < data.length) {
            position++;
        }
        if (end > begin && data[end - 1] == '\r') {
            end--;
        }
        try {
            return new String(data, begin, end - begin, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, begin, end - begin);
        }
    }

    public boolean isEnd() {
        return position >= data.length;
    }

    public void mark() {
        mark = position;
    }

    public void reset() {
        position = mark;
    }

    public void close() {
        data = null;
    }
}
