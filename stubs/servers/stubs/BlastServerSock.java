package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import net.jallanor.PCAny.Blastsock.JallanorCrypto;

/**
 * Stand-in helper for the servers that can't be had (login server, relay and PC): the server's side of
 * the app's JBlastSock. giveAesKey answers the app's RECVAESKEY (reads its 321-byte public key, sends a
 * fresh AES key RSA-encrypted in 257 bytes); takeAesKey answers the app's CREATEAESKEY (sends this side's
 * 321-byte public key, reads the app's encrypted AES key). After that every write is one AES/CFB chunk:
 * readChunk/writeChunk for JBlastSock's read/write, readFrame/writeFrame for its 4-byte little-endian
 * length frames (writeFully/readFully).
 */
public class BlastServerSock {

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final JallanorCrypto crypto;

    public BlastServerSock(Socket socket) throws Exception {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        crypto = new JallanorCrypto();
    }

    public void giveAesKey() throws Exception {
        byte[] pub = new byte[321];
        in.readFully(pub);
        crypto.AES_Init();
        String key = crypto.getAesKey();
        byte[] cipher = crypto.RsaEncrypt(new String(pub), key).getBytes();
        byte[] packet = new byte[257];
        System.arraycopy(cipher, 0, packet, 0, cipher.length);
        out.write(packet);
        out.flush();
        crypto.setAesKey(key);
    }

    public void takeAesKey() throws IOException {
        if (crypto.GetRSAPublicKey().length() < 320) {
            crypto.RSA_Init();
        }
        out.write(crypto.GetRSAPublicKey().getBytes());
        out.flush();
        byte[] packet = new byte[257];
        in.readFully(packet);
        crypto.setAesKey(crypto.RsaDecrypt(crypto.GetRSAPrivateKey(), new String(packet)));
    }

    public byte[] readChunk(int length) throws IOException {
        byte[] b = new byte[length];
        in.readFully(b);
        return crypto.AesDecrypt(b);
    }

    public synchronized void writeChunk(byte[] b) throws IOException {
        out.write(crypto.AesEncrypt(b));
        out.flush();
    }

    public byte[] readFrame() throws IOException {
        byte[] len = new byte[4];
        in.readFully(len);
        return readChunk((len[0] & 0xff) | (len[1] & 0xff) << 8 | (len[2] & 0xff) << 16 | (len[3] & 0xff) << 24);
    }

    public synchronized void writeFrame(byte[] b) throws IOException {
        int n = b.length;
        out.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        writeChunk(b);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
