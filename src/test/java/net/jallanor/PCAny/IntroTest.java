/*
 * Drives IntroActivity through start-up against a local server-info server: each test sets what
 * that server answers, or starts none, then start() answers the permission request and waits until
 * the activity finishes or shows a dialog. The version_code and force_update_below values decide
 * between going straight to login, an update dialog that can be skipped, and one that ends the
 * app. tearDown stops the server after each test so the next can bind its port.
 */
package net.jallanor.PCAny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Properties;

import net.jallanor.PCAny.UI.IntroActivity;
import net.jallanor.PCAny.UI.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.ServerInfoServer;
import unnamed.UpdateDialog;

/** IntroActivity asks for the permissions, loads the server info and opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@After
	public void tearDown() {
		// Called even when the test started no server.
		ServerInfoServer.stop();
	}

	/** Starts the intro, answers its permission request and waits for its start-up task. */
	private IntroActivity start(int grant) throws Exception {
		// setup() runs the activity through create, start and resume, which is where the
		// permission request read below is made.
		IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		// Taken off the queue so the next started activity read by a test is the intro's own.
		shadowOf(a).getNextStartedActivity(); // the system's permission screen
		int[] grants = new int[asked.requestedPermissions.length];
		// Every requested permission gets the same answer.
		java.util.Arrays.fill(grants, grant);
		// Also granted in the application so later permission checks agree with the reported
		// result.
		if (grant == PackageManager.PERMISSION_GRANTED)
			shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
		// Polls for up to ten seconds (100 × 100 ms), running the main looper each time, and stops
		// at either end state: finishing or a dialog shown.
		for (int i = 0; i < 100 && !a.isFinishing() && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	/**
	 * Starts from the default settings file and overrides only the two version values.
	 */
	private static void serve(int newest, int oldest) throws Exception {
		Properties p = ServerInfoServer.load(ServerInfoServer.SETTINGS);
		p.setProperty("version_code", String.valueOf(newest));
		p.setProperty("force_update_below", String.valueOf(oldest));
		ServerInfoServer.start(ServerInfoServer.DEFAULT_PORT, p);
	}

	@Test
	public void startOpensLogin() throws Exception {
		ServerInfoServer.start();
		IntroActivity a = start(PackageManager.PERMISSION_GRANTED);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// Start-up stored the address and port read from the server info.
		assertEquals("127.0.0.1", CheckServerInfo.getserverIp());
		assertEquals(18081, CheckServerInfo.getServerPort());
	}

	@Test
	public void newerVersionAsksForUpdate() throws Exception {
		// version_code 11 with force_update_below 1 gives the update dialog that can still be
		// skipped.
		serve(11, 1);
		IntroActivity a = start(PackageManager.PERMISSION_GRANTED);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof UpdateDialog);
		// Nothing is started while the dialog waits.
		assertNull(shadowOf(a).getNextStartedActivity());
		// This button opens an ACTION_VIEW intent and dismisses the dialog.
		d.findViewById(R.id.imageButton2).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		assertFalse(d.isShowing());
	}

	@Test
	public void newerVersionCanBeSkippedWithBack() throws Exception {
		serve(11, 1);
		IntroActivity a = start(PackageManager.PERMISSION_GRANTED);
		// Back on the skippable dialog goes on to the login screen.
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void tooOldVersionIsForcedToUpdate() throws Exception {
		// Raising force_update_below to 11 turns the same button into one that finishes the
		// activity.
		serve(12, 11);
		IntroActivity a = start(PackageManager.PERMISSION_GRANTED);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.imageButton2).performClick();
		assertTrue(a.isFinishing());
		// the forced dialog is never dismissed: the app ends with it
		assertTrue(d.isShowing());
	}

	@Test
	public void noServerInfoShowsServerError() throws Exception {
		// No server is started, so loading the info fails and the plain error dialog shows.
		IntroActivity a = start(PackageManager.PERMISSION_GRANTED);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.error_fail_server), shadowOf(d).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void deniedPermissionEndsTheApp() throws Exception {
		// The server runs, so the denial is the only failure.
		ServerInfoServer.start();
		IntroActivity a = start(PackageManager.PERMISSION_DENIED);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.dialog_single_fail_permissions), shadowOf(d).getMessage().toString());
		// The positive button ends the app without opening login.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
