/*
 * Stand-in for BASS, the native audio-streaming library of un4seen, which no registry serves.
 * Only the members the app calls. The network side is real: a stream is an HTTP GET with
 * "Icy-MetaData: 1" whose body must be WAV, 16-bit PCM; it is read into a buffer on a thread of
 * its own, with the Shoutcast metadata blocks taken out. Only the sound device is a stand-in:
 * playing takes the samples out of the buffer at the stream's byte rate and keeps the last 20 ms
 * for the level meter, and no sound comes out, so the device, config and volume settings are taken
 * and change nothing. As in the library, error codes are kept per thread.
 */
package com.un4seen.bass;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {

    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_NONET = 32;
    public static final int BASS_ERROR_TIMEOUT = 40;
    public static final int BASS_ERROR_FILEFORM = 41;

    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_NET_PLAYLIST = 21;

    public static final int BASS_STREAM_AUTOFREE = 0x40000;
    public static final int BASS_STREAM_BLOCK = 0x100000;
    public static final int BASS_STREAM_STATUS = 0x800000;

    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_CONNECTED = 4;
    public static final int BASS_FILEPOS_BUFFER = 5;

    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_HTTP = 3;
    public static final int BASS_TAG_ICY = 4;
    public static final int BASS_TAG_META = 5;

    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_OGG_CHANGE = 12;

    public static final int BASS_ATTRIB_VOL = 2;

    private static final int ACTIVE_STOPPED = 0;
    private static final int ACTIVE_PLAYING = 1;
    private static final int ACTIVE_STALLED = 2;

    /** How long a connection may take, and how much audio the buffer holds, in milliseconds. */
    private static final int NET_TIMEOUT = 5000;
    private static final int NET_BUFFER = 1000;
    private static final int LEVEL_WINDOW = 20;
    private static final int OUTPUT_TICK = 10;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class Utils {
        public static int LOWORD(int n) {
            return n & 0xffff;
        }

        public static int HIWORD(int n) {
            return (n >>> 16) & 0xffff;
        }
    }

    private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> BASS_OK);
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger(0x10000);
    private static ScheduledExecutorService output;

    /**
     * A repeated call just returns true here and keeps the first output thread; the library fails
     * a second initialisation of the same device with BASS_ERROR_ALREADY.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        synchronized (BASS.class) {
            if (output == null) {
                output = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "BASS output");
                    t.setDaemon(true);
                    return t;
                });
                output.scheduleAtFixedRate(BASS::play, OUTPUT_TICK, OUTPUT_TICK, TimeUnit.MILLISECONDS);
            }
        }
        return ok(true);
    }

    /**
     * The output thread keeps ticking after this and BASS_Init will not start another; in the
     * library BASS_Free also releases the device, which must be initialised again before use.
     */
    public static boolean BASS_Free() {
        for (Stream s : streams.values()) s.free();
        return ok(true);
    }

    public static boolean BASS_SetConfig(int option, int value) {
        return ok(true);
    }

    public static int BASS_ErrorGetCode() {
        return error.get();
    }

    /**
     * offset is ignored, and proc gets only the header block, once, when BASS_STREAM_STATUS is
     * set; the library starts the download at offset and hands proc the downloaded data as well.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(NET_TIMEOUT);
            connection.setReadTimeout(NET_TIMEOUT);
            connection.setRequestProperty("Icy-MetaData", "1");
            if (connection.getResponseCode() >= 300) {
                connection.disconnect();
                return fail(BASS_ERROR_FILEOPEN, 0);
            }
            List<String> headers = new ArrayList<>();
            for (int i = 0; connection.getHeaderField(i) != null; i++) {
                String key = connection.getHeaderFieldKey(i);
                headers.add(key == null ? connection.getHeaderField(i) : key + ":" + connection.getHeaderField(i));
            }
            if ((flags & BASS_STREAM_STATUS) != 0 && proc != null) {
                byte[] block = (String.join("\0", headers) + "\0\0").getBytes(StandardCharsets.ISO_8859_1);
                proc.DOWNLOADPROC(ByteBuffer.wrap(block), 0, user);
            }
            Stream stream = new Stream(nextHandle.getAndIncrement(), flags, connection, headers.toArray(new String[0]));
            if (!stream.readWaveHeader()) {
                connection.disconnect();
                return fail(BASS_ERROR_FILEFORM, 0);
            }
            streams.put(stream.handle, stream);
            Thread reader = new Thread(stream::receive, "BASS stream " + stream.handle);
            reader.setDaemon(true);
            reader.start();
            return ok(stream.handle);
        } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
            return fail(BASS_ERROR_NONET, 0);
        } catch (SocketTimeoutException e) {
            if (connection != null) connection.disconnect();
            return fail(BASS_ERROR_TIMEOUT, 0);
        } catch (IOException | ClassCastException e) {
            if (connection != null) connection.disconnect();
            return fail(BASS_ERROR_FILEOPEN, 0);
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        Stream s = streams.get(handle);
        if (s == null) return fail(BASS_ERROR_HANDLE, false);
        s.free();
        return ok(true);
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Stream s = streams.get(handle);
        if (s == null) return fail(BASS_ERROR_HANDLE, -1L);
        synchronized (s) {
            switch (mode) {
                case BASS_FILEPOS_BUFFER:
                    return ok((long) s.size);
                case BASS_FILEPOS_END:
                    return ok((long) s.buffer.length);
                case BASS_FILEPOS_CONNECTED:
                    return ok(s.connected ? 1L : 0L);
                // Any other mode fails here with BASS_ERROR_HANDLE, even for a valid handle, while
                // the library has further modes and reports an unavailable one as
                // BASS_ERROR_NOTAVAIL.
                default:
                    return fail(BASS_ERROR_HANDLE, -1L);
            }
        }
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream s = streams.get(handle);
        if (s == null) return fail(BASS_ERROR_HANDLE, false);
        synchronized (s) {
            s.playing = true;
            s.lastTick = System.nanoTime();
        }
        return ok(true);
    }

    public static boolean BASS_ChannelStop(int handle) {
        Stream s = streams.get(handle);
        if (s == null) return fail(BASS_ERROR_HANDLE, false);
        if ((s.flags & BASS_STREAM_AUTOFREE) != 0) {
            s.free();
        } else {
            synchronized (s) {
                s.playing = false;
            }
        }
        return ok(true);
    }

    public static int BASS_ChannelIsActive(int handle) {
        Stream s = streams.get(handle);
        if (s == null) return ok(ACTIVE_STOPPED);
        synchronized (s) {
            if (!s.playing) return ok(ACTIVE_STOPPED);
            return ok(s.size == 0 ? ACTIVE_STALLED : ACTIVE_PLAYING);
        }
    }

    public static int BASS_ChannelGetLevel(int handle) {
        Stream s = streams.get(handle);
        if (s == null) return fail(BASS_ERROR_HANDLE, -1);
        synchronized (s) {
            if (!s.playing) return ok(0);
            int left = 0, right = 0;
            for (int i = 0; i + s.blockAlign <= s.playedLength; i += s.blockAlign) {
                left = Math.max(left, Math.abs((int) s.sample(i, 0)));
                right = Math.max(right, Math.abs((int) s.sample(i, s.channels > 1 ? 1 : 0)));
            }
            return ok(Math.min(left, 32768) | Math.min(right, 32768) << 16);
        }
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Stream s = streams.get(handle);
        if (s == null) return fail(BASS_ERROR_HANDLE, null);
        switch (tags) {
            // ICY and HTTP tags give the same header list here, whatever the server sent; the
            // library returns only the kind that matches the reply's protocol.
            case BASS_TAG_ICY:
            case BASS_TAG_HTTP:
                return ok(s.headers.clone());
            case BASS_TAG_META:
                return ok(s.meta);
            // Tag types not handled here give null with the error code left at BASS_OK; the
            // library sets BASS_ERROR_NOTAVAIL when the tags are not available.
            default:
                return ok(null);
        }
    }

    /**
     * param is ignored, and syncs fire only from play and readMeta, for BASS_SYNC_END and
     * BASS_SYNC_META; a BASS_SYNC_OGG_CHANGE sync is stored and never called, and data is always
     * 0.
     */
    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = streams.get(handle);
        if (s == null) return fail(BASS_ERROR_HANDLE, 0);
        Sync sync = new Sync(nextHandle.getAndIncrement(), type, proc, user);
        s.syncs.add(sync);
        return ok(sync.handle);
    }

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Stream s = streams.get(handle);
        if (s == null) return fail(BASS_ERROR_HANDLE, false);
        return ok(true);
    }

    private static <T> T ok(T result) {
        error.set(BASS_OK);
        return result;
    }

    private static <T> T fail(int code, T result) {
        error.set(code);
        return result;
    }

    /** The output device: every tick, each playing stream gives up the samples due since the last one. */
    private static void play() {
        for (Stream s : streams.values()) {
            boolean ended;
            synchronized (s) {
                if (!s.playing) continue;
                long now = System.nanoTime();
                s.owed += (now - s.lastTick) * s.byteRate / 1e9;
                s.lastTick = now;
                int take = Math.min((int) s.owed, s.size);
                take -= take % s.blockAlign;
                s.owed = Math.min(s.owed - take, s.blockAlign); // a stall is not made up for
                s.take(take);
                ended = s.size < s.blockAlign && !s.connected;
                if (ended) s.playing = false;
                s.notifyAll();
            }
            if (ended) {
                s.fire(BASS_SYNC_END);
                if ((s.flags & BASS_STREAM_AUTOFREE) != 0) s.free();
            }
        }
    }

    private static final class Sync {
        final int handle, type;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, int type, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    private static final class Stream {
        final int handle, flags;
        final HttpURLConnection connection;
        final String[] headers;
        final List<Sync> syncs = new CopyOnWriteArrayList<>();
        final IcyInputStream body;
        volatile String meta;
        boolean connected = true, playing;
        int channels, blockAlign, byteRate;
        byte[] buffer, played;
        int head, size, playedLength;
        long lastTick;
        double owed;

        Stream(int handle, int flags, HttpURLConnection connection, String[] headers) throws IOException {
            this.handle = handle;
            this.flags = flags;
            this.connection = connection;
            this.headers = headers;
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            body = new IcyInputStream(connection.getInputStream(), metaInt);
        }

        /** Reads the RIFF header up to the data chunk; false unless it is 16-bit PCM. */
        boolean readWaveHeader() throws IOException {
            DataInputStream data = new DataInputStream(body);
            try {
                byte[] id = new byte[4];
                data.readFully(id);
                data.readInt();
                String riff = new String(id, StandardCharsets.US_ASCII);
                data.readFully(id);
                if (!riff.equals("RIFF") || !new String(id, StandardCharsets.US_ASCII).equals("WAVE"))
                    return false;
                boolean pcm = false;
                while (true) {
                    data.readFully(id);
                    int length = Integer.reverseBytes(data.readInt());
                    String chunk = new String(id, StandardCharsets.US_ASCII);
                    if (chunk.equals("data")) break;
                    byte[] fields = new byte[length + (length & 1)];
                    data.readFully(fields);
                    if (chunk.equals("fmt ") && length >= 16) {
                        ByteBuffer fmt = ByteBuffer.wrap(fields).order(ByteOrder.LITTLE_ENDIAN);
                        pcm = fmt.getShort(0) == 1 && fmt.getShort(14) == 16;
                        channels = fmt.getShort(2);
                        byteRate = fmt.getInt(8);
                        blockAlign = fmt.getShort(12);
                    }
                }
                if (!pcm || channels < 1 || byteRate <= 0 || blockAlign != 2 * channels) return false;
            } catch (EOFException e) {
                return false;
            }
            buffer = new byte[byteRate / blockAlign * NET_BUFFER / 1000 * blockAlign];
            played = new byte[byteRate / blockAlign * LEVEL_WINDOW / 1000 * blockAlign];
            return true;
        }

        /** The reading thread: fills the buffer as long as there is room, until the body ends. */
        void receive() {
            byte[] chunk = new byte[4096];
            try {
                while (true) {
                    int room;
                    synchronized (this) {
                        while (connected && size == buffer.length) wait();
                        if (!connected) return;
                        room = buffer.length - size;
                    }
                    int n = body.read(chunk, 0, Math.min(room, chunk.length));
                    if (n < 0) break;
                    synchronized (this) {
                        for (int i = 0; i < n; i++) buffer[(head + size + i) % buffer.length] = chunk[i];
                        size += n;
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the connection broke: what is buffered still plays
            }
            synchronized (this) {
                connected = false;
            }
            connection.disconnect();
        }

        /** Moves n bytes from the buffer to the played samples, keeping the last LEVEL_WINDOW ms. */
        void take(int n) {
            int keep = Math.min(n, played.length);
            int from = head + n - keep;
            System.arraycopy(played, keep, played, 0, played.length - keep);
            for (int i = 0; i < keep; i++) played[played.length - keep + i] = buffer[(from + i) % buffer.length];
            playedLength = Math.min(played.length, playedLength + n);
            head = (head + n) % buffer.length;
            size -= n;
        }

        /** The sample of a channel in the played frame at the given offset of the level window. */
        short sample(int offset, int channel) {
            int i = played.length - playedLength + offset + 2 * channel;
            return (short) ((played[i] & 0xff) | played[i + 1] << 8);
        }

        void fire(int type) {
            for (Sync sync : syncs)
                if (sync.type == type) sync.proc.SYNCPROC(sync.handle, handle, 0, sync.user);
        }

        void free() {
            streams.remove(handle);
            synchronized (this) {
                connected = false;
                playing = false;
                notifyAll();
            }
            connection.disconnect();
        }

        /** Takes the Shoutcast metadata block out after every metaInt bytes of audio. */
        final class IcyInputStream extends FilterInputStream {
            private final int metaInt;
            private int untilMeta;

            IcyInputStream(InputStream in, int metaInt) {
                super(in);
                this.metaInt = metaInt;
                this.untilMeta = metaInt;
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (metaInt > 0 && untilMeta == 0) {
                    readMeta();
                    untilMeta = metaInt;
                }
                int n = super.read(b, off, metaInt > 0 ? Math.min(len, untilMeta) : len);
                if (n > 0 && metaInt > 0) untilMeta -= n;
                return n;
            }

            private void readMeta() throws IOException {
                int length = super.read();
                if (length <= 0) return;
                byte[] block = new byte[length * 16];
                new DataInputStream(in).readFully(block);
                String text = new String(block, StandardCharsets.ISO_8859_1).replace("\0", "");
                if (text.equals(meta)) return;
                meta = text;
                fire(BASS_SYNC_META);
            }
        }
    }
}
