package app.net.transport;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A variation of {@link java.io.ByteArrayOutputStream} that uses a pool of
 * byte[] buffers instead of always allocating them fresh.
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    /**
     * Buffers come from this pool and are handed back to it whenever they are replaced or the
     * stream is closed.
     */
    private final ByteArrayPool pool;

    /**
     * Constructs a new {@code ByteArrayOutputStream} with a default size of
     * {@code size > 256 ? size : 256} bytes. If more than {@code size} bytes are written to this
     * instance, the underlying byte array will expand.
     *
     * @param size initial size for the underlying byte array. The value will be
     *             pinned to a default minimum size of 256.
     */
    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // Requests below 256 bytes are raised to 256, so a size of 10 still asks the pool for 256
        // bytes.
        buf = pool.getBuf(Math.max(size, 256));
    }

    private void ensureCapacity(int extra) {
        // Can the buffer handle @extra more bytes, if not expand it
        if (count + extra <= buf.length) {
            return;
        }

        // Asks for double the required size so that repeated small writes do not each trigger a
        // new buffer. For example, count 300 plus extra 100 requests 800 bytes.
        byte[] newbuf = pool.getBuf((count + extra) * 2);
        System.arraycopy(buf, 0, newbuf, 0, count);

        // The old buffer goes back to the pool only after its first count bytes have been copied
        // out.
        pool.returnBuf(buf);
        buf = newbuf;
    }

    @Override
    public void close() throws IOException {
        pool.returnBuf(buf);
        // The buffer now belongs to the pool again, so this stream must not keep using it.
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        pool.returnBuf(buf);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }
}
