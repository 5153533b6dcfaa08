/*
 * Checks how KmsProto logs in, reads and refreshes the host list, and connects to a host, against
 * local servers. One test runs a scripted socket server on its own thread that reads each chunk
 * the app sends and answers with fixed little-endian chunks; the others use LoginServer and
 * PcServer. Parsed host names live in the remote_list singleton, which names() reads back after
 * each call. tearDown calls StandIns.stop so every test starts without running servers.
 */
package net.jallanor.PCAny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Properties;

import net.jallanor.PCAny.jallanor.remote_info;
import net.jallanor.PCAny.jallanor.remote_list;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BlastServerSock;
import stubs.LoginServer;
import stubs.PcServer;

/** The host-list and host-connection branches KmsProto rests on. */
@RunWith(RobolectricTestRunner.class)
public class KmsProtoTest {

	@After
	public void tearDown() {
		StandIns.stop(null);
	}

	/**
	 * Lowest byte first; le(316 | 2 << 16, 4) gives {0x3C, 0x01, 0x02, 0x00}, since 316 is 0x013C.
	 */
	private static byte[] le(int value, int length) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte) (value >> 8 * i);
		return b;
	}

	private static byte[] entry(int command, String name) {
		// A 76-byte record: the command in its first two bytes, the name's bytes from offset 2 and
		// '1' at offset 74.
		byte[] e = new byte[76];
		System.arraycopy(le(command, 2), 0, e, 0, 2);
		System.arraycopy(name.getBytes(), 0, e, 2, name.length());
		e[74] = '1';
		return e;
	}

	private static String names() {
		// Concatenates the names in list order, so "DE" means D then E.
		StringBuilder b = new StringBuilder();
		for (Iterator<remote_info> i = remote_list.getInstance().getLists(); i.hasNext();)
			b.append(i.next().getServer_name());
		return b.toString();
	}

	@Test
	public void entriesOtherThan317AndRefreshReplies() throws Exception {
		// Port 0, a backlog of one and loopback only.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// An array so the server thread's lambda can hand the refresh request back.
		byte[][] refresh = new byte[1][];
		Thread server = new Thread(() -> {
			try (Socket c = ss.accept()) {
				BlastServerSock s = new BlastServerSock(c);
				s.giveAesKey();
				s.readChunk(2);
				s.writeChunk(le(311, 2));
				s.readChunk(52);
				s.writeChunk(le(313, 2));
				s.readChunk(2);
				// 316 in the low two bytes and 2 in the high two, followed by two entries; the
				// later replies carry 1 with one entry, and 2 with two.
				s.writeChunk(le(316 | 2 << 16, 4));
				s.writeChunk(entry(317, "A"));
				s.writeChunk(entry(320, "B"));
				refresh[0] = s.readChunk(68); // refresh: one entry, then a trailing reply that is not 336
				s.writeChunk(le(316 | 1 << 16, 4));
				s.writeChunk(entry(317, "C"));
				// The trailing reply after C's entry is 0.
				s.writeChunk(le(0, 2));
				s.readChunk(68);
				s.writeChunk(le(316 | 2 << 16, 4));
				s.writeChunk(entry(317, "D"));
				s.writeChunk(entry(320, "E"));
				s.readChunk(68);
				// This last refresh gets a bare 314 and no entries.
				s.writeChunk(le(314, 4));
				s.readChunk(1);
			} catch (Exception e) {
				// the app closed the connection
			}
		});
		server.start();
		KmsProto k = KmsProto.getInstance("127.0.0.1", ss.getLocalPort());
		// Login returns 320 while only the 317 entry A enters the list.
		assertEquals(320, k.Login("user1", "pass1"));
		assertEquals("A", names());
		// The refresh with one entry and a trailing 0 returns true and leaves only C.
		assertTrue(k.getList());
		assertEquals("C", names());
		// The two-entry refresh returns false yet lists both D and E; the 314 reply after it also
		// returns false and leaves the list as it was.
		assertFalse(k.getList());
		assertEquals("DE", names());
		assertFalse(k.getList());
		assertEquals("DE", names());
		// remove() lets the server thread's last read end; the join waits at most five seconds.
		k.remove();
		server.join(5000);
		ss.close();
		// Bytes 32 to 36 of the refresh request carry the signed-in id.
		assertEquals("user1", new String(refresh[0], 32, 5)); // the signed-in id
	}

	@Test
	public void hostConnectionRefusedForAHostOfAnotherAccount() throws Exception {
		// biz1 is marked paid; its login gives 353 and the connection to host 1002 is refused.
		LoginServer.start();
		LoginServer.markPaid("biz1");
		KmsProto k = KmsProto.getInstance("127.0.0.1", 18081);
		assertEquals(353, k.Login("biz1", "pass2"));
		assertFalse(k.connectToHost(1002, 0));
	}

	@Test
	public void relayOnAPortAbove32767IsReached() throws Exception {
		Properties login = new Properties(), pc = new Properties();
		login.load(Files.newBufferedReader(Paths.get("stubs/servers/login.properties")));
		pc.load(Files.newBufferedReader(Paths.get("stubs/servers/pc.properties")));
		// Both servers get the same relay port, one above the signed 16-bit limit of 32767.
		login.setProperty("relay.port", "48082");
		pc.setProperty("relay.port", "48082");
		LoginServer.start(login);
		PcServer.start(pc);
		LoginServer.markPaid("user1");
		KmsProto k = KmsProto.getInstance("127.0.0.1", 18081);
		assertEquals(313, k.Login("user1", "pass1"));
		assertTrue(k.connectToHost(1001, 0));
		// Read back as 48082; as a signed short it would have been 48082 − 65536 = −17454.
		assertEquals(48082, k.ap2pPort);
	}
}
