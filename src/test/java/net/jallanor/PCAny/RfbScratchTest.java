package net.jallanor.PCAny;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.PcServer;

@RunWith(RobolectricTestRunner.class)
public class RfbScratchTest extends RemoteScreenTest {
	static int[] px(int n) throws Exception {
		Method m = stubs.PcDesktop.class.getDeclaredMethod("pixels");
		m.setAccessible(true);
		return (int[]) m.invoke(PcServer.desktop(n));
	}
	static int[] conv(int[] argb, COLORMODEL cm, int[] max, int[] sh) {
		int[] out = new int[argb.length];
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			int v = ((c >> 16 & 255) * max[0] / 255) << sh[0] | ((c >> 8 & 255) * max[1] / 255) << sh[1] | ((c & 255) * max[2] / 255) << sh[2];
			out[i] = cm.toArgb(v);
		}
		return out;
	}
	void await(VncCanvasActivity a, int[] exp) throws Exception {
		for (long end = SystemClock.uptimeMillis() + 10000; SystemClock.uptimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (java.util.Arrays.equals(exp, a.vncCanvas.bitmapData.pixels)) return;
			Thread.sleep(50);
		}
		fail("no match");
	}
	@Test
	public void scratch() throws Exception {
		Method ch = RemoteScreenTest.class.getDeclaredMethod("clickHost", int.class); ch.setAccessible(true);
		Method op = RemoteScreenTest.class.getDeclaredMethod("open", Intent.class, int.class); op.setAccessible(true);
		VncCanvasActivity a = (VncCanvasActivity) op.invoke(this, ch.invoke(this, 0), 1001);
		VncCanvas v = a.vncCanvas;
		assertEquals(2, v.configure.getTotalMonotor());
		assertEquals(3, v.arrayResolutionData.size());
		// colour C8 + zlib
		v.setColorModel(COLORMODEL.C8); v.setIsRefresh(true); v.setPreferredEncoding(6); v.requestFrameUpdate();
		await(a, conv(px(1001), COLORMODEL.C8, new int[]{1,1,1}, new int[]{2,1,0}));
		v.setColorModel(COLORMODEL.C24bit); v.setIsRefresh(true); v.requestFrameUpdate();
		await(a, conv(px(1001), COLORMODEL.C24bit, new int[]{255,255,255}, new int[]{16,8,0}));
		v.setColorModel(COLORMODEL.C64); v.setIsRefresh(true); v.requestFrameUpdate();
		await(a, conv(px(1001), COLORMODEL.C64, new int[]{3,3,3}, new int[]{4,2,0}));
		// resolution
		v.sendChangeDiplayResolutionMsg(0, 1280, 800);
		for (int i = 0; i < 100 && v.rfb.framebufferWidth != 1280; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		assertEquals(1280, v.rfb.framebufferWidth);
		await(a, conv(px(1001), COLORMODEL.C64, new int[]{3,3,3}, new int[]{4,2,0}));
		// monitor 1
		v.sendMonitorChangeMsg(1); v.sendResolutionInfoMsg(1);
		for (int i = 0; i < 100 && v.rfb.framebufferWidth != 800; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		assertEquals(800, v.rfb.framebufferHeight == 600 ? 800 : -1);
		for (int i = 0; i < 100 && v.arrayResolutionData.get(2).getWidth() != 640; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		assertEquals(640, v.arrayResolutionData.get(2).getWidth());
		await(a, conv(px(1001), COLORMODEL.C64, new int[]{3,3,3}, new int[]{4,2,0}));
		// pointer click draws a mark -> incremental update
		v.processPointerEvent(100, 100, android.view.MotionEvent.ACTION_DOWN, 0, true, false);
		v.processPointerEvent(100, 100, android.view.MotionEvent.ACTION_UP, 0, false, false);
		Thread.sleep(300);
		await(a, conv(px(1001), COLORMODEL.C64, new int[]{3,3,3}, new int[]{4,2,0}));
		// language
		v.changeLanguageMsg();
		Thread.sleep(300);
		assertTrue(PcServer.desktop(1001).isKorean());
		configurationBean_opt(v);
		PcServer.events().clear();
		a.onKeyDown(android.view.KeyEvent.KEYCODE_A, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_A));
		a.onKeyUp(android.view.KeyEvent.KEYCODE_A, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_A));
		a.onKeyDown(android.view.KeyEvent.KEYCODE_F5, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_F5));
		Thread.sleep(300);
		System.out.println("EVENTS " + PcServer.events());
		long t0 = System.currentTimeMillis();
		PcServer.stop();
		for (int i = 0; i < 100 && !"alert".equals(String.valueOf(org.robolectric.shadows.ShadowDialog.getLatestDialog())); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("ALERT after " + (System.currentTimeMillis() - t0) + " " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}
	void configurationBean_opt(VncCanvas v) throws Exception {
		net.jallanor.PCAny.jallanor.configurationBean c = v.configure;
		c.setLockRemotePC(true); c.setChanged(false); v.sendOptionChangeMsg(c);
		Thread.sleep(200);
		assertFalse(PcServer.desktop(1001).options().contains("lockPC=1"));
		c.setChanged(true); v.sendOptionChangeMsg(c); c.setChanged(false);
		Thread.sleep(200);
		assertTrue(PcServer.desktop(1001).options().contains("lockPC=1"));
	}
}
