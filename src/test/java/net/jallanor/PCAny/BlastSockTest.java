/*
 * Exercises JBlastSock over loopback sockets: a key exchange and encrypted chunk that arrive split
 * and delayed, writes of buffer slices that each come out as one frame, a server-mode socket whose
 * close frees its port, and JallanorCrypto inits that give different key tails. Each socket test
 * runs the peer on its own thread and joins it before the test ends.
 */
package net.jallanor.PCAny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import net.jallanor.PCAny.Blastsock.JBlastSock;
import net.jallanor.PCAny.Blastsock.JallanorCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BlastServerSock;

/** The transport: JBlastSock's key exchanges, chunks and frames. */
@RunWith(RobolectricTestRunner.class)
public class BlastSockTest {

	@Test
	public void keyAndChunkThatArriveInPiecesAreReadWhole() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread relay = new Thread(() -> {
				try (Socket s = ss.accept()) {
					// readFully blocks until all 321 bytes the app sends first have come, so the
					// reply starts only after the app's whole first message.
					byte[] pub = new byte[321];
					new DataInputStream(s.getInputStream()).readFully(pub);
					JallanorCrypto c = new JallanorCrypto();
					c.AES_Init();
					String key = c.getAesKey();
					// Arrays.copyOf pads with zeros or truncates, so exactly 257 bytes go out
					// whatever length the encrypted string has.
					byte[] packet = Arrays.copyOf(c.RsaEncrypt(new String(pub), key).getBytes(), 257);
					// Setting the key just sent makes AesEncrypt below use the same key the app
					// now holds.
					c.setAesKey(key);
					byte[] chunk = c.AesEncrypt("0123456789".getBytes());
					OutputStream out = s.getOutputStream();
					// The packet goes as 100 then 157 bytes and the chunk as 4 then 6, each
					// flushed with a 200 ms pause, so the app must gather every message over
					// several socket reads.
					for (byte[] piece : new byte[][] {Arrays.copyOf(packet, 100), Arrays.copyOfRange(packet, 100, 257),
							Arrays.copyOf(chunk, 4), Arrays.copyOfRange(chunk, 4, 10)}) {
						out.write(piece);
						out.flush();
						Thread.sleep(200);
					}
					// Blocks until the app closes its end, keeping the socket open while the app
					// still reads.
					s.getInputStream().read();
				} catch (Exception e) {
					// the app closed
				}
			});
			relay.start();
			JBlastSock sock = new JBlastSock("127.0.0.1", ss.getLocalPort());
			sock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);
			assertEquals("0123456789", new String(sock.read(new byte[10])));
			sock.close();
			relay.join();
		}
	}

	@Test
	public void partsOfABufferGoOutAsTheirOwnFrames() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			JBlastSock sock = new JBlastSock(new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort()));
			Socket accepted = ss.accept();
			accepted.setSoTimeout(5000);
			BlastServerSock pc = new BlastServerSock(accepted);
			Thread keys = new Thread(() -> {
				try {
					// Runs alongside CryptInit, so the key the app creates has a reader at the
					// other end; join below waits until it is taken before any frame is written.
					pc.takeAesKey();
				} catch (IOException e) {
					// no key came
				}
			});
			keys.start();
			sock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_CREATEAESKEY);
			keys.join();
			byte[] b = "0123456789".getBytes();
			// From "0123456789": the first 3 bytes, then 3 from offset 2, then 4 from offset 5,
			// giving frames "012", "234" and "5678".
			sock.write(b, 3);
			sock.writeFully(b, 2, 3);
			sock.writeEventFully(b, 5, 4);
			assertEquals("012", new String(pc.readFrame()));
			assertEquals("234", new String(pc.readFrame()));
			assertEquals("5678", new String(pc.readFrame()));
			sock.close();
			pc.close();
		}
	}

	@Test
	public void closingAServerModeSocketFreesItsPort() throws Exception {
		int port;
		// The probe is closed at once, leaving a free port number for the server-mode socket.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		JBlastSock[] server = new JBlastSock[1];
		// The port constructor does not return until a client connects, so it runs on its own
		// thread and hands the socket out through the one-element array.
		Thread listen = new Thread(() -> server[0] = new JBlastSock(port));
		listen.start();
		Socket client = null;
		// Retries every 50 ms until the listening thread has bound the port.
		while (client == null) {
			try {
				client = new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		listen.join();
		server[0].close();
		client.close();
		new ServerSocket(port).close(); // a port still bound throws BindException
	}

	@Test
	public void eachAesKeyHasItsOwnIv() throws Exception {
		JallanorCrypto a = new JallanorCrypto(), b = new JallanorCrypto();
		a.AES_Init();
		b.AES_Init();
		// Two fresh inits must differ in each key string past its first 32 characters.
		assertNotEquals(a.getAesKey().substring(32), b.getAesKey().substring(32));
	}
}
