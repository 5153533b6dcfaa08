package net.jallanor.PCAny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.jallanor.PCAny.jallanor.remote_list;
import stubs.LoginServer;
import stubs.PcServer;
import stubs.ServerInfoServer;

/** The stand-ins the remote-screen tests run against, started and stopped as each test needs. */
final class StandIns {

	private StandIns() {
	}

	/** Every stand-in (the PC's with the given settings, or its own when null), server info read, user1 paid. */
	static void start(Properties pc) throws Exception {
		ServerInfoServer.start();
		LoginServer.start();
		if (pc == null) {
			PcServer.start();
		} else {
			PcServer.start(pc);
		}
		assertTrue(CheckServerInfo.getServerInfo(RuntimeEnvironment.getApplication(), false));
		remote_list.getInstance().clearList();
		LoginServer.markPaid("user1");
	}

	/** user1 signed in and the Office PC reached as the host list reaches it, RFB ready for VncCanvasActivity. */
	static void connectOfficePc() throws Exception {
		LoginServer.start();
		PcServer.start();
		LoginServer.markPaid("user1");
		KmsProto k = KmsProto.getInstance("127.0.0.1", 18081);
		assertEquals(313, k.Login("user1", "pass1"));
		assertTrue(k.connectToHost(1001, 0));
		RfbProto r = RfbProto.getInstance();
		r.readVersionMsg();
		r.writeVersionMsg();
		assertEquals(1, r.authenticateVNC());
	}

	/** Undoes connectOfficePc once the remote screen a ran on it: the channel closed as the app closes it, the stand-ins stopped. */
	static void disconnect(VncCanvasActivity a) {
		a.vncCanvas.closeConnection();
		KmsProto.getInstance().remove();
		PcServer.stop();
		LoginServer.stop();
	}

	/** Closes the remote screen if one was opened, drops the connections and stops every stand-in. */
	static void stop(ActivityController<VncCanvasActivity> screen) {
		if (screen != null) {
			screen.get().finish();
			screen.pause().stop().destroy();
		}
		if (RfbProto.getInstance() != null)
			RfbProto.getInstance().remove();
		if (KmsProto.getInstance() != null)
			KmsProto.getInstance().remove();
		PcServer.stop();
		LoginServer.stop();
		ServerInfoServer.stop();
	}
}
