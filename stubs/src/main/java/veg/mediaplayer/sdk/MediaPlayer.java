// Stand-in for the native video player SDK's player view. It decodes nothing: Open takes the stream
// URL, checks the stream can be reached (an RTSP URL by a DESCRIBE with the URL's credentials to
// its host and port, whose connection it holds while "playing"; an http(s) URL by fetching it,
// reading an MP4's duration from its "mvhd" box), and reports opening, playing, recording and
// closing through the MediaPlayerCallback the app passes. Frames, when asked for, are plain grey
// pictures of the stream's nominal size.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Each Open connects on its own thread, tagged with a session number, and drops the outcome once a
 * later Open or Close has moved the session on; the stream position is computed from the clock and
 * the rate, not from decoded frames as in the real player.
 */
public class MediaPlayer extends FrameLayout {

    public interface MediaPlayerCallback {
        int Status(int code);

        int OnReceiveData(ByteBuffer buffer, int size, long pts);
    }

    public enum PlayerState {
        Opening, Opened, Started, Paused, Stopped, Closed
    }

    public enum PlayerModes {
        PP_MODE_RECORD
    }

    public enum PlayerRecordFlags {
        PP_RECORD_AUTO_START(1), PP_RECORD_SPLIT_BY_TIME(2);

        private final int value;

        PlayerRecordFlags(int value) {
            this.value = value;
        }

        public static int forType(PlayerRecordFlags flag) {
            return flag.value;
        }
    }

    /**
     * Notification codes; a code's value is its ordinal, so the app may match either. The unused
     * slots keep the used codes at their positions.
     */
    public enum PlayerNotifyCodes {
        UNUSED_0, UNUSED_1, PLP_BUILD_SUCCESSFUL, PLP_BUILD_FAILED, UNUSED_4,
        PLP_PLAY_SUCCESSFUL, PLP_PLAY_FAILED, PLP_CLOSE_STARTING, PLP_CLOSE_SUCCESSFUL, PLP_CLOSE_FAILED,
        PLP_ERROR, PLP_PLAY_STOP, PLP_PLAY_PLAY, PLP_EOS, CP_RECORD_STARTED,
        UNUSED_15, UNUSED_16, UNUSED_17, CP_RECORD_STOPPED, UNUSED_19,
        UNUSED_20, CP_CONNECT_STARTING, CP_ERROR_DISCONNECTED, CP_STOPPED, CP_INIT_FAILED,
        UNUSED_25, UNUSED_26, CP_CONNECT_FAILED, CP_INTERRUPTED, CP_ERROR_NODATA_TIMEOUT,
        UNUSED_30, UNUSED_31, UNUSED_32, UNUSED_33, UNUSED_34,
        UNUSED_35, UNUSED_36, UNUSED_37, UNUSED_38, VDP_STOPPED,
        UNUSED_40, UNUSED_41, VRP_STOPPED, UNUSED_43, VRP_NEED_SURFACE,
        VRP_FIRSTFRAME, UNUSED_46, UNUSED_47, UNUSED_48, UNUSED_49,
        UNUSED_50, ADP_STOPPED, UNUSED_52, ARP_STOPPED;

        public static PlayerNotifyCodes forValue(int value) {
            PlayerNotifyCodes[] all = values();
            return value >= 0 && value < all.length ? all[value] : null;
        }
    }

    /** One frame as ARGB_8888 pixels. */
    public class VideoShot {
        private final ByteBuffer data;
        private final int width, height;

        VideoShot(ByteBuffer data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public ByteBuffer getData() {
            return data;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** Frames waiting inside the player; the stand-in buffers none. */
    public class BuffersState {
        public int getBufferFramesSourceAndVideoDecoder() {
            return 0;
        }

        public int getBufferFramesBetweenVideoDecoderAndVideoRenderer() {
            return 0;
        }
    }

    private static final int STREAM_WIDTH = 1280, STREAM_HEIGHT = 720;

    private final SurfaceView surfaceView;
    private MediaPlayerConfig config = new MediaPlayerConfig();
    private MediaPlayerCallback callback;
    private volatile PlayerState state = PlayerState.Closed;
    private volatile int session = 0;
    private Socket streamSocket;
    private volatile boolean firstFrame = false;
    private long duration = 0;
    private long positionBase = 0, startedAt = 0;
    private int ffRate = 1000;

    private String recordPath = "", recordPrefix = "", recordFile = "", lastRecordFile = "";
    private int recordFlags = 0;
    private FileOutputStream recordOut;

    public MediaPlayer(Context context) {
        this(context, null);
    }

    public MediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // ---- opening and closing ----

    public void Open(final MediaPlayerConfig config, final MediaPlayerCallback callback) {
        if (state != PlayerState.Closed) Close();
        this.config = config;
        this.callback = callback;
        synchronized (this) {
            state = PlayerState.Opening;
            firstFrame = false;
            duration = 0;
            positionBase = 0;
            startedAt = 0;
        }
        final int mySession = ++session;
        Thread opener = new Thread(new Runnable() {
            @Override
            public void run() {
                openStream(mySession);
            }
        }, "MediaPlayer-open");
        opener.setDaemon(true);
        opener.start();
    }

    private void openStream(int mySession) {
        notifyStatus(PlayerNotifyCodes.CP_CONNECT_STARTING);
        String url = config.getConnectionUrl();
        boolean reached;
        try {
            reached = url.startsWith("rtsp://") ? connectRtsp(url, mySession) : fetchHttp(url);
        } catch (Exception e) {
            reached = false;
        }
        if (mySession != session) return;
        if (!reached) {
            state = PlayerState.Closed;
            notifyStatus(PlayerNotifyCodes.CP_CONNECT_FAILED);
            return;
        }
        state = PlayerState.Opened;
        notifyStatus(PlayerNotifyCodes.PLP_BUILD_SUCCESSFUL);
        notifyStatus(PlayerNotifyCodes.VRP_NEED_SURFACE);
        synchronized (this) {
            if (mySession != session) return;
            state = PlayerState.Started;
            startedAt = System.currentTimeMillis();
        }
        notifyStatus(PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL);
        firstFrame = true;
        notifyStatus(PlayerNotifyCodes.VRP_FIRSTFRAME);
        if ((config.getRecordFlags() & PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_AUTO_START)) != 0
                && config.getRecordPath().length() > 0) {
            RecordSetup(config.getRecordPath(), config.getRecordFlags(), config.getRecordSplitTime(),
                    config.getRecordSplitSize(), recordPrefix);
            RecordStart();
        }
        if (duration > 0) watchEndOfStream(mySession);
    }

    /**
     * Opens the RTSP host:port, sends DESCRIBE with the URL's user and password (Basic), and on a
     * 200 reply holds the connection; the camera closing it is a disconnect.
     */
    private boolean connectRtsp(String url, final int mySession) throws IOException {
        URI uri = URI.create(url);
        String host = uri.getHost();
        int port = uri.getPort() > 0 ? uri.getPort() : 554;
        final Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), Math.max(1000, config.getConnectionDetectionTime()));
        socket.setSoTimeout(Math.max(1000, config.getDataReceiveTimeout()));
        String request = "DESCRIBE rtsp://" + host + ":" + port + (uri.getRawPath() == null ? "" : uri.getRawPath())
                + " RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n";
        if (uri.getUserInfo() != null) {
            request += "Authorization: Basic " + Base64.encodeToString(uri.getUserInfo().getBytes("ISO-8859-1"), Base64.NO_WRAP) + "\r\n";
        }
        socket.getOutputStream().write((request + "\r\n").getBytes("US-ASCII"));
        socket.getOutputStream().flush();
        StringBuilder status = new StringBuilder();
        InputStream reply = socket.getInputStream();
        for (int c = reply.read(); c >= 0 && c != '\n'; c = reply.read()) status.append((char) c);
        if (!status.toString().startsWith("RTSP/1.0 200")) {
            socket.close();
            return false;
        }
        socket.setSoTimeout(0);
        synchronized (this) {
            streamSocket = socket;
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    while (in.read(buffer) >= 0) {
                        // the stand-in decodes nothing
                    }
                } catch (IOException ignore) {
                    // closed by Close() or by the camera
                }
                if (mySession == session && state != PlayerState.Closed) {
                    notifyStatus(PlayerNotifyCodes.CP_ERROR_DISCONNECTED);
                }
            }
        }, "MediaPlayer-stream");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /** Fetches an http(s) clip; a reply below 400 counts as reachable. */
    private boolean fetchHttp(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(Math.max(1000, config.getConnectionDetectionTime()));
        conn.setReadTimeout(Math.max(1000, config.getDataReceiveTimeout()));
        try {
            if (conn.getResponseCode() >= 400) return false;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0 && body.size() < 16 * 1024 * 1024) {
                body.write(buffer, 0, n);
            }
            duration = mp4Duration(body.toByteArray());
            return true;
        } finally {
            conn.disconnect();
        }
    }

    /** The duration in ms from an MP4 "mvhd" box, or 0 when there is none. */
    private static long mp4Duration(byte[] data) {
        for (int i = 4; i + 4 <= data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                int p = i + 4;
                if (p + 1 > data.length) return 0;
                int version = data[p] & 0xff;
                p += 4;
                p += version == 1 ? 16 : 8;
                if (p + (version == 1 ? 12 : 8) > data.length) return 0;
                long timescale = readUnsigned(data, p, 4);
                long units = readUnsigned(data, p + 4, version == 1 ? 8 : 4);
                return timescale > 0 ? units * 1000 / timescale : 0;
            }
        }
        return 0;
    }

    private static long readUnsigned(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }

    private void watchEndOfStream(final int mySession) {
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mySession == session && state != PlayerState.Closed) {
                    if (state == PlayerState.Started && getStreamPosition() >= duration) {
                        notifyStatus(PlayerNotifyCodes.PLP_EOS);
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "MediaPlayer-eos");
        watcher.setDaemon(true);
        watcher.start();
    }

    public void Close() {
        if (state == PlayerState.Closed) return;
        session++;
        if (recordOut != null) RecordStop();
        notifyStatus(PlayerNotifyCodes.PLP_CLOSE_STARTING);
        synchronized (this) {
            state = PlayerState.Closed;
            firstFrame = false;
            if (streamSocket != null) {
                try {
                    streamSocket.close();
                } catch (IOException ignore) {
                }
                streamSocket = null;
            }
        }
        notifyStatus(PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL);
    }

    public synchronized void Play() {
        if (state == PlayerState.Paused || state == PlayerState.Stopped || state == PlayerState.Opened) {
            state = PlayerState.Started;
            startedAt = System.currentTimeMillis();
            notifyStatus(PlayerNotifyCodes.PLP_PLAY_PLAY);
        }
    }

    public synchronized void Pause() {
        if (state == PlayerState.Started) {
            positionBase = getStreamPosition();
            state = PlayerState.Paused;
        }
    }

    public synchronized void Stop() {
        if (state == PlayerState.Started || state == PlayerState.Paused) {
            positionBase = getStreamPosition();
            state = PlayerState.Stopped;
            notifyStatus(PlayerNotifyCodes.PLP_PLAY_STOP);
        }
    }

    /** Takes the changed aspect, zoom and pan settings of the config; redraws the view. */
    public void UpdateView() {
        // Only redraws in this stub; the aspect, zoom and pan settings in the config are not
        // applied to any picture.
        postInvalidate();
    }

    private void notifyStatus(PlayerNotifyCodes code) {
        MediaPlayerCallback target = callback;
        if (target != null) target.Status(code.ordinal());
    }

    // ---- state ----

    public MediaPlayerConfig getConfig() {
        return config;
    }

    public PlayerState getState() {
        return state;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Fixed at 1280 x 720 after the first frame, whatever the stream's real size, unlike the real
     * player, which reports the decoded size.
     */
    public int getVideoWidth() {
        return firstFrame ? STREAM_WIDTH : 0;
    }

    public int getVideoHeight() {
        return firstFrame ? STREAM_HEIGHT : 0;
    }

    /** Milliseconds into the stream: the seek base plus the time played at the current rate. */
    public synchronized long getStreamPosition() {
        long position = positionBase;
        if (state == PlayerState.Started && startedAt > 0) {
            position += (System.currentTimeMillis() - startedAt) * ffRate / 1000;
        }
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public long getStreamDuration() {
        return duration;
    }

    public synchronized void setStreamPosition(long position) {
        positionBase = Math.max(0, position);
        startedAt = state == PlayerState.Started ? System.currentTimeMillis() : 0;
    }

    public long getRenderPosition() {
        return getStreamPosition();
    }

    /** Playback speed in thousandths (1000 is normal speed). */
    public synchronized void setFFRate(int rate) {
        positionBase = getStreamPosition();
        if (startedAt > 0) startedAt = System.currentTimeMillis();
        ffRate = rate;
    }

    public BuffersState getInternalBuffersState() {
        return new BuffersState();
    }

    /** The current frame at width x height (-1 for the stream's size); null before the first frame. */
    public VideoShot getVideoShot(int width, int height) {
        if (!firstFrame) return null;
        int w = width > 0 ? width : STREAM_WIDTH;
        int h = height > 0 ? height : STREAM_HEIGHT;
        ByteBuffer pixels = ByteBuffer.allocate(w * h * 4);
        for (int i = 0; i < w * h; i++) {
            pixels.put((byte) 0x80).put((byte) 0x80).put((byte) 0x80).put((byte) 0xff);
        }
        pixels.rewind();
        return new VideoShot(pixels, w, h);
    }

    // ---- recording ----

    public void RecordSetup(String path, int flags, int splitTime, int splitSize, String prefix) {
        recordPath = path == null ? "" : path;
        recordFlags = flags;
        recordPrefix = prefix == null ? "" : prefix;
    }

    /** Starts a new MP4 file named <prefix>_<time>.mp4 in the record folder. */
    public void RecordStart() {
        if (recordPath.isEmpty() || recordOut != null) return;
        File folder = new File(recordPath);
        if (!folder.exists() && !folder.mkdirs()) return;
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        File file = new File(folder, recordPrefix + "_" + stamp + ".mp4");
        try {
            // The file gets only this header and never any stream data, unlike the real player,
            // which writes the received media.
            recordOut = new FileOutputStream(file);
            // An MP4 file type box: size 24, "ftyp", brand "isom", version 0x200, "isom" "mp41".
            recordOut.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            recordFile = file.getAbsolutePath();
            notifyStatus(PlayerNotifyCodes.CP_RECORD_STARTED);
        } catch (IOException e) {
            recordOut = null;
        }
    }

    public void RecordStop() {
        if (recordOut == null) return;
        try {
            recordOut.close();
        } catch (IOException ignore) {
        }
        recordOut = null;
        lastRecordFile = recordFile;
        recordFile = "";
        notifyStatus(PlayerNotifyCodes.CP_RECORD_STOPPED);
    }

    /** 1: the file being written now; 0: the last file finished. */
    public String RecordGetFileName(int which) {
        return which == 1 ? recordFile : lastRecordFile;
    }
}
