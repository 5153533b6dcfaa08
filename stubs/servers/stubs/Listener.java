package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in helper for the servers that can't be had (login server, relay and PC): a listening socket
 * on 127.0.0.1 that serves each connection on a thread of its own, and on close ends the listening and
 * every open connection.
 */
final class Listener {

    private final ServerSocket server = new ServerSocket();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    Listener(int port, String name, Consumer<Socket> serve) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    connections.add(s);
                    Thread c = new Thread(() -> {
                        try {
                            serve.accept(s);
                        } finally {
                            connections.remove(s);
                            close(s);
                        }
                    }, name + "-" + s.getPort());
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    void close() {
        close(server);
        for (Socket s : connections) {
            close(s);
        }
        connections.clear();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
