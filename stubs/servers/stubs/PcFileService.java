package stubs;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the PC's file service (part of the PC stand-in; PcServer hands it every channel whose
 * opening packet carries command 700, after the key exchanges). It serves the app's FileTransferManager
 * on real folders of this machine, one per drive (settings "drive.C=/folder", "drive.D=/folder", ...;
 * made if missing). Every message travels as length frames (any split); numbers are little-endian,
 * names and paths UTF-16LE; a path is "C:/dir/name" or is taken from the channel's folder ("name/",
 * ".."), with "/" or "\" and doubled separators allowed. App to PC, and the answers:
 *   07 len2, path             change folder                      -> 00 ok | 01 error
 *   0B / 17 len2, path        list the folder / the folder at path -> entries, then the end
 *   0C                        drives          -> per drive 00, 4 zero, len2, name; then 02, 6 zero
 *   04 len2 len2, old, new    rename                              -> 00 | 01
 *   05 / 06 len2, path        remove a folder with all it holds / a file -> 00 | 01
 *   03 len2, path             make a folder                       -> 00 | 01
 *   0E                        a data channel opens next (no answer; each channel is served alike)
 *   10 len2, path, size8      check a file to receive  -> 00 then size bytes | 01 | 18 size8 of the
 *                             file there, then the app's 20 (overwrite: size bytes), 19 (continue:
 *                             size - size there bytes, appended) or 21 (cancel)
 *   11 len2, path             send a file  -> 00 | 01; after 00 the app's 00 or 20 (the whole file
 *                             follows), 19 offset8 (the file from offset), 21 or 01 (nothing)
 * List entry: 00, type4 (0x10 folder, 0x20 file), size8, FILETIME8, len2, name; end: 02, 22 zero.
 * File bytes go in frames of at most 4096 bytes; empty frames are skipped.
 */
public class PcFileService {

    private final TreeMap<String, File> drives = new TreeMap<>();

    public PcFileService(Properties settings) {
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("drive.")) {
                File root = new File(settings.getProperty(key).trim());
                root.mkdirs();
                drives.put(key.substring(6).toUpperCase() + ":", root);
            }
        }
    }

    public void serve(BlastServerSock sock) throws Exception {
        String cwd = "C:";
        try {
            while (true) {
                byte[] f = sock.readFrame();
                if (f.length == 0) {
                    continue;
                }
                String p;
                File file;
                switch (f[0]) {
                    case 0x07:
                        p = path(cwd, readName(sock));
                        boolean ok = file(p) != null && file(p).isDirectory();
                        cwd = ok ? p : cwd;
                        reply(sock, ok);
                        break;
                    case 0x0B:
                        list(sock, file(cwd));
                        break;
                    case 0x17:
                        list(sock, file(path(cwd, readName(sock))));
                        break;
                    case 0x0C:
                        for (String d : drives.keySet()) {
                            byte[] name = d.getBytes(StandardCharsets.UTF_16LE);
                            sock.writeFrame(le(7 + name.length).put((byte) 0).putInt(0).putShort((short) name.length).put(name).array());
                        }
                        sock.writeFrame(le(7).put((byte) 2).array());
                        break;
                    case 0x04:
                        file = file(path(cwd, readName(sock)));
                        File to = file(path(cwd, readName(sock)));
                        reply(sock, file != null && to != null && file.exists() && !to.exists() && file.renameTo(to));
                        break;
                    case 0x05:
                    case 0x06:
                        p = path(cwd, readName(sock));
                        file = file(p);
                        reply(sock, file != null && p.indexOf('/') > 0 && file.isDirectory() == (f[0] == 0x05) && remove(file));
                        break;
                    case 0x03:
                        file = file(path(cwd, readName(sock)));
                        reply(sock, file != null && (file.isDirectory() || file.mkdirs()));
                        break;
                    case 0x10:
                        file = file(path(cwd, readName(sock)));
                        long size = ByteBuffer.wrap(sock.readFrame()).order(ByteOrder.LITTLE_ENDIAN).getLong();
                        if (file == null || file.isDirectory() || !file.getParentFile().isDirectory()) {
                            reply(sock, false);
                        } else if (!file.exists()) {
                            reply(sock, true);
                            receive(sock, file, size, false);
                        } else {
                            sock.writeFrame(le(9).put((byte) 18).putLong(file.length()).array());
                            int action = readByte(sock);
                            if (action == 20 || action == 19) {
                                receive(sock, file, action == 20 ? size : size - file.length(), action == 19);
                            }
                        }
                        break;
                    case 0x11:
                        file = file(path(cwd, readName(sock)));
                        boolean there = file != null && file.isFile() && file.canRead();
                        reply(sock, there);
                        int action = there ? readByte(sock) : 21;
                        if (action == 0 || action == 20 || action == 19) {
                            send(sock, file, action == 19 ? ByteBuffer.wrap(sock.readFrame()).order(ByteOrder.LITTLE_ENDIAN).getLong() : 0);
                        }
                        break;
                    default:
                        break; // 0x0E and anything unknown: no answer
                }
            }
        } catch (EOFException e) {
            // the app closed the channel
        }
    }

    /** The full path ("C:" or "C:/a/b") of name, taken from base unless name starts with a drive. */
    private static String path(String base, String name) {
        name = name.replace('\\', '/');
        List<String> parts = new ArrayList<>();
        for (String s : ((name.indexOf(':') == 1 ? "" : base) + "/" + name).split("/")) {
            if (s.equals("..")) {
                if (parts.size() > 1) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!s.isEmpty() && !s.equals(".")) {
                parts.add(parts.isEmpty() ? s.toUpperCase() : s);
            }
        }
        return String.join("/", parts);
    }

    private File file(String path) {
        int i = path.indexOf('/');
        File root = drives.get(i < 0 ? path : path.substring(0, i));
        return root == null || i < 0 ? root : new File(root, path.substring(i + 1));
    }

    private static String readName(BlastServerSock sock) throws IOException {
        byte[] b;
        do {
            b = sock.readFrame();
        } while (b.length == 1 && b[0] == 0x0E); // the data channel's request may slip in (odd lengths are no name)
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private static int readByte(BlastServerSock sock) throws IOException {
        byte[] b;
        do {
            b = sock.readFrame();
        } while (b.length == 0);
        return b[0];
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void reply(BlastServerSock sock, boolean ok) throws IOException {
        sock.writeFrame(new byte[]{(byte) (ok ? 0 : 1)});
    }

    private static void list(BlastServerSock sock, File dir) throws IOException {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                byte[] name = f.getName().getBytes(StandardCharsets.UTF_16LE);
                sock.writeFrame(le(23 + name.length).put((byte) 0).putInt(f.isDirectory() ? 0x10 : 0x20)
                        .putLong(f.isDirectory() ? 0 : f.length()).putLong(f.lastModified() * 10000 + 116444736000000000L)
                        .putShort((short) name.length).put(name).array());
            }
        }
        sock.writeFrame(le(23).put((byte) 2).array());
    }

    private static boolean remove(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                remove(c);
            }
        }
        return f.delete();
    }

    private static void receive(BlastServerSock sock, File file, long left, boolean append) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            while (left > 0) {
                byte[] b = sock.readFrame();
                int n = (int) Math.min(b.length, left);
                out.write(b, 0, n);
                left -= n;
            }
        }
    }

    private static void send(BlastServerSock sock, File file, long offset) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            in.getChannel().position(offset);
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                sock.writeFrame(Arrays.copyOf(buffer, n));
            }
        }
    }
}
