/*
 * Wraps one TCP socket and moves byte arrays over it, either raw or AES-encrypted through a
 * JallanorCrypto. A constructor opens or adopts the connection. CryptInit then runs a key
 * exchange: one side sends an RSA public key, and the other returns its AES key and IV encrypted
 * with that key. After the exchange the encrypted flag is true. Encrypted frames carry a plaintext
 * 4-byte little-endian length followed by that many ciphertext bytes. readFully decrypts such
 * frames into a ring buffer, from which callers take exact byte counts.
 */
package net.jallanor.PCAny.Blastsock;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import unnamed.ByteQueue;

public class JBlastSock {

    private Socket socket;
    private DataInputStream inputStream;
    private OutputStream outputStream;
    private ByteQueue ringBuffer;
    private ServerSocket serverSocket;

    private JallanorCrypto crypto;
    /**
     * Decides whether write, writeShort, readUnsignedShort, read, readInt and the ranged
     * writeFully encrypt or decrypt. writeFully(byte[]), writeEventFully and writeKeyFully always
     * encrypt, and readFully always decrypts.
     */
    private boolean encrypted;
    private static String logTag = "BlastSock";
    public enum CRYPTO_COMMAND {
        BLASTSOCK_CRYPT_CREATEAESKEY,
        BLASTSOCK_CRYPT_RECVAESKEY,
        BLASTSOCK_CRYPT,
        BLASTSOCK_NO_CRYPT
    };

    /**
     * A null socket leaves every field unset. Setup errors are logged and close() runs, but the
     * object is still returned, so callers get no exception.
     */
    public JBlastSock(Socket socket) {

        if (socket != null) {
            try {
                crypto = new JallanorCrypto();
                this.socket = socket;
                this.encrypted = false;
                inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 16384));
                outputStream = socket.getOutputStream();
                ringBuffer = new ByteQueue(144 * 1024);
            } catch (Exception e) {
                Log.v(logTag, "Constructor Exception : " + e.toString());
                close();
            }
        }
    }

    public JBlastSock(String host, int port) {
        try {
            crypto = new JallanorCrypto();
            this.encrypted = false;

            socket = new Socket(host, port);

            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 16384));

            outputStream = socket.getOutputStream();

            ringBuffer = new ByteQueue(144 * 1024);

        } catch (Exception e) {
            Log.v(logTag, "Constructor Exception : " + e.toString());
            close();
        }
    }

    /**
     * Blocks in accept() until one peer connects. The server socket is kept so that close() can
     * release the port.
     */
    public JBlastSock(int port) {
        try {
            crypto = new JallanorCrypto();
            this.encrypted = false;

            serverSocket = new ServerSocket(port);

            socket = serverSocket.accept();

            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 16392));

            outputStream = socket.getOutputStream();

            ringBuffer = new ByteQueue(144 * 1024);

        } catch (Exception e) {
            Log.v(logTag, "Constructor Exception : " + e.toString());
            close();
        }
    }

    /**
     * @param command : CREATEAESKEY - RECVAESKEY
     * @brief keyexchange when creating socket connection
     */
    public void CryptInit(CRYPTO_COMMAND command) {
        try {
            // The two peers must pass opposite commands: the CREATEAESKEY side reads the public
            // key that the RECVAESKEY side sends, then sends back the key and IV. BLASTSOCK_CRYPT
            // leaves the flag as it is. A null command makes the switch throw, which ends in
            // close().
            switch (command) {
                case BLASTSOCK_CRYPT_CREATEAESKEY:
                    createAesKey();
                    break;
                case BLASTSOCK_CRYPT_RECVAESKEY:
                    recvAesKey();
                    break;
                case BLASTSOCK_CRYPT:
                    break;
                case BLASTSOCK_NO_CRYPT:
                    this.encrypted = false;
                    break;
                default:
                    Log.e(logTag, "CRYPTO_COMMAND = UNKNOWN MESSAGE");
                    throw new Exception();
            }
        } catch (Exception e) {
            Log.v(logTag, "CryptInit Exception : " + e.toString());
            close();
        }
    }

    /**
     * Runs on the side that owns the AES key: it makes a fresh key and IV, waits for the peer's
     * 321-byte public key text, and answers with 257 bytes holding the RSA-encrypted 64-character
     * hex key and IV.
     */
    private void createAesKey() {
        byte[] aesKey = null;
        byte[] rsaKey = null;
        try {
            // 키생성.
            crypto.AES_Init();

            rsaKey = new byte[(320 + 1)];

            // Blocks until exactly 321 bytes arrive, so the public key text that the peer writes
            // in recvAesKey must be that long.
            inputStream.readFully(rsaKey);
            String stringKey = new String(rsaKey);

            // The first argument is the public key and the second the data, so the hex key plus IV
            // is what gets encrypted.
            stringKey = crypto.RsaEncrypt(stringKey, crypto.getAesKey());

            aesKey = new byte[257];
            // An RSA result longer than 257 bytes throws here and leads to close(). A shorter one
            // leaves the rest of the buffer zero.
            System.arraycopy(stringKey.getBytes(), 0, aesKey, 0, stringKey.getBytes().length);
            aesKey[aesKey.length - 1] = 0;

            outputStream.write(aesKey);
            outputStream.flush();

            // Reloads the same key and IV through the hex path, so this side holds them exactly as
            // the peer parses them.
            crypto.setAesKey(crypto.getAesKey());
            this.encrypted = true;

        } catch (Exception e) {
            Log.v(logTag, "CryptCreateAESKey Exception : " + e.toString());
            close();
        }
    }

    private void recvAesKey() {
        byte[] bKey = null;
        byte[] bData = new byte[257];
        String stringKey = null;
        String rsaStringKey = null;

        try {
            Log.i(logTag, "cryptRecvAESKey test 1");

            // The key pair lives in static JniRSA fields. It is generated only while the cached
            // public key is shorter than 320 characters, and later connections reuse it.
            if (crypto.GetRSAPublicKey().length() < 320) {
                Log.i(logTag, "cryptRecvAESKey test 2");
                crypto.RSA_Init();
                Log.i(logTag, "cryptRecvAESKey test 3");
            }
            Log.i(logTag, "cryptRecvAESKey test 4");

            // Send public key.
            String publicKeyString = crypto.GetRSAPublicKey();
            Log.i(logTag, "cryptRecvAESKey test 5");
            bKey = publicKeyString.getBytes();
            Log.i(logTag, "cryptRecvAESKey test 6");
            outputStream.write(bKey);
            Log.i(logTag, "cryptRecvAESKey test 7");
            outputStream.flush();
            Log.i(logTag, "cryptRecvAESKey test 8");

            // 257 matches the fixed-size reply that createAesKey writes.
            inputStream.readFully(bData);
            Log.i(logTag, "cryptRecvAESKey test 9");

            stringKey = new String(bData);

            Log.i(logTag, "cryptRecvAESKey test 10");

            rsaStringKey = crypto.RsaDecrypt(crypto.GetRSAPrivateKey(), stringKey);
            Log.i(logTag, "cryptRecvAESKey test 11");

            // setAesKeyTotal uses the first 64 characters of the decrypted text: 32 for the key
            // and 32 for the IV.
            crypto.setAesKey(rsaStringKey);

            Log.i(logTag, "cryptRecvAESKey test 12");

            this.encrypted = true;

        } catch (IOException e) {
            Log.e(logTag, "CryptRecvAESKey Exception : " + e.toString());
            close();
        }
    }

    /**
     * The steps run in order until one throws. That exception, for example from a null socket or
     * from shutdownInput on an already closed socket, is logged, and the remaining steps are
     * skipped.
     */
    public void close() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
        } catch (Exception e) {
            Log.e(logTag, "close Exception : " + e.toString());
        }
    }

    /**
     * No length prefix is written, so the reader must already know how many bytes follow.
     */
    public synchronized void write(byte[] b) {
        try {
            if (encrypted) {
                byte encryptedByte[] = crypto.AesEncrypt(b);
                outputStream.write(encryptedByte);
                outputStream.flush();
            } else {
                outputStream.write(b);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(logTag, "write " + e.toString());
        }
    }

    /**
     * Each framed writer has its own prefix array, and all of them are filled under the
     * outputStream lock.
     */
    byte[] byteLenInt = new byte[4];
    byte[] eventByteLenInt = new byte[4];
    byte[] eventRangeByteLenInt = new byte[4];

    /**
     * In encrypted mode the frame is the 4-byte length of len followed by the encrypted first len
     * bytes, and Arrays.copyOf pads with zeros if len exceeds b.length. Unencrypted data goes out
     * raw, without a prefix.
     */
    public synchronized void write(byte[] b, int len) {
        try {
            if (encrypted) {
                int cryptLen = len;

                byte[] lengthBytes = new byte[4];
                // The length is written lowest byte first: len 300 (0x012C) becomes 2C 01 00 00,
                // the order that readFully and readInt rebuild.
                lengthBytes[3] = (byte) ((cryptLen >> 24) & 0xff);
                lengthBytes[2] = (byte) ((cryptLen >> 16) & 0xff);
                lengthBytes[1] = (byte) ((cryptLen >> 8) & 0xff);
                lengthBytes[0] = (byte) ((cryptLen) & 0xff);

                outputStream.write(lengthBytes);
                outputStream.flush();

                byte encryptedByte[] = crypto.AesEncrypt(Arrays.copyOf(b, len));
                outputStream.write(encryptedByte);
                outputStream.flush();
            } else {
                outputStream.write(b, 0, len);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(logTag, "write len " + e.toString());
        }
    }

    /**
     * Passes IOException to the caller instead of logging it.
     */
    public void writeFully(byte[] b) throws IOException {
        int cryptLen = b.length;

        // Holding outputStream keeps each prefix next to its payload against other writers that
        // take the same lock, and it guards the shared byteLenInt array.
        synchronized (outputStream) {
            byteLenInt[3] = (byte) ((cryptLen >> 24) & 0xff);
            byteLenInt[2] = (byte) ((cryptLen >> 16) & 0xff);
            byteLenInt[1] = (byte) ((cryptLen >> 8) & 0xff);
            byteLenInt[0] = (byte) ((cryptLen) & 0xff);

            outputStream.write(byteLenInt);
            outputStream.flush();

            byte encryptedByte[] = crypto.AesEncrypt(b);
            outputStream.write(encryptedByte);
            outputStream.flush();
        }
    }

    public void writeEventFully(byte[] b) {
        try {
            int cryptLen = b.length;

            synchronized (outputStream) {
                eventByteLenInt[3] = (byte) ((cryptLen >> 24) & 0xff);
                eventByteLenInt[2] = (byte) ((cryptLen >> 16) & 0xff);
                eventByteLenInt[1] = (byte) ((cryptLen >> 8) & 0xff);
                eventByteLenInt[0] = (byte) ((cryptLen) & 0xff);

                outputStream.write(eventByteLenInt);
                outputStream.flush();

                byte encryptedByte[] = crypto.AesEncrypt(b);

                outputStream.write(encryptedByte);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(logTag, "writeEventFully " + e.toString());
        }
    }

    /**
     * Sends b[offset, offset + len) as one frame. Arrays.copyOfRange throws if offset is past the
     * end of b and pads with zeros if the range runs past it.
     */
    public void writeEventFully(byte[] b, int offset, int len) {
        try {
            int cryptLen = len;

            synchronized (outputStream) {
                eventRangeByteLenInt[3] = (byte) ((cryptLen >> 24) & 0xff);
                eventRangeByteLenInt[2] = (byte) ((cryptLen >> 16) & 0xff);
                eventRangeByteLenInt[1] = (byte) ((cryptLen >> 8) & 0xff);
                eventRangeByteLenInt[0] = (byte) ((cryptLen) & 0xff);

                outputStream.write(eventRangeByteLenInt);
                outputStream.flush();

                byte encryptedByte[] = crypto.AesEncrypt(Arrays.copyOfRange(b, offset, offset + len));

                outputStream.write(encryptedByte);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(logTag, "writeEventFully offset " + e.toString());
        }
    }

    /**
     * Encrypts the 8 bytes at offset before writing anything, then sends them behind the prefix 08
     * 00 00 00.
     */
    public void writeKeyFully(byte[] b, int offset, int buflen)
    {
        try
        {
            // key packets always carry a fixed length of 8 bytes
            byte[] lengthBytes = new byte[4];
            lengthBytes[3] = 0x00;
            lengthBytes[2] = 0x00;
            lengthBytes[1] = 0x00;
            lengthBytes[0] = 0x08;

            byte encryptedByte[] = crypto.AesEncrypt(Arrays.copyOfRange(b, offset, offset + 8));

            outputStream.write(lengthBytes);
            outputStream.flush();

            outputStream.write(encryptedByte);
            outputStream.flush();
        }
        catch (Exception e)
        {
            Log.e(logTag, "writeEventFully buflen " + e.toString());
        }
    }

    byte[] rangeByteLenInt = new byte[4];

    public void writeFully(byte[] b, int offset, int len) {
        try {
            if (encrypted) {
                int cryptLen = len;

                synchronized (outputStream) {
                    rangeByteLenInt[3] = (byte) ((cryptLen >> 24) & 0xff);
                    rangeByteLenInt[2] = (byte) ((cryptLen >> 16) & 0xff);
                    rangeByteLenInt[1] = (byte) ((cryptLen >> 8) & 0xff);
                    rangeByteLenInt[0] = (byte) ((cryptLen) & 0xff);

                    outputStream.write(rangeByteLenInt);
                    outputStream.flush();

                    byte encryptedByte[] = crypto.AesEncrypt(Arrays.copyOfRange(b, offset, offset + len));

                    outputStream.write(encryptedByte);
                    outputStream.flush();
                }
            } else {
                outputStream.write(b, offset, len);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(logTag, "writeEventFully len " + e.toString());
        }
    }

    /**
     * Writes the low byte first, so 0x1234 goes out as 34 12. When the flag is set, the two bytes
     * are encrypted as one chunk without a prefix.
     */
    public synchronized void writeShort(short i) {
        byte[] write = new byte[2];

        try {
            write[0] = (byte) (i & 0xff);
            write[1] = (byte) ((i >> 8) & 0xff);
            if (encrypted) {
                byte encryptedByte[] = crypto.AesEncrypt(write);
                outputStream.write(encryptedByte);
                outputStream.flush();
            } else {
                outputStream.write(write);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(logTag, "writeShort " + e.toString());
            Log.e(logTag, e.toString());
        }
    }


    /**
     * Decrypts two bytes as one chunk and rebuilds the value low byte first, so 34 12 gives
     * 0x1234. The starting -1 is shifted out after two steps. The result is a signed short, so
     * values of 0x8000 and above come back negative.
     */
    public short readUnsignedShort() {
        try {
            short retint = -1;

            byte[] encryptedBytes = new byte[2];
            if (encrypted) {
                inputStream.readFully(encryptedBytes);
                byte[] decryptByte = crypto.AesDecrypt(encryptedBytes);
                for (int i = 1; i >= 0; i--) {
                    retint = (short) ((retint << 8) + (decryptByte[i] & 0xff));

                }
                return retint;
            } else {
                return -1;
            }
        } catch (IOException e) {
            Log.e(logTag, "readUnsignedShort Exception : " + e.toString());
            return -1;
        }
    }

    /**
     * In encrypted mode the plaintext comes back in a new array while the argument keeps the
     * ciphertext, so callers must use the return value. After an IOException the buffer comes back
     * only as far as it was filled.
     */
    public byte[] read(byte[] buffer) {
        try {
            if (encrypted) {
                inputStream.readFully(buffer);
                buffer = crypto.AesDecrypt(buffer);

            } else {
                inputStream.readFully(buffer);

            }
        } catch (IOException e) {
            Log.e(logTag, "read Exception : " + e.toString());
        } finally {
            return buffer;
        }
    }

    /**
     * Reads four encrypted bytes and rebuilds them low byte first, so 2C 01 00 00 gives 300.
     * Without encryption nothing is read and 0 is returned; an IOException gives -1.
     */
    public int readInt() {
        try {
            int retint = 0;

            byte[] encryptedBytes = new byte[4];
            if (encrypted) {
                inputStream.readFully(encryptedBytes);
                byte[] decryptByte = crypto.AesDecrypt(encryptedBytes);
                for (int i = 3; i >= 0; i--) {
                    retint = (retint << 8) + (decryptByte[i] & 0xff);

                }
                return retint;
            } else {
                return retint;
            }
        } catch (IOException e) {
            Log.e(logTag, "[ERRO] readInt Exception : " + e.toString());
            return -1;
        }
    }

    byte[] byteLen = new byte[4];

    /**
     * Delivers exactly buffer.length decrypted bytes and reads as many frames as needed; surplus
     * bytes stay queued for the next call. For example, with frames of 300 and 500 bytes, a first
     * 400-byte request reads both frames and takes 400, and a second takes the remaining 400
     * without reading.
     */
    public synchronized void readFully(byte[] buffer) throws IOException {
        int len;
        int bufferLen;

        if (buffer.length > 2000) {
            Log.d(logTag, "lsc, buffer.length : " + buffer.length);
        }

        while (buffer.length > this.ringBuffer.getSize()) {
            try {
                inputStream.readFully(byteLen);
            } catch (Exception e) {
                Log.d(logTag, "lsc, read e : " + e);
                // Zeroing byteLen makes len 0, so the check below reports the disconnect.
                byteLen = new byte[4];
            }
            len = 0;

            for (int i = 3; i >= 0; i--) {
                len = (len << 8) + (byteLen[i] & 0xff);
            }

            if (len == 0) {
                throw new IOException("[ERRO] It's Disconnected with HOST");
            }
            if (len > 2000) {
                Log.d(logTag, "lsc, readFully size : " + len);
            }

            // AesDecrypt decrypts the whole array, so its length must equal the frame length
            // exactly.
            if (readBuffer.length != len) {
                readBuffer = new byte[len];
            }
            try {
                inputStream.readFully(readBuffer, 0, len);
            } catch (Exception e) {
                Log.d(logTag, "lsc, read2 e : " + e);
                throw new IOException("[ERRO] It's Disconnected with HOST");
            }
            bufferLen = len;

            // Each frame is decrypted on its own from the fixed IV, matching the single AesEncrypt
            // call that produced it on the sending side.
            byte[] decrypted = crypto.AesDecrypt(readBuffer);
            this.ringBuffer.enqueue(decrypted, bufferLen);
        }

        this.ringBuffer.dequeue(buffer, buffer.length);

    }

    byte[] readBuffer = new byte[1024 * 8];

    /**
     * Drops every decrypted byte still queued, so the next readFully starts on a fresh frame.
     */
    public void checkBuffer() {
        ringBuffer.clear();
    }
}
