/*
 * Accepts local connections, reads each channel's opening packet to pick a served host's
 * PcDesktop, and then runs an RFB session on it or hands the channel to PcFileService, logging
 * each input event it takes.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the remote PC's host program and the relay in front of it, which can't be had. It listens on
 * 127.0.0.1 at the relay port of its settings (stubs/servers/pc.properties), the address the login stand-in
 * hands out. Each connection: BlastServerSock.giveAesKey (the app's RECVAESKEY), a 52-byte packet (command
 * 343 RFB or 700 file channel, little-endian short at 0; server number, little-endian int at 2; a number the
 * settings don't serve is closed), takeAesKey (the app's CREATEAESKEY), then length frames read as one byte
 * stream. 343 speaks RFB 3.8 (RFC 6143) about the host's PcDesktop, with the project's own messages (codes of
 * Jallanor_Protocol: 9 options, 40/41 monitors, 42/44 resolutions, 46/48/49 Hangul key, 47 exit, 50 file
 * channel request) as RfbProto writes and reads them; 700 goes to PcFileService. Every key and pointer event, option and monitor change is
 * logged (System.out, the settings' log.file) and kept in events(), one line each, e.g.
 * "[1001] key down keysym=0x61 mod=1", "[1001] pointer x=10 y=20 mask=1 mod=0".
 */
public class PcServer {

    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<Integer, PcDesktop> DESKTOPS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_FRAME = 16384;
    private static Listener listener;
    private static volatile Properties settings;

    public static void start() throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream("stubs/servers/pc.properties"), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        start(p);
    }

    /** Starts afresh: every served host's desktop as the settings give it, no events. */
    public static synchronized void start(Properties p) throws IOException {
        stop();
        settings = p;
        EVENTS.clear();
        DESKTOPS.clear();
        for (String n : p.getProperty("hosts", "").split(",")) {
            if (!n.trim().isEmpty()) {
                DESKTOPS.put(Integer.parseInt(n.trim()), new PcDesktop(p, Integer.parseInt(n.trim())));
            }
        }
        listener = new Listener(Integer.parseInt(p.getProperty("relay.port").trim()), "PcServer", PcServer::serve);
    }

    /** Closes the listening socket and every open channel. */
    public static synchronized void stop() {
        if (listener != null) {
            listener.close();
            listener = null;
        }
    }

    /** The event lines logged since start, oldest first (a live list: a test may clear it). */
    public static List<String> events() {
        return EVENTS;
    }

    /** The desktop of a served host, null for a number the settings don't serve. */
    public static PcDesktop desktop(int serverNum) {
        return DESKTOPS.get(serverNum);
    }

    static void log(int serverNum, String event) {
        String line = "[" + serverNum + "] " + event;
        EVENTS.add(line);
        System.out.println("PcServer " + line);
        String file = settings.getProperty("log.file", "").trim();
        if (!file.isEmpty()) {
            synchronized (EVENTS) {
                try (Writer w = new FileWriter(new File(file), StandardCharsets.UTF_8, true)) {
                    w.write(line + "\n");
                } catch (IOException e) {
                    // the line stays in events() and on System.out
                }
            }
        }
    }

    private static void serve(Socket socket) {
        int num = 0;
        try {
            BlastServerSock sock = new BlastServerSock(socket);
            sock.giveAesKey();
            byte[] p = sock.readChunk(52);
            int command = (p[0] & 0xff) | (p[1] & 0xff) << 8;
            num = (p[2] & 0xff) | (p[3] & 0xff) << 8 | (p[4] & 0xff) << 16 | (p[5] & 0xff) << 24;
            PcDesktop desktop = DESKTOPS.get(num);
            if (desktop == null || (command != 343 && command != 700)) {
                log(num, "refused channel command=" + command);
                return;
            }
            sock.takeAesKey();
            if (command == 343) {
                new Session(sock, num, desktop).run();
            } else {
                new PcFileService(settings).serve(sock);
            }
        } catch (Exception e) {
            // the app closed the channel, or sent what this stand-in does not take
        }
    }

    /** One RFB channel: the app's frames read as one stream, answers written in frames of at most 16 KB. */
    private static final class Session {
        private final BlastServerSock sock;
        private final int num;
        private final PcDesktop desktop;
        private final DataInputStream in;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(buffer);
        private final Deflater zlib = new Deflater();
        private int bpp = 32;
        private int depth = 24;
        private boolean bigEndian;
        private int[] max = {255, 255, 255};
        private int[] shift = {16, 8, 0};
        private int[] encodings = {};
        private int modifiers;
        private int[] sent;
        private int sentWidth;
        private int sentHeight;

        Session(BlastServerSock sock, int num, PcDesktop desktop) {
            this.sock = sock;
            this.num = num;
            this.desktop = desktop;
            in = new DataInputStream(new InputStream() {
                private byte[] frame = new byte[0];
                private int pos;

                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (len == 0) {
                        return 0;
                    }
                    while (pos >= frame.length) {
                        frame = sock.readFrame();
                        pos = 0;
                    }
                    int n = Math.min(len, frame.length - pos);
                    System.arraycopy(frame, pos, b, off, n);
                    pos += n;
                    return n;
                }
            });
        }

        void run() throws Exception {
            try {
                if (handshake()) {
                    messages();
                }
            } finally {
                zlib.end();
                log(num, "closed");
            }
        }

        /** RFB 3.8: version, security (None, or VNC authentication with the host's access code), ClientInit. */
        private boolean handshake() throws Exception {
            out.writeBytes("RFB 003.008\n");
            flush();
            // The client's version reply is read and never checked, so a client answering 3.3 or
            // 3.7 still gets the 3.8 security exchange, unlike RFC 6143, where the server falls
            // back to the older handshake.
            in.readFully(new byte[12]);
            if (desktop.refuse != null) {
                out.writeByte(0);
                writeString(desktop.refuse);
                flush();
                log(num, "refused: " + desktop.refuse);
                return false;
            }
            int type = desktop.accessCode.isEmpty() ? 1 : 2;
            out.writeByte(1);
            out.writeByte(type);
            flush();
            if (in.readUnsignedByte() != type) {
                return false;
            }
            if (type == 2) {
                byte[] challenge = new byte[16];
                RANDOM.nextBytes(challenge);
                out.write(challenge);
                flush();
                byte[] response = new byte[16];
                in.readFully(response);
                boolean right = Arrays.equals(response, vncEncrypt(desktop.accessCode, challenge));
                log(num, "access code " + (right ? "right" : "wrong"));
                out.writeInt(right ? 0 : 1);
                if (!right) {
                    writeString("wrong access code");
                    flush();
                    return false;
                }
            } else {
                out.writeInt(0);
            }
            flush();
            // The ClientInit shared flag is read and ignored: a zero flag does not disconnect
            // other sessions on the same desktop, as RFC 6143 asks a server to do.
            in.readUnsignedByte();
            synchronized (desktop) {
                sentWidth = desktop.width();
                sentHeight = desktop.height();
            }
            out.writeShort(sentWidth);
            out.writeShort(sentHeight);
            out.write(new byte[]{(byte) bpp, (byte) depth, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255,
                    (byte) shift[0], (byte) shift[1], (byte) shift[2], 0, 0, 0});
            writeString(desktop.name + "\0MFK");
            flush();
            log(num, "connected " + sentWidth + "x" + sentHeight);
            return true;
        }

        private void messages() throws Exception {
            while (true) {
                int type = in.readUnsignedByte();
                switch (type) {
                    case 0:
                        in.readFully(new byte[3]);
                        bpp = in.readUnsignedByte();
                        depth = in.readUnsignedByte();
                        bigEndian = in.readUnsignedByte() != 0;
                        // The true-colour flag is only logged: pixels are still sent as true
                        // colour, with no SetColourMapEntries, where RFC 6143 lets a client ask
                        // for colour-map mode.
                        boolean trueColour = in.readUnsignedByte() != 0;
                        max = new int[]{in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort()};
                        shift = new int[]{in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte()};
                        in.readFully(new byte[3]);
                        log(num, "pixel format bpp=" + bpp + " depth=" + depth + " trueColour=" + trueColour
                                + " max=" + max[0] + "/" + max[1] + "/" + max[2]
                                + " shift=" + shift[0] + "/" + shift[1] + "/" + shift[2]);
                        break;
                    case 2: {
                        in.readUnsignedByte();
                        int[] e = new int[in.readUnsignedShort()];
                        for (int i = 0; i < e.length; i++) {
                            e[i] = in.readInt();
                        }
                        encodings = e;
                        log(num, "encodings " + Arrays.toString(e));
                        break;
                    }
                    case 3: {
                        boolean incremental = in.readUnsignedByte() != 0;
                        update(incremental, in.readUnsignedShort(), in.readUnsignedShort(),
                                in.readUnsignedShort(), in.readUnsignedShort());
                        break;
                    }
                    case 4: {
                        boolean down = in.readUnsignedByte() != 0;
                        in.readUnsignedShort();
                        key(down, in.readInt());
                        break;
                    }
                    case 5: {
                        int mask = in.readUnsignedByte();
                        int x = in.readUnsignedShort();
                        int y = in.readUnsignedShort();
                        desktop.pointer(x, y, mask);
                        log(num, "pointer x=" + x + " y=" + y + " mask=" + mask + " mod=" + modifiers);
                        break;
                    }
                    case 6: {
                        in.readFully(new byte[3]);
                        byte[] text = new byte[in.readInt()];
                        in.readFully(text);
                        // The cut text is only logged, never placed on any clipboard of the
                        // desktop.
                        log(num, "cut text " + new String(text, StandardCharsets.ISO_8859_1));
                        break;
                    }
                    case 9: {
                        String o = "shareBackground=" + in.readUnsignedByte() + " lockPC=" + in.readUnsignedByte()
                                + " optimize=" + in.readUnsignedByte();
                        desktop.setOptions(o);
                        log(num, "options " + o);
                        break;
                    }
                    case 40:
                        in.readFully(new byte[3]);
                        out.write(new byte[]{40, (byte) desktop.monitorCount(), (byte) desktop.monitor(), 0});
                        flush();
                        break;
                    case 41: {
                        int m = in.readUnsignedByte();
                        in.readUnsignedShort();
                        log(num, "monitor " + m + (desktop.selectMonitor(m) ? "" : " refused"));
                        break;
                    }
                    case 42: {
                        int m = in.readUnsignedByte();
                        in.readUnsignedShort();
                        int w = in.readUnsignedShort();
                        int h = in.readUnsignedShort();
                        log(num, "resolution monitor=" + m + " " + w + "x" + h
                                + (desktop.setResolution(m, w, h) ? "" : " refused"));
                        break;
                    }
                    case 44: {
                        int m = in.readUnsignedByte();
                        in.readUnsignedShort();
                        int[][] list = desktop.resolutions(m);
                        list = list == null ? new int[0][] : list;
                        out.writeByte(44);
                        out.writeByte(m);
                        out.writeShort(list.length);
                        for (int[] wh : list) {
                            out.writeShort(wh[0]);
                            out.writeShort(wh[1]);
                        }
                        flush();
                        break;
                    }
                    case 46:
                    case 48:
                        in.readFully(new byte[3]);
                        boolean korean = type == 46 ? desktop.toggleKorean() : desktop.isKorean();
                        if (type == 46) {
                            log(num, "input mode " + (korean ? "korean" : "english"));
                        }
                        out.write(new byte[]{49, (byte) (korean ? 1 : 0), 0, 0});
                        flush();
                        break;
                    case 47:
                        in.readFully(new byte[3]);
                        log(num, "exit");
                        return;
                    case 50:
                        in.readFully(new byte[3]);
                        log(num, "file channel request");
                        break;
                    default:
                        log(num, "unknown message " + type);
                        return;
                }
            }
        }

        /** Shift, Alt and Ctrl come as their own key events: kept as modifier bits 1, 2 and 4. */
        private void key(boolean down, int keysym) {
            int bit = keysym == 0xffe1 || keysym == 0xffe2 ? 1 : keysym == 0xffe9 || keysym == 0xffea ? 2
                    : keysym == 0xffe3 || keysym == 0xffe4 ? 4 : 0;
            if (bit != 0) {
                modifiers = down ? modifiers | bit : modifiers & ~bit;
            } else if (down) {
                desktop.key();
            }
            log(num, "key " + (down ? "down" : "up") + " keysym=0x" + Integer.toHexString(keysym) + " mod=" + modifiers);
        }

        /**
         * One FramebufferUpdate per request: DesktopSize after a size change, else the changed (or asked) area;
         * nothing changed is answered with no rectangle after a short pause, so a polling app doesn't spin.
         */
        private void update(boolean incremental, int x, int y, int w, int h) throws Exception {
            int width;
            int height;
            int[] px;
            synchronized (desktop) {
                width = desktop.width();
                height = desktop.height();
                px = desktop.pixels().clone();
            }
            out.writeByte(0);
            out.writeByte(0);
            if (width != sentWidth || height != sentHeight) {
                sentWidth = width;
                sentHeight = height;
                sent = null;
                if (asked(-223)) {
                    out.writeShort(1);
                    rectangle(0, 0, width, height, -223);
                    flush();
                    log(num, "desktop size " + width + "x" + height);
                    return;
                }
            }
            if (sent == null) {
                sent = new int[width * height];
            }
            int x1 = Math.min(x, width);
            int y1 = Math.min(y, height);
            int x2 = Math.min(x + w, width);
            int y2 = Math.min(y + h, height);
            if (incremental) {
                int left = x2;
                int top = y2;
                int right = x1;
                int bottom = y1;
                for (int j = y1; j < y2; j++) {
                    for (int i = x1; i < x2; i++) {
                        if (px[j * width + i] != sent[j * width + i]) {
                            left = Math.min(left, i);
                            right = Math.max(right, i + 1);
                            top = Math.min(top, j);
                            bottom = j + 1;
                        }
                    }
                }
                x1 = left;
                y1 = top;
                x2 = right;
                y2 = bottom;
            }
            if (x2 <= x1 || y2 <= y1) {
                // RFC 6143 lets a server hold an incremental request until something changes; this
                // stub instead answers after 15 ms with an update of zero rectangles.
                Thread.sleep(15);
                out.writeShort(0);
                flush();
                return;
            }
            // Only Raw (0) and Zlib (6) are served; any other encoding the client lists is
            // ignored, and Raw is used when it lists neither.
            int encoding = 0;
            for (int e : encodings) {
                if (e == 0 || e == 6) {
                    encoding = e;
                    break;
                }
            }
            out.writeShort(1);
            rectangle(x1, y1, x2 - x1, y2 - y1, encoding);
            byte[] raw = encode(px, width, x1, y1, x2, y2);
            if (encoding == 6) {
                zlib.setInput(raw);
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                do {
                    n = zlib.deflate(b, 0, b.length, Deflater.SYNC_FLUSH);
                    z.write(b, 0, n);
                } while (n == b.length);
                out.writeInt(z.size());
                z.writeTo(out);
            } else {
                out.write(raw);
            }
            for (int j = y1; j < y2; j++) {
                System.arraycopy(px, j * width + x1, sent, j * width + x1, x2 - x1);
            }
            flush();
        }

        private boolean asked(int encoding) {
            for (int e : encodings) {
                if (e == encoding) {
                    return true;
                }
            }
            return false;
        }

        private void rectangle(int x, int y, int w, int h, int encoding) throws IOException {
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(w);
            out.writeShort(h);
            out.writeInt(encoding);
        }

        /** The area's pixels in the pixel format asked for: each channel scaled to its max and shifted. */
        private byte[] encode(int[] px, int width, int x1, int y1, int x2, int y2) {
            int bytes = bpp / 8;
            byte[] b = new byte[(x2 - x1) * (y2 - y1) * bytes];
            int k = 0;
            for (int j = y1; j < y2; j++) {
                for (int i = x1; i < x2; i++) {
                    int c = px[j * width + i];
                    int v = ((c >> 16 & 255) * max[0] / 255) << shift[0] | ((c >> 8 & 255) * max[1] / 255) << shift[1]
                            | ((c & 255) * max[2] / 255) << shift[2];
                    for (int q = 0; q < bytes; q++) {
                        b[k++] = (byte) (v >> 8 * (bigEndian ? bytes - 1 - q : q));
                    }
                }
            }
            return b;
        }

        private void writeString(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        }

        private void flush() throws IOException {
            byte[] b = buffer.toByteArray();
            buffer.reset();
            for (int i = 0; i < b.length; i += MAX_FRAME) {
                sock.writeFrame(Arrays.copyOfRange(b, i, Math.min(b.length, i + MAX_FRAME)));
            }
        }
    }

    /** VNC authentication's answer: the challenge DES-encrypted with the code as key, each key byte's bits reversed. */
    static byte[] vncEncrypt(String code, byte[] challenge) throws Exception {
        byte[] key = new byte[8];
        byte[] c = code.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 8 && i < c.length; i++) {
            key[i] = (byte) (Integer.reverse(c[i] & 0xff) >>> 24);
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(challenge);
    }
}
