/*
 * Tests sign-in and the host list under Robolectric against the server-info and login stubs. setUp
 * starts both stubs, requires the server info to load and empties the shared remote_list
 * singleton, so rows from one test never reach the next; tearDown drops any KmsProto a sign-in
 * created. Helpers press LoginActivity's button, wait for the worker thread by name, then idle the
 * main looper so its posted results run, and build the next activity from the intent the previous
 * one started. Accounts are set up per test through LoginServer.markPaid and setHosts; an account
 * left unpaid gets the payment dialog.
 */
package net.jallanor.PCAny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.jallanor.PCAny.UI.LoginActivity;
import net.jallanor.PCAny.UI.RemoteListActivity;
import net.jallanor.PCAny.UI.SecondLoginActivity;
import net.jallanor.PCAny.jallanor.remote_list;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LoginServer;
import stubs.ServerInfoServer;

/** Jobs 2, 3, 4 (host list) and 6 against the server-info and login stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() throws Exception {
		// The server info read below must come from this stub, so it starts first.
		ServerInfoServer.start();
		LoginServer.start();
		assertTrue(CheckServerInfo.getServerInfo(RuntimeEnvironment.getApplication(), false));
		// remote_list is a singleton shared across tests and keeps earlier rows unless cleared.
		remote_list.getInstance().clearList();
	}

	@After
	public void tearDown() {
		// Only a sign-in that reached the login server creates the instance, so it can be null
		// here.
		if (KmsProto.getInstance() != null)
			KmsProto.getInstance().remove();
		LoginServer.stop();
		ServerInfoServer.stop();
	}

	/** Signs in through LoginActivity's button and waits for its thread and handler. */
	private ActivityController<LoginActivity> login(String id, String pw, boolean biz) throws Exception {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity a = c.get();
		((EditText) a.findViewById(R.id.edittext_id)).setText(id);
		((EditText) a.findViewById(R.id.edittext_password)).setText(pw);
		((CheckBox) a.findViewById(R.id.checkBiz)).setChecked(biz);
		a.findViewById(R.id.button_login).performClick();
		// The login click hands work to Login-Thread; without waiting, the toast and started
		// intent would not exist yet.
		await("Login-Thread");
		return c;
	}

	/** Waits for the named worker thread, then runs what it posted to the main looper. */
	private static void await(String name) throws InterruptedException {
		// Threads that already ended are simply not found, and the looper is idled all the same.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name))
				t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent next(Activity a, Class<?> expected) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Fails with both class names when a different screen started, and with a
		// NullPointerException when none did.
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	private RemoteListActivity hostList(String id, String pw, boolean biz) throws Exception {
		Intent i = next(login(id, pw, biz).get(), RemoteListActivity.class);
		return Robolectric.buildActivity(RemoteListActivity.class, i).setup().get();
	}

	private static ListView list(RemoteListActivity a) {
		ListView l = a.getListView();
		// Robolectric lays out no rows until asked, so getChildAt would return null.
		shadowOf(l).populateItems();
		return l;
	}

	private static String row(ListView l, int position, int id) {
		return ((TextView) l.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static int icon(ListView l, int position) {
		// getCreatedFromResId gives the drawable resource the icon's background was loaded from,
		// telling the online icon from the offline one.
		return shadowOf(((ImageView) l.getChildAt(position).findViewById(R.id.list_bg_icon)).getBackground())
				.getCreatedFromResId();
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// The button's listener dismisses the dialog and posts work, which runs only when the
		// looper idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void paidPersonalShowsHostsWithStateIcons_searchAndOfflineClick() throws Exception {
		// Marked paid so no payment dialog appears over the list.
		LoginServer.markPaid("user1");
		RemoteListActivity a = hostList("user1", "pass1", false);
		assertEquals("user1", a.getIntent().getStringExtra("id"));
		ListView l = list(a);
		assertEquals(3, l.getCount());
		assertEquals("Office PC", row(l, 0, R.id.textview_name));
		assertEquals("192.168.0.12", row(l, 1, R.id.textview_info));
		assertEquals("연구실 PC", row(l, 2, R.id.textview_name));
		assertEquals(R.drawable.list_icon, icon(l, 0));
		assertEquals(R.drawable.list_icon_off, icon(l, 2));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pay).getVisibility());

		// Kept so the offline click below can be shown to open no new dialog.
		Dialog shown = ShadowDialog.getLatestDialog();
		// Row 2 has the offline icon, so clicking it must start no activity.
		shadowOf(l).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertSame(shown, ShadowDialog.getLatestDialog());

		((EditText) a.findViewById(R.id.searchView)).setText("HOME");
		a.findViewById(R.id.searchButton).performClick();
		l = list(a);
		assertEquals(1, l.getCount());
		assertEquals("Home PC", row(l, 0, R.id.textview_name));
	}

	@Test
	public void businessAccountGetsNoPricingOrPayButton() throws Exception {
		// Paid so the business layout is judged without the payment dialog.
		LoginServer.markPaid("biz1");
		RemoteListActivity a = hostList("biz1", "pass2", true);
		assertTrue(a.getIntent().getBooleanExtra("isBiz", false));
		// Business accounts get both the pricing and the pay button hidden.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.showtable).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.pay).getVisibility());
	}

	@Test
	public void secondPasswordWrongThenRight() throws Exception {
		LoginServer.markPaid("biz2");
		// biz2 has a second password, so sign-in leads to SecondLoginActivity instead of the host
		// list.
		Intent i = next(login("biz2", "pass3", true).get(), SecondLoginActivity.class);
		SecondLoginActivity s = Robolectric.buildActivity(SecondLoginActivity.class, i).setup().get();
		EditText code = s.findViewById(R.id.edittext_accesscode);
		code.setText("nope");
		s.findViewById(R.id.button_connect).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the wait dialog is drawn while the server answers
		await("SecondLogin-Thread");
		// A wrong second password only shows the failure toast and stays on this screen.
		assertEquals(s.getString(R.string.toast_login_fail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s).getNextStartedActivity());
		code.setText("second3");
		s.findViewById(R.id.button_connect).performClick();
		await("SecondLogin-Thread");
		i = next(s, RemoteListActivity.class);
		// The intent carries the second password, and this account's list has two hosts.
		assertEquals("second3", i.getStringExtra("pw"));
		assertEquals(2, list(Robolectric.buildActivity(RemoteListActivity.class, i).setup().get()).getCount());
	}

	@Test
	public void expiredAccountGetsPaymentDialogOpeningWebViewPay() throws Exception {
		// user1 is not marked paid in this test, so the account reads as expired.
		RemoteListActivity a = hostList("user1", "pass1", false);
		assertTrue(KmsProto.getInstance().isExpired());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_payment), shadowOf(d).getMessage().toString());
		// The positive button opens WebViewPay with the account's id and password.
		click(d, DialogInterface.BUTTON_POSITIVE);
		Intent pay = next(a, WebViewPay.class);
		assertEquals("user1", pay.getStringExtra("id"));
		assertEquals("pass1", pay.getStringExtra("pw"));
		assertTrue(Robolectric.buildActivity(WebViewPay.class, pay).setup().get().findViewById(R.id.web).isShown());
	}

	@Test
	public void loginScreenStartReachesTheLifecycleCallbacks() {
		List<Object> started = new ArrayList<>();
		// A dynamic proxy implements every callback; all are void, so returning null fits each,
		// and only onActivityStarted records its activity.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
				Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
						(proxy, method, args) -> {
							if (method.getName().equals("onActivityStarted"))
								started.add(args[0]);
							return null;
						}));
		// The built LoginActivity must be among the activities reported started.
		assertTrue(started.contains(Robolectric.buildActivity(LoginActivity.class).setup().get()));
	}

	@Test
	public void wrongPasswordThenServerDown() throws Exception {
		// A wrong password gives the id-failure toast and the visible message, and opens nothing.
		LoginActivity a = login("user1", "wrong", false).get();
		assertEquals(a.getString(R.string.error_fail_id), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.text_login_message).getVisibility());
		assertNull(shadowOf(a).getNextStartedActivity());

		// With the login server down, the same sign-in must give the server-failure toast instead.
		LoginServer.stop();
		a = login("user1", "pass1", false).get();
		assertEquals(a.getString(R.string.error_fail_server), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void savePasswordAndBusinessBoxesKeptAcrossRestart_linksOpenBrowser() {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity a = c.get();
		((EditText) a.findViewById(R.id.edittext_id)).setText("user1");
		((EditText) a.findViewById(R.id.edittext_password)).setText("pass1");
		((CheckBox) a.findViewById(R.id.checkbox_id)).setChecked(true);
		((CheckBox) a.findViewById(R.id.checkBiz)).setChecked(true);
		// The find link's intent must point at id_find.html.
		a.findViewById(R.id.screen_login_find_idpw).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("id_find.html"));
		a.findViewById(R.id.screen_login_signup).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		// Runs the full teardown, so whatever the activity does on its way out is done before a
		// fresh one reads it.
		c.pause().stop().destroy();

		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Both boxes, the id and the password must come back in a new instance.
		assertTrue(((CheckBox) a.findViewById(R.id.checkbox_id)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.checkBiz)).isChecked());
		assertEquals("user1", ((EditText) a.findViewById(R.id.edittext_id)).getText().toString());
		assertEquals("pass1", ((EditText) a.findViewById(R.id.edittext_password)).getText().toString());
	}

	@Test
	public void refreshShowsChangedHostList() throws Exception {
		LoginServer.markPaid("user1");
		RemoteListActivity a = hostList("user1", "pass1", false);
		// user1 now owns only host 1002, so a refresh must shrink the list to one row.
		LoginServer.setHosts("user1", "1002");
		a.findViewById(R.id.button).performClick();
		// The reload runs off the main thread, so this polls up to 100 times at 100 ms, idling the
		// looper each time, until one row shows.
		for (int i = 0; i < 100 && a.getListView().getCount() != 1; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView l = list(a);
		assertEquals(1, l.getCount());
		assertEquals("Home PC", row(l, 0, R.id.textview_name));
	}

	@Test
	public void pricingAndPaymentOpenBrowser_backAsksThenReturnsToLogin() throws Exception {
		LoginServer.markPaid("user1");
		RemoteListActivity a = hostList("user1", "pass1", false);
		a.findViewById(R.id.showtable).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The pricing page URL must carry the account id.
		assertTrue(web.getDataString().contains("pricing.html") && web.getDataString().contains("id:'user1'"));
		a.findViewById(R.id.pay).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("payment.html"));

		a.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_exit), shadowOf(d).getMessage().toString());
		// The negative button keeps the user on the list.
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(a).getNextStartedActivity());
		a.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent back = next(a, LoginActivity.class);
		// The positive button returns to LoginActivity with CLEAR_TOP, so the activities above it
		// are dropped.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
