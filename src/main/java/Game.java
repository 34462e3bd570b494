import java.io.IOException;
import java.io.InputStream;

// Holds the resource buffer of whichever canvas is loading sprite sheets, and reads numbers from it.
final class Game {
    static byte[] resourceData;

    // 32-bit big-endian
    static int readInt(int offset) {
        return (resourceData[offset + 3] & 0xFF) + ((resourceData[offset + 2] & 0xFF) << 8)
             + ((resourceData[offset + 1] & 0xFF) << 16) + ((resourceData[offset] & 0xFF) << 24);
    }

    // 16-bit little-endian
    static short readShort(int offset) {
        return (short) ((resourceData[offset] & 0xFF) + ((resourceData[offset + 1] & 0xFF) << 8));
    }

    // Fills buf from the stream, or as much of it as the stream holds: one read may return less.
    static void readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        int n;
        while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
            off += n;
        }
    }
}
