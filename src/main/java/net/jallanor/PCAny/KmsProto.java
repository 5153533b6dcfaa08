/*
 * Client side of a binary control protocol, kept as one shared instance: it opens an encrypted
 * JBlastSock to a server, logs in, downloads the remote hosts into the shared remote_list and
 * keeps the session alive. The expected order is getInstance(host, port) or Connect, then Login,
 * plus secondLogin when Login returns a reply other than success. After that, getList refreshes
 * the host list and connectToHost opens a second socket to negotiate a session with one host.
 * Login and secondLogin start a Timer that writes a keep-alive packet every 10 seconds, and remove
 * stops it, closes both sockets and clears the shared instance. When the server answers with an
 * NMS_C_CSTONMS record, connectToHost stores the returned address and port and hands them to
 * RfbProto.
 */
package net.jallanor.PCAny;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.jallanor.PCAny.Blastsock.JBlastSock;
import net.jallanor.PCAny.jallanor.Jallanor_Protocol;
import net.jallanor.PCAny.jallanor.remote_info;
import net.jallanor.PCAny.jallanor.remote_list;

import unnamed.ByteUtils;

/**
 * Requests start with a two-byte header set as byte 0 and byte 1. Replies begin with a two-byte
 * command read from offset 0, and the numbers this class packs itself are written low byte first.
 */
public class KmsProto {

    /**
     * Volatile so that the double-checked locking in getInstance(host, port) cannot hand another
     * thread a partly built object; remove sets it back to null.
     */
    private static volatile KmsProto instance = null;

    /**
     * Main session connection, used by Login, secondLogin, getList and the keep-alive task.
     */
    private JBlastSock socket;
    /**
     * Second connection, opened anew on each connectToHost call after the previous one is closed.
     */
    private JBlastSock n2nSocket;
    private boolean connected;

    /**
     * Copied from the user name in Login. It is written at offset 32 of the keep-alive and refresh
     * packets and at offset 56 of the direct-mode packet.
     */
    private String userId;
    /**
     * Written at offset 48 of the keep-alive and refresh packets.
     */
    private String userToken;
    /**
     * Host number of the last connectToHost call, passed on to RfbProto.
     */
    private long serverNum;
    /**
     * Host and port are kept so that connectToHost can open its second socket to the same server.
     */
    private String serverHost;
    private int serverPort;
    private Timer keepAliveTimer;
    private String userName;
    /**
     * Chosen by the connMode argument of connectToHost, which decides which packet is sent after
     * the host number is accepted.
     */
    private boolean directMode;
    private boolean relayMode;
    public boolean isExpired = false;
    public boolean isBusiness = false;
    /**
     * Address and port from the last NMS_C_CSTONMS record, left public for other classes to read.
     */
    public String ap2pIP;
    public int ap2pPort;
    private String lastAp2pIp;
    /**
     * Sent in the NMS_C_INCOMING_TEST_SKIP reply; both ports are reset to 443 on every connect.
     */
    private int localPort;
    private int remotePort;


    /**
     * Called only under the class lock from getInstance(host, port), and resets session state to
     * the same values Connect uses.
     */
    private KmsProto(String host, int port) throws UnknownHostException, IOException {
        serverHost = host;
        serverPort = port;
        try {
            socket = new JBlastSock(host, port);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The socket is prepared to receive an AES key from the server before any protocol command
        // is written on it.
        socket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);
        connected = true;
        relayMode = false;
        localPort = 443;
        remotePort = 443;
        lastAp2pIp = "";
    }

    /**
     * The unlocked null test avoids taking the lock once an instance exists, and the second test
     * stops two threads that both saw null from building two connections. Host and port are
     * ignored on later calls until remove clears the instance.
     */
    public static KmsProto getInstance(String host, int port) throws IOException {
        if (instance == null) {
            synchronized (KmsProto.class) {
                if (instance == null) {
                    instance = new KmsProto(host, port);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the existing instance without connecting, or null when none has been built or remove
     * has cleared it.
     */
    public static KmsProto getInstance() {
        try {
            if (instance == null){
                synchronized (KmsProto.class) {
                    return null;
                }
            }
        }catch(Exception e){
            Log.e("KmsProto","getInstance()");
        }
        return instance;
    }

    /**
     * Stops the keep-alive before closing the socket it writes to, then clears the shared instance
     * so the next getInstance(host, port) opens a new connection.
     */
    public void remove() {
        stopKeepAlive();
        if (socket != null) {
            socket.close();
        }
        if (n2nSocket != null) {
            n2nSocket.close();
        }
        connected = false;
        instance = null;
    }

    /**
     * Reconnects this instance by replacing the main socket and resetting the same state as the
     * constructor. It returns false when opening the socket threw.
     */
    public synchronized boolean Connect(String host, int port) {
        boolean success = true;

        serverHost = host;
        serverPort = port;
        try {
            socket = new JBlastSock(host, port);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        // The keep-alive task reads the socket field on each run, so a running timer writes to the
        // socket set here.
        socket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);
        connected = true;
        relayMode = false;
        localPort = 443;
        remotePort = 443;
        lastAp2pIp = "";

        return success;
    }

    public synchronized boolean IsKmsClosed() {
        return connected;
    }

    /**
     * The old timer is cancelled first, and a fresh Timer is built each time because a cancelled
     * Timer cannot be scheduled again.
     */
    public synchronized void startKeepAlive() {

        stopKeepAlive();
        keepAliveTimer = new java.util.Timer();


        // sends a keep-alive packet every 10 seconds after a 1 second delay
        keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This is a 68-byte packet with two header bytes, the user id at offset 32 and the
                // token at 48, and zeros elsewhere. The task runs on the Timer's own thread
                // without taking this object's lock.
                byte[] bbuf = new byte[68];

                bbuf[0] = (byte) 165;
                bbuf[1] = (byte) 1;

                ByteUtils.writeStringBytes(userId, bbuf, 32);
                ByteUtils.writeStringBytes(userToken, bbuf, 48);
                socket.write(bbuf);


            }
        }, 1000, 10000);
    }

    /**
     * Cancel leaves the field pointing at the stopped timer; startKeepAlive always builds a new
     * one, so a later start does not reuse it.
     */
    public synchronized void stopKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
    }


    /**
     * Runs the login exchange on the main socket and returns NMS_C_LOGIN_AUTH_OK on success. On
     * failure it returns the unexpected reply or record command, so callers compare the result
     * against that constant. The user name is stored for secondLogin and as the id in later
     * packets.
     */
    public synchronized short Login(String userName, String password)
            throws UnsupportedEncodingException {
        short result = 0;

        this.userName = userName;
        userId = userName;

        // Step 1 announces the login and requires NMS_C_LOGIN_START_OK back.
        socket.writeShort(Jallanor_Protocol.NMS_C_LOGIN_START);

        short reply = socket.readUnsignedShort();
        if (Jallanor_Protocol.NMS_C_LOGIN_START_OK != reply) {
            Log.e("KmsProto", "[ERRO][SEND " + reply
                    + "(NMS_C_LOGIN_START_OK) error]");
            return reply;
        }

        // 52-byte credential packet: header at 0-1, user name from offset 2 and password from
        // offset 15, which leaves 13 bytes for the name.
        byte[] buf = new byte[52];
        buf[0] = 56;
        buf[1] = 1;
        ByteUtils.writeStringBytes(userName, buf, 2);
        ByteUtils.writeStringBytes(password, buf, 15);
        socket.write(buf);

        reply = socket.readUnsignedShort();
        Log.i("KmsProto", "receive login result : " + reply);

        // Any other reply is returned to the caller, which must handle it; secondLogin resumes
        // from the host-list step below.
        if (Jallanor_Protocol.NMS_C_LOGIN_AUTH_OK != reply) {
            Log.i("KmsProto", "[RECV " + "NMS_C_LOGIN_AUTH_OK command = "
                    + reply + "]");
            return reply;
        } else {
            result = reply;
        }

        // Step 3 asks for the host list. The 4-byte reply carries the command at offset 0 and the
        // record count at offset 2.
        socket.writeShort(Jallanor_Protocol.NMS_C_LOGIN_HOST_LIST);

        buf = new byte[4];
        buf = socket.read(buf);
        reply = (short) ByteUtils.readUnsignedShortLE(buf, 0);

        int cnt = ByteUtils.readUnsignedShortLE(buf, 2);
        if (Jallanor_Protocol.NMS_C_LOGIN_HOST_LIST_OK != reply) {
            Log.e("KmsProto", "[ERRO][RECV "
                    + "NMS_C_LOGIN_HOST_LIST_OK command =  " + reply
                    + ", count =" + cnt + " error]");
            return reply;
        }

        byte[] listBuf = new byte[76];
        byte[] user_namebuf = new byte[20];
        byte[] server_ipbuf = new byte[16];
        byte[] server_pubipbuf = new byte[16];
        byte[] server_privipbuf = new byte[16];
        byte[] server_statebuf = new byte[2];

        int server_num_ip = 0;

        // The shared list is emptied before reading, so if a record fails partway the list keeps
        // only the entries read before it.
        remote_list server_list = remote_list.getInstance();
        server_list.clearList();

        // each host entry is 76 bytes: command, name, ip, number, public ip, private ip, state
        for (int i = 0; i < cnt; i++) {
            listBuf = socket.read(listBuf);
            short command = (short) ByteUtils.readUnsignedShortLE(listBuf, 0);
            if (command != Jallanor_Protocol.NMS_C_LOGIN_HOST_CONTENT) {
                return command;
            }
            // Field offsets follow from the buffer sizes: name 2-21, ip 22-37, 4-byte number
            // 38-41, public ip 42-57, private ip 58-73 and state 74-75, for 76 bytes in all.
            user_namebuf = ByteUtils.copyCString(listBuf, user_namebuf, 2);
            server_ipbuf = ByteUtils.copyCString(listBuf, server_ipbuf, 22);
            server_num_ip = ByteUtils.readIntLittleEndian(listBuf, 38);
            server_pubipbuf = ByteUtils.copyCString(listBuf, server_pubipbuf,
                    42);
            server_privipbuf = ByteUtils.copyCString(listBuf, server_privipbuf, 58);
            server_statebuf = ByteUtils.copyCString(listBuf, server_statebuf,74);

            // The name is decoded as KSC5601 (Korean), while the address and state fields use the
            // platform default charset.
            String name = new String(user_namebuf, "KSC5601");

            remote_info info = new remote_info(command, name.trim(), new String(
                    server_ipbuf).trim(), server_num_ip, new String(
                    server_pubipbuf).trim(), new String(server_privipbuf).trim() ,new String(
                    server_statebuf).trim());


            server_list.addList(info);
            // The reused buffers are zeroed before the next read, so each record is parsed from a
            // blank buffer.
            Arrays.fill(user_namebuf, (byte) 0x00);
            Arrays.fill(server_ipbuf, (byte) 0x00);
            Arrays.fill(server_pubipbuf, (byte) 0x00);
            Arrays.fill(server_privipbuf, (byte) 0x00);
            Arrays.fill(listBuf, (byte) 0x00);
            Arrays.fill(server_statebuf, (byte) 0x00);

        }

        // Tells the server the list was received; the keep-alive starts only after this point.
        socket.writeShort(Jallanor_Protocol.NMS_C_LOGIN_COMPLETE);
        Log.d("KmsProto", "[SEND] NMS_C_LOGIN_COMPLETE command = "
                + Jallanor_Protocol.NMS_C_LOGIN_COMPLETE);

        startKeepAlive();

        return result;

    }

    /**
     * Continues a login that Login left unfinished by sending the second password with the user
     * name Login stored, so Login must run first. Returns true only after the host list has been
     * read and the keep-alive started.
     */
    public synchronized boolean secondLogin(String password)
            throws UnsupportedEncodingException {
        Log.i("KmsProto", "second login");
        boolean result = false;

        // Same 52-byte layout as the first credential packet; only byte 0 differs.
        byte[] buf = new byte[52];
        buf[0] = 82;
        buf[1] = 1;
        ByteUtils.writeStringBytes(userName, buf, 2);
        ByteUtils.writeStringBytes(password, buf, 15);
        socket.write(buf);
        Log.i("KmsProto", "write success");
        buf = new byte[2];
        buf = socket.read(buf);
        short reply = (short) ByteUtils.readUnsignedShortLE(buf, 0);

        Log.i("KmsProto", "read success : "+ reply);

        // Only NMS_C_LOGIN_AUTH_2NDPW_OK lets the login continue. Unlike Login, the reply code
        // itself is not returned.
        if(reply != Jallanor_Protocol.NMS_C_LOGIN_AUTH_2NDPW_OK) {
            return result;
        }
        socket.writeShort(Jallanor_Protocol.NMS_C_LOGIN_HOST_LIST);

        buf = new byte[4];
        buf = socket.read(buf);
        reply = (short) ByteUtils.readUnsignedShortLE(buf, 0);

        int cnt = ByteUtils.readUnsignedShortLE(buf, 2);

        Log.i("KmsProto", "host cnt : " + cnt);

        if (Jallanor_Protocol.NMS_C_LOGIN_HOST_LIST_OK != reply) {
            Log.e("KmsProto", "[ERRO][RECV "
                    + "NMS_C_LOGIN_HOST_LIST_OK command =  " + reply
                    + ", count =" + cnt + " error]");
            return false;
        }

        byte[] listBuf = new byte[76];
        byte[] user_namebuf = new byte[20];
        byte[] server_ipbuf = new byte[16];
        byte[] server_pubipbuf = new byte[16];
        byte[] server_privipbuf = new byte[16];
        byte[] server_statebuf = new byte[2];

        int server_num_ip = 0;

        // As in Login, the list is cleared first, and a bad record ends the method with only the
        // earlier entries stored.
        remote_list server_list = remote_list.getInstance();
        server_list.clearList();

        for (int i = 0; i < cnt; i++) {
            listBuf = socket.read(listBuf);
            short command = (short) ByteUtils.readUnsignedShortLE(listBuf, 0);
            if (command != Jallanor_Protocol.NMS_C_LOGIN_HOST_CONTENT) {
                return false;
            }

            user_namebuf = ByteUtils.copyCString(listBuf, user_namebuf, 2);
            server_ipbuf = ByteUtils.copyCString(listBuf, server_ipbuf, 22);
            server_num_ip = ByteUtils.readIntLittleEndian(listBuf, 38);
            server_pubipbuf = ByteUtils.copyCString(listBuf, server_pubipbuf,
                    42);
            server_privipbuf = ByteUtils.copyCString(listBuf, server_privipbuf, 58);
            server_statebuf = ByteUtils.copyCString(listBuf, server_statebuf,
                    74);

            String name = new String(user_namebuf, "KSC5601");

            remote_info info = new remote_info(command, name.trim(), new String(
                    server_ipbuf).trim(), server_num_ip, new String(
                    server_pubipbuf).trim(), new String(server_privipbuf).trim() ,new String(
                    server_statebuf).trim());

            server_list.addList(info);
            Arrays.fill(user_namebuf, (byte) 0x00);
            Arrays.fill(server_ipbuf, (byte) 0x00);
            Arrays.fill(server_pubipbuf, (byte) 0x00);
            Arrays.fill(server_privipbuf, (byte) 0x00);
            Arrays.fill(listBuf, (byte) 0x00);
            Arrays.fill(server_statebuf, (byte) 0x00);

        }

        socket.writeShort(Jallanor_Protocol.NMS_C_LOGIN_COMPLETE);
        Log.d("KmsProto", "[SEND] NMS_C_LOGIN_COMPLETE command = "
                + Jallanor_Protocol.NMS_C_LOGIN_COMPLETE);

        startKeepAlive();


        return true;
    }

    /**
     * Refreshes the shared host list over the main socket without taking the object's lock, so it
     * can overlap the keep-alive and other calls. Any exception is logged and reported as false.
     */
    public boolean getList() {
        try {
            Log.i("KmsProto", "########## REFRESH - getList() START ##########");
            // Same layout as the keep-alive packet: two header bytes, the id at 32 and the token
            // at 48, 68 bytes in all.
            byte[] buf = new byte[68];
            buf[0] = 79;
            buf[1] = 1;

            ByteUtils.writeStringBytes(userId, buf, 32);
            ByteUtils.writeStringBytes(userToken, buf, 48);
            socket.write(buf);


            buf = new byte[4];
            buf = socket.read(buf);
            short reply = (short) ByteUtils.readUnsignedShortLE(buf, 0);

            // The count is cast to short, so a value above 32767, such as 40000, becomes negative
            // and the loop reads no records.
            short count = (short) ByteUtils.readUnsignedShortLE(buf, 2);

            if (Jallanor_Protocol.NMS_C_LOGIN_HOST_LIST_OK != reply) {
                Log.e("KmsProto", "[ERRO] rev KMS_C_LOGIN_HOST_LIST_OK "
                        + "[command = " +
                        reply + "],[count = " + count + "]");
                return false;
            }

            byte[] listBuf = new byte[76];
            byte[] user_namebuf = new byte[20];
            byte[] server_ipbuf = new byte[16];
            byte[] server_pubipbuf = new byte[16];
            byte[] server_privipbuf = new byte[16];
            byte[] server_statebuf = new byte[2];
            List<remote_info> hostlist = new ArrayList<>();

            int server_num_ip = 0;

            remote_list server_list = remote_list.getInstance();
            server_list.clearList();

            for (int i = 0; i < count; i++) {
                listBuf = socket.read(listBuf);
                short command = (short) ByteUtils.readUnsignedShortLE(listBuf, 0);
                user_namebuf = ByteUtils.copyCString(listBuf, user_namebuf, 2);
                server_ipbuf = ByteUtils.copyCString(listBuf, server_ipbuf, 22);

                byte[] temp = new byte[4];
                temp = ByteUtils.copyCString(listBuf, temp, 38);
                server_num_ip = ByteUtils.readIntLittleEndian(listBuf, 38);
                Log.w("KmsProto", "Login server_num " + server_num_ip);
                server_pubipbuf = ByteUtils.copyCString(listBuf, server_pubipbuf,
                        42);
                server_privipbuf = ByteUtils.copyCString(listBuf, server_privipbuf, 58);
                server_statebuf = ByteUtils.copyCString(listBuf, server_statebuf,
                        74);

                String name = new String(user_namebuf, "KSC5601");
                remote_info info = new remote_info(command, name.trim(),
                        new String(server_ipbuf).trim(), server_num_ip,
                        new String(server_pubipbuf).trim(), new String(server_privipbuf).trim(),new String(server_statebuf).trim());
                // Unlike Login, each record is added to the list before its command is checked, so
                // a record with the wrong command is stored and then the method returns false.
                server_list.addList(info);
                hostlist.add(info);

                if (command != Jallanor_Protocol.NMS_C_LOGIN_HOST_CONTENT) {
                    Log.e("KmsProto",
                            "[ERRO] " + "NMS_C_LOGIN_HOST_CONTENT"
                                    + " getServer_ip = "
                                    + hostlist.get(i).getServer_ip()
                                    + ", getCommand " + "\t\t= "
                                    + hostlist.get(i).getCommand()
                                    + ", getServer_ip " + "\t\t= "
                                    + hostlist.get(i).getServer_name()
                                    + ", getServer_priip " + "\t= "
                                    + hostlist.get(i).getServer_priip()
                                    + ", getServer_pubip " + "\t= "
                                    + hostlist.get(i).getServer_pubip()
                                    + ", getServer_num " + "\t\t= "
                                    + hostlist.get(i).getServer_num());
                    return false;
                }
                Arrays.fill(user_namebuf, (byte) 0x00);
                Arrays.fill(server_ipbuf, (byte) 0x00);
                Arrays.fill(server_pubipbuf, (byte) 0x00);
                Arrays.fill(server_privipbuf, (byte) 0x00);
                Arrays.fill(listBuf, (byte) 0x00);
                Arrays.fill(server_statebuf, (byte) 0x00);
            }

            // A closing status follows the records. A different value is only logged, and the
            // method still returns true.
            int state = socket.readUnsignedShort();
            if (state != Jallanor_Protocol.NMS_C_MOBILE_LIST_REFRESH_OK) {
                Log.e("KmsProto", "[ERRO] rev "
                        + "NMS_C_MOBILE_LIST_REFRESH_OK [command = " + state
                        + "]");
            }
            Log.i("KmsProto", "########## REFRESH - getList() END ##########");

        } catch (Exception e) {
            Log.e("KmsProto", e.toString());
            return false;
        }

        return true;
    }

    /**
     * Opens a fresh second connection to the same server and negotiates a session with host
     * serverNum. The steps are start, host number, mode packet, incoming-test answer, then two
     * 72-byte records. Returns false at the first unexpected reply.
     */
    public synchronized boolean connectToHost(int serverNum, int connMode) {
        if (n2nSocket != null) {
            n2nSocket.close();
        }
        n2nSocket = new JBlastSock(serverHost, serverPort);
        n2nSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);
        this.serverNum = serverNum;

        // Modes other than 0 or 1 leave both flags as they were.
        switch (connMode) {
            case 0:
                directMode = true;
                relayMode = false;
                break;
            case 1:
                relayMode = true;
                directMode = false;
                break;
        }

        n2nSocket.writeShort(Jallanor_Protocol.NMS_C_MOBILE_START);

        int command = n2nSocket.readUnsignedShort();
        if (Jallanor_Protocol.NMS_C_MOBILE_START_OK != command) {
            Log.e("KmsProto",
                    "[ERRO] NMS_C_MOBILE_START_OK command = " + command + " error");
            return false;
        }

        byte[] reqBuf = null;
        byte[] commandBuf = new byte[2];
        byte[] serBuf = new byte[4];
        byte[] buffer = new byte[2];

        // 8-byte request: two header bytes, the host number as 4 little-endian bytes, then two
        // zero bytes. For serverNum 258 the bytes after the header are 2, 1, 0, 0.
        commandBuf[0] = 75;
        commandBuf[1] = 1;

        // server number in little-endian order
        serBuf[0] = (byte) (serverNum & 0xff);
        serBuf[1] = (byte) ((serverNum >> 8) & 0xff);
        serBuf[2] = (byte) ((serverNum >> 16) & 0xff);
        serBuf[3] = (byte) ((serverNum >> 24) & 0xff);

        commandBuf = ByteUtils.concat(commandBuf, serBuf);
        buffer[0] = (byte) 0;
        buffer[1] = (byte) 0;
        reqBuf = ByteUtils.concat(commandBuf, buffer);

        Log.e("KmsProto", "connectToHost  write serverNum "
                + serverNum + " byte " + reqBuf[2] + ", " + reqBuf[3] + ", "
                + reqBuf[4] + ", " + reqBuf[5]);
        n2nSocket.write(reqBuf);

        // The server must accept the host number before any mode packet is sent.
        command = n2nSocket.readUnsignedShort();
        if (Jallanor_Protocol.NMS_C_MOBILE_SERVERNUM_OK != command) {

            return false;
        }


        byte[] passBuf = new byte[72];
        String currentUserId = userId;

        // Direct mode sends a 72-byte packet with empty string fields and the user id at offset
        // 56. Relay mode sends only the NMS_C_CLIENT_INFO command. With neither flag set, nothing
        // is written and the method goes straight to reading the reply.
        if (directMode) {
            passBuf[0] = 94;
            passBuf[1] = 1;
            ByteUtils.writeStringBytes("", passBuf, 2);
            ByteUtils.writeStringBytes("", passBuf, 22);
            ByteUtils.readShortBigEndian(passBuf, 38);

            ByteUtils.swapBytes((short) 0);
            ByteUtils.writeStringBytes("", passBuf, 40);
            ByteUtils.writeStringBytes(currentUserId, passBuf, 56);

            n2nSocket.write(passBuf);
        } else if (relayMode) {
            n2nSocket.writeShort(Jallanor_Protocol.NMS_C_CLIENT_INFO);
        }

        int modeReply = n2nSocket.readUnsignedShort();

        passBuf = new byte[68];

        // NMS_C_INCOMING_TEST is answered with a 68-byte packet that holds only the header.
        if (modeReply == Jallanor_Protocol.NMS_C_INCOMING_TEST){
            passBuf[0] = 71;
            passBuf[1] = 1;

            n2nSocket.write(passBuf);
        } else if (modeReply ==Jallanor_Protocol.NMS_C_INCOMING_TEST_SKIP){
            passBuf[0] = 71;
            passBuf[1] = 1;

            // Bytes 2-3 hold the value 1, low byte first, followed by localPort and remotePort as
            // 4-byte little-endian ints. With both at 443 (0x01BB), each is written as 0xBB, 0x01,
            // 0, 0.
            passBuf[2] = (byte) 1;
            passBuf[3] = (byte) 0;
            passBuf[4] = (byte) (localPort & 0xff);
            passBuf[5] = (byte) ((localPort >> 8) & 0xff);
            passBuf[6] = (byte) ((localPort >> 16) & 0xff);
            passBuf[7] = (byte) ((localPort >> 24) & 0xff);
            passBuf[8] = (byte) (remotePort & 0xff);
            passBuf[9] = (byte) ((remotePort >> 8) & 0xff);
            passBuf[10] = (byte) ((remotePort >> 16) & 0xff);
            passBuf[11] = (byte) ((remotePort >> 24) & 0xff);

            n2nSocket.write(passBuf);
        } else{
            // Any reply other than the two tests ends the negotiation with false.
            Log.e("KmsProto", "[ERRO] send NMS_C_LISTEN_READY");
            return false;
        }

        byte[] listBuf = new byte[72];
        byte[] user_namebuf = new byte[20];
        byte[] server_ipbuf = new byte[16];
        byte[] server_pubipbuf = new byte[16];
        byte[] server_privipbuf = new byte[16];
        short ap2pRecordCommand = 0;

        int serverNum_ip = 0;
        // The first record must be NMS_C_N2N_SERVER. Its fields sit at offsets 2, 22, 38, 40 and
        // 56; the number here takes 2 bytes, so the addresses start two bytes earlier than in the
        // 76-byte host records.
        listBuf = n2nSocket.read(listBuf);
        short serverRecordCommand = (short) ByteUtils.readUnsignedShortLE(listBuf, 0);

        if (Jallanor_Protocol.NMS_C_N2N_SERVER != serverRecordCommand) {
            Log.e("KmsProto", "[ERRO] rev NMS_C_N2N_SERVER");
            return false;
        }

        user_namebuf = ByteUtils.copyCString(listBuf, user_namebuf, 2);
        server_ipbuf = ByteUtils.copyCString(listBuf, server_ipbuf, 22);
        serverNum_ip = ByteUtils.readShortBigEndian(listBuf, 38);
        serverNum_ip = ByteUtils.swapBytes((short) serverNum_ip);
        server_pubipbuf = ByteUtils.copyCString(listBuf, server_pubipbuf, 40);
        server_privipbuf = ByteUtils.copyCString(listBuf, server_privipbuf, 56);

        if (server_ipbuf != null && !server_ipbuf.equals("")) {
            Log.i("KmsProto", "ap2p ip1 : " + lastAp2pIp);
        }
        listBuf = new byte[72];
        // The second record carries the peer address at offset 22 and its port in bytes 38-39.
        listBuf = n2nSocket.read(listBuf);
        ap2pRecordCommand = (short) ByteUtils.readUnsignedShortLE(listBuf, 0);


        server_ipbuf = ByteUtils.copyCString(listBuf, server_ipbuf, 22);

        int port = 0;
        // The same big-endian read plus swap, so the port is taken little-endian (unsigned) from bytes 38-39.
        port = ByteUtils.readShortBigEndian(listBuf, 38);
        // The 0xffff mask keeps ports above 32767 positive; for example, a swapped short of -1
        // becomes 65535.
        port = ByteUtils.swapBytes((short) port) & 0xffff;

        // Only NMS_C_CSTONMS stores the address and starts RfbProto. Any other record command
        // leaves ap2pIP and ap2pPort unchanged, and the method still returns true.
        switch (ap2pRecordCommand) {
            case Jallanor_Protocol.NMS_C_CSTONMS:
                String ip = new String(server_ipbuf).trim();
                lastAp2pIp = ip;
                ap2pIP = ip;
                Log.i("KmsProto", "ap2p server ip : " + ip);
                Log.i("KmsProto", "ap2p server port : " + port);
                ap2pPort = port;
                // RfbProto gets the same address and port, along with the host number chosen at
                // the start of this method.
                RfbProto.getInstance(ip, port).startCSTONMS(ip, port, this.serverNum);
                break;
            default:
                break;

        }

        return true;
    }

    /**
     * Both isExpired and isBusiness are public fields that also have accessors, so either route
     * changes the same value.
     */
    public boolean isExpired() {
        return isExpired;
    }


    public void setExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }


    public boolean isBusiness() {
        return isBusiness;
    }


    public void setBusiness(boolean isBusiness) {
        this.isBusiness = isBusiness;
    }

}
