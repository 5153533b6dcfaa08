package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the login server (KMS), a sign-in service that can't be had; it replaces the vendor's login
 * server with a plain one on 127.0.0.1 that lets KmsProto's code run. It serves the accounts, hosts and relay
 * address of its data file (stubs/servers/login.properties) and speaks what KmsProto writes and reads, chunk
 * for chunk, after the key exchange (BlastServerSock.giveAesKey answers the app's RECVAESKEY):
 * login connection 310/311, 312 -> 313 personal, 353 business, 337 business with a second password, 314 wrong
 * id or password; 338 -> 339/340; 315 -> 316 + one 317 entry per host; 318; 335 -> 316, entries, 336; 421
 * keep-alive. Host connection 333/334, 331 -> 332 (322 for a number not among the signed-in account's hosts),
 * 350 -> 325, 327 (listen ready) -> a 330 record of the host and a 343 record with the relay address.
 * The expiry check stays in force: every right password is answered 352 (expired) unless a test's own call
 * markPaid(id) marked the account paid.
 */
public class LoginServer {

    private static final Charset NAME_CHARSET = Charset.forName("EUC-KR");
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> hostLists = new ConcurrentHashMap<>();
    private static Listener listener;
    private static volatile Properties data;
    private static volatile String signedIn;

    public static void start() throws IOException {
        start(new File("stubs/servers/login.properties"));
    }

    public static void start(File file) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        start(p);
    }

    /** Starts afresh: no account paid, every host list as the data gives it. */
    public static synchronized void start(Properties p) throws IOException {
        stop();
        data = p;
        paid.clear();
        hostLists.clear();
        signedIn = null;
        listener = new Listener(Integer.parseInt(p.getProperty("port").trim()), "LoginServer", LoginServer::serve);
    }

    /** Closes the listening socket and every open connection. */
    public static synchronized void stop() {
        if (listener != null) {
            listener.close();
            listener = null;
        }
    }

    /** The purchase: from now on the account's right password signs in instead of being answered 352. */
    public static void markPaid(String id) {
        paid.add(id);
    }

    /** Replaces the account's host list (server numbers separated by spaces), as the next list request sends. */
    public static void setHosts(String id, String serverNumbers) {
        hostLists.put(id, serverNumbers);
    }

    private static void serve(Socket socket) {
        try {
            BlastServerSock s = new BlastServerSock(socket);
            s.giveAesKey();
            int first = command(s.readChunk(2));
            if (first == 310) {
                serveLogin(s);
            } else if (first == 333) {
                serveHost(s);
            }
        } catch (Exception e) {
            // the app closed the connection, or sent what this server does not take
        }
    }

    /** Login connection; the length of the next chunk follows from what was answered last. */
    private static void serveLogin(BlastServerSock s) throws IOException {
        String id = null;
        String second = null;
        s.writeChunk(reply(311));
        int length = 52;
        while (true) {
            byte[] b = s.readChunk(length);
            switch (command(b)) {
                case 310:
                    s.writeChunk(reply(311));
                    length = 52;
                    break;
                case 312: {
                    String[] a = account(text(b, 2, 15));
                    id = a != null && a[0].equals(text(b, 15, 52)) ? text(b, 2, 15) : null;
                    int answer;
                    if (id == null) {
                        answer = 314;
                    } else if (!paid.contains(id)) {
                        answer = 352;
                    } else {
                        signedIn = id;
                        answer = a[1].equals("personal") ? 313 : a[1].equals("business") ? 353 : 337;
                        second = answer == 337 ? a[2] : null;
                    }
                    s.writeChunk(reply(answer));
                    length = answer == 313 || answer == 314 ? 2 : answer == 337 ? 52 : 68;
                    break;
                }
                case 338: {
                    boolean right = second != null && second.equals(text(b, 15, 52));
                    s.writeChunk(reply(right ? 339 : 340));
                    length = right ? 2 : 52;
                    break;
                }
                case 315:
                    sendHosts(s, id);
                    length = 2;
                    break;
                case 318:
                    length = 68;
                    break;
                case 335:
                    sendHosts(s, id);
                    s.writeChunk(reply(336));
                    break;
                case 421:
                    break;
                default:
                    return;
            }
        }
    }

    /** 316 with the count, then one 76-byte 317 entry per host of the account. */
    private static void sendHosts(BlastServerSock s, String id) throws IOException {
        String[] numbers = hostNumbers(id);
        byte[] head = reply(316);
        s.writeChunk(new byte[]{head[0], head[1], (byte) numbers.length, (byte) (numbers.length >> 8)});
        for (String n : numbers) {
            String[] h = host(n);
            byte[] e = new byte[76];
            put(e, 0, reply(317));
            put(e, 2, truncate(h[0].getBytes(NAME_CHARSET), 20));
            put(e, 22, h[1].getBytes());
            int num = Integer.parseInt(n);
            put(e, 38, new byte[]{(byte) num, (byte) (num >> 8), (byte) (num >> 16), (byte) (num >> 24)});
            put(e, 42, h[2].getBytes());
            put(e, 58, h[3].getBytes());
            put(e, 74, h[4].getBytes());
            s.writeChunk(e);
        }
    }

    /** Host connection: the relay address for one of the signed-in account's hosts. */
    private static void serveHost(BlastServerSock s) throws IOException {
        s.writeChunk(reply(334));
        byte[] b = s.readChunk(8);
        String number = String.valueOf((b[2] & 0xff) | (b[3] & 0xff) << 8 | (b[4] & 0xff) << 16 | (b[5] & 0xff) << 24);
        if (command(b) != 331 || !Arrays.asList(hostNumbers(signedIn)).contains(number)) {
            s.writeChunk(reply(322));
            return;
        }
        s.writeChunk(reply(332));
        if (command(s.readChunk(72)) != 350) {
            return;
        }
        s.writeChunk(reply(325));
        if (command(s.readChunk(68)) != 327) {
            return;
        }
        String[] h = host(number);
        String relayIp = data.getProperty("relay.ip").trim();
        int relayPort = Integer.parseInt(data.getProperty("relay.port").trim());
        s.writeChunk(record(330, h[0], h[1], relayPort, h[2], h[3]));
        s.writeChunk(record(343, h[0], relayIp, relayPort, relayIp, relayIp));
        while (true) {
            s.readChunk(1); // kept open until the app closes it
        }
    }

    /** 72-byte record: name 2-21, ip 22-37, little-endian port 38-39, public ip 40-55, private ip 56-71. */
    private static byte[] record(int command, String name, String ip, int port, String publicIp, String privateIp) {
        byte[] r = new byte[72];
        put(r, 0, reply(command));
        put(r, 2, truncate(name.getBytes(NAME_CHARSET), 20));
        put(r, 22, ip.getBytes());
        put(r, 38, reply(port));
        put(r, 40, publicIp.getBytes());
        put(r, 56, privateIp.getBytes());
        return r;
    }

    /** password, kind, second password, host numbers; null for an unknown id. */
    private static String[] account(String id) {
        String line = id == null ? null : data.getProperty("account." + id);
        return line == null ? null : fields(line);
    }

    private static String[] hostNumbers(String id) {
        String[] a = account(id);
        String list = hostLists.getOrDefault(id == null ? "" : id, a == null ? "" : a[3]).trim();
        return list.isEmpty() ? new String[0] : list.split("\\s+");
    }

    /** name, ip, public ip, private ip, state. */
    private static String[] host(String number) {
        return fields(data.getProperty("host." + number));
    }

    private static String[] fields(String line) {
        String[] f = line.split(",", -1);
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].trim();
        }
        return f;
    }

    private static int command(byte[] b) {
        return (b[0] & 0xff) | (b[1] & 0xff) << 8;
    }

    private static byte[] reply(int command) {
        return new byte[]{(byte) command, (byte) (command >> 8)};
    }

    /** The NUL-ended text of b[from, to). */
    private static String text(byte[] b, int from, int to) {
        int end = from;
        while (end < to && b[end] != 0) {
            end++;
        }
        return new String(b, from, end - from);
    }

    private static byte[] truncate(byte[] b, int max) {
        return b.length <= max ? b : Arrays.copyOf(b, max);
    }

    private static void put(byte[] dst, int at, byte[] src) {
        System.arraycopy(src, 0, dst, at, src.length);
    }
}
