/*
 * Runs the file-transfer screens end to end under Robolectric against PcServer's file service,
 * whose C and D drives are temporary folders set in setUp. openFiles signs in, opens host 1001's
 * remote screen, presses its file button and builds the PC tab; MOBILE tabs are built directly on
 * Robolectric's external storage. Checked rows go into selections held by the application object;
 * a tab's OK hands them to the remote screen, which runs the transfer and reports through alert
 * dialogs the tests wait for by message. Every wait polls with short sleeps while idling the main
 * looper.
 */
package net.jallanor.PCAny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import net.jallanor.PCAny.UI.LoginActivity;
import net.jallanor.PCAny.UI.RemoteListActivity;
import net.jallanor.PCAny.fileTransfer.FileData;
import net.jallanor.PCAny.fileTransfer.FileListActivityMobile;
import net.jallanor.PCAny.fileTransfer.FileListActivityPC;
import net.jallanor.PCAny.fileTransfer.FileTransferActivity;
import net.jallanor.PCAny.fileTransfer.PCFileData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.FileTransferManager;

/** The file button, the PC and MOBILE tabs and transfers both ways against the PC stand-in's file service. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File c, d;
	private ActivityController<VncCanvasActivity> screen;
	/**
	 * Dialogs that dialog() already returned, so a repeated message, such as a second success,
	 * matches only a newly shown dialog.
	 */
	private final Set<Dialog> seen = new HashSet<>();

	@Before
	public void setUp() throws Exception {
		Properties p = new Properties();
		// The base settings come from a file relative to the working directory, read as UTF-8.
		try (Reader r = new InputStreamReader(new FileInputStream("stubs/servers/pc.properties"), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		c = tmp.newFolder("C");
		d = tmp.newFolder("D");
		// Pointing both drives at temporary folders lets tests write and read the PC's files
		// directly.
		p.setProperty("drive.C", c.getPath());
		p.setProperty("drive.D", d.getPath());
		// C starts with a.txt and docs/ holding b.txt and an empty old/; D holds on-d.txt. The
		// expected listings below follow from this.
		new File(c, "docs/old").mkdirs();
		write(new File(c, "a.txt"), "alpha");
		write(new File(c, "docs/b.txt"), "bravo");
		write(new File(d, "on-d.txt"), "delta");
		StandIns.start(p);
	}

	@After
	public void tearDown() {
		// Releases FileTransferManager, then stops the servers; screen is still null in tests that
		// never call openFiles.
		FileTransferManager.release();
		StandIns.stop(screen);
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (running the main looper) until the activity starts another one, and returns its intent. */
	private static Intent started(Activity a) throws InterruptedException {
		// 10-second deadline; the loop's update step sleeps 50 ms between tries.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle();
			// getNextStartedActivity consumes the intent, so each call returns one started since
			// the last.
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null)
				return i;
		}
		throw new AssertionError("nothing started");
	}

	/**
	 * From sign-in to the remote screen of host 1001, then the file button, which opens FileTransferActivity once
	 * the file channel is up; its PC tab (Robolectric's TabActivity starts no tab content, so the test does).
	 */
	private FileListActivityPC openFiles() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.edittext_id)).setText("user1");
		((TextView) login.findViewById(R.id.edittext_password)).setText("pass1");
		login.findViewById(R.id.button_login).performClick();
		RemoteListActivity list = Robolectric.buildActivity(RemoteListActivity.class, started(login)).setup().get();
		shadowOf(list.getListView()).populateItems();
		// The list's first row opens the remote screen of host 1001.
		shadowOf(list.getListView()).performItemClick(0);
		screen = Robolectric.buildActivity(VncCanvasActivity.class, started(list)).setup();
		screen.get().findViewById(R.id.button_file).performClick();
		assertEquals(FileTransferActivity.class.getName(), started(screen.get()).getComponent().getClassName());
		// Built directly, since the tab host does not start it here.
		return Robolectric.buildActivity(FileListActivityPC.class).setup().get();
	}

	/** The rows' names (what each row shows). */
	private static List<String> rows(ListView l) {
		idle();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object row = l.getAdapter().getItem(i);
			// PC rows are PCFileData and phone rows FileData; folder names end in "/", as the
			// expected lists show.
			names.add(row instanceof FileData ? ((FileData) row).getName() : ((PCFileData) row).getName());
		}
		return names;
	}

	/** Taps a shown row's check box. */
	private static void check(ListView l, int row) {
		shadowOf(l).populateItems();
		// Child indexes count from the first visible row, so row is an adapter position.
		l.getChildAt(row - l.getFirstVisiblePosition()).findViewById(R.id.rowcheck).performClick();
	}

	/** Picks a row's context menu item (0 send, 1 rename, 2 new folder, 3 remove). */
	private static void menu(Activity a, int item, int row) {
		a.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				// The menu info carries row as both position and id.
				return new AdapterContextMenuInfo(null, row, row);
			}
		});
	}

	/** Types text into the latest dialog's field, if any, and presses its OK. */
	private static void ok(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for a showing dialog with this message that no earlier call returned. */
	private AlertDialog dialog(String message) throws InterruptedException {
		// 20-second deadline; String.valueOf turns a null message into text that no expected
		// message equals.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle();
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && !seen.contains(d)
						&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					seen.add(d);
					return (AlertDialog) d;
				}
		}
		throw new AssertionError("no dialog " + message);
	}

	/** The tab's OK hands its selection to the remote screen, which starts the transfer. */
	private void transfer(Activity tab) throws InterruptedException {
		tab.findViewById(R.id.btnSelectOk).performClick();
		// newIntent delivers the tab's intent to the screen already running, not to a new
		// activity.
		screen.newIntent(started(tab));
	}

	private String text(int id) {
		return screen.get().getString(id);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Whether the PC's file comes to hold text (the app reports success once it has sent the last bytes). */
	private static boolean arrives(File f, String text) throws Exception {
		// The cheap length check comes first, so a file still growing is only read once its size
		// is right.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (f.length() == text.getBytes(StandardCharsets.UTF_8).length && read(f).equals(text))
				return true;
		return false;
	}

	/** The phone's folder the MOBILE tab starts in, with room for what is received. */
	private static File phone() {
		File root = Environment.getExternalStorageDirectory();
		// Registering stats for the root makes a free-space query on it report room.
		ShadowStatFs.registerStats(root, 100000, 100000, 100000);
		return root;
	}

	@Test
	public void fileButtonOpensThePcTab_drivesFoldersRenameNewFolderRemove() throws Exception {
		FileListActivityPC pc = openFiles();
		ListView l = pc.findViewById(R.id.fileListView);
		// Folders come first: docs/ precedes a.txt although a sorts before d.
		assertEquals(List.of("docs/", "a.txt"), rows(l));
		assertEquals("C:", ((TextView) pc.findViewById(R.id.sp_root)).getText().toString());

		pc.findViewById(R.id.sp_root).performClick();
		// Item 1 of the drive dialog is D, item 0 is C.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(List.of("on-d.txt"), rows(l));
		pc.findViewById(R.id.sp_root).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(l).performItemClick(0);
		assertEquals(List.of("old/", "b.txt"), rows(l));
		assertEquals("Location: C:/docs/", ((TextView) pc.findViewById(R.id.path)).getText().toString());
		pc.findViewById(R.id.l_back).performClick();
		assertEquals(List.of("docs/", "a.txt"), rows(l));

		write(new File(c, "new.txt"), "n");
		pc.findViewById(R.id.button_reset).performClick();
		assertEquals(List.of("docs/", "a.txt", "new.txt"), rows(l));
		// Renaming row 1, a.txt, to "z" keeps the extension: z.txt still holds "alpha", and the
		// list is re-sorted.
		menu(pc, 1, 1);
		ok("z");
		assertEquals(List.of("docs/", "new.txt", "z.txt"), rows(l));
		assertEquals("alpha", read(new File(c, "z.txt")));
		menu(pc, 2, 0);
		ok("made");
		assertTrue(new File(c, "made").isDirectory());
		// Row 0 is still docs/ (made/ sorts after it); it is removed with its contents, and
		// ok(null) just confirms.
		menu(pc, 3, 0);
		ok(null);
		assertEquals(List.of("made/", "new.txt", "z.txt"), rows(l));
		assertFalse(new File(c, "docs").exists());
		Activity tabs = Robolectric.buildActivity(FileTransferActivity.class).create().get();
		// The tab host's window is fullscreen.
		assertTrue((tabs.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	/** A row bound again (scrolling reuses a row's views) or refreshed keeps the selection as the user left it. */
	@Test
	public void reboundAndRefreshedRowsKeepTheSelection() throws Exception {
		FileTransferApplication app = (FileTransferApplication) RuntimeEnvironment.getApplication();
		FileListActivityPC pc = openFiles();
		ListView l = pc.findViewById(R.id.fileListView);
		check(l, 1);
		// Binds row 1 into row 0's view, as scrolling reuses views; the selection must still hold
		// exactly one entry.
		l.getAdapter().getView(1, l.getChildAt(0), l);
		assertEquals(1, app.getSelectedPCFileList().size());
		pc.findViewById(R.id.button_reset).performClick();
		// A refresh keeps the row's checked flag.
		assertTrue(((PCFileData) l.getAdapter().getItem(1)).isChecked());
		check(l, 1);
		// Unchecking after the refresh empties the selection, so the refreshed row still maps to
		// the stored entry.
		assertEquals(0, app.getSelectedPCFileList().size());

		File root = phone();
		write(new File(root, "r1.txt"), "1");
		write(new File(root, "r2.txt"), "2");
		FileListActivityMobile mobile = Robolectric.buildActivity(FileListActivityMobile.class).setup().get();
		l = mobile.findViewById(R.id.fileListView);
		// Phone rows are found by name rather than fixed positions.
		int r2 = rows(l).indexOf("r2.txt");
		check(l, r2);
		// Binds r2 into the view showing the row above it; the phone selection must still hold one
		// entry.
		l.getAdapter().getView(r2, l.getChildAt(r2 - 1), l);
		assertEquals(1, app.getSelectedFileList().size());
	}

	@Test
	public void mobileTab_listEnterBackRootRefreshRenameNewFolderRemove() throws Exception {
		File root = phone();
		new File(root, "pics/trip").mkdirs();
		write(new File(root, "pics/p.jpg"), "jpg");
		write(new File(root, "m.txt"), "mobile");
		FileListActivityMobile mobile = Robolectric.buildActivity(FileListActivityMobile.class).setup().get();
		ListView l = mobile.findViewById(R.id.fileListView);
		assertTrue(rows(l).containsAll(List.of("pics/", "m.txt")));
		int pics = rows(l).indexOf("pics/");
		shadowOf(l).performItemClick(pics);
		assertEquals(List.of("trip/", "p.jpg"), rows(l));
		mobile.findViewById(R.id.l_back).performClick();
		assertTrue(rows(l).contains("pics/"));
		shadowOf(l).performItemClick(pics);
		// Enters pics/, then its row 0, trip/; root then returns to the top folder.
		shadowOf(l).performItemClick(0);
		mobile.findViewById(R.id.l_root).performClick();
		assertTrue(rows(l).contains("pics/"));

		write(new File(root, "n.txt"), "n");
		mobile.findViewById(R.id.button_reset).performClick();
		// The new name gets the old extension: renamed.txt.
		menu(mobile, 1, rows(l).indexOf("n.txt"));
		ok("renamed");
		assertEquals("n", read(new File(root, "renamed.txt")));
		menu(mobile, 2, 0);
		ok("fresh");
		assertTrue(rows(l).contains("fresh/"));
		menu(mobile, 3, rows(l).indexOf("pics/"));
		ok(null);
		assertFalse(new File(root, "pics").exists());
		assertFalse(rows(l).contains("pics/"));
	}

	@Test
	public void selectedPcFilesAndFolderArriveOnThePhone() throws Exception {
		File root = phone();
		FileListActivityPC pc = openFiles();
		// 10000 bytes, written after the list loaded, two folders deep, so sending docs/ must
		// carry nested folders.
		write(new File(c, "docs/old/deep.bin"), "0123456789".repeat(1000));
		ListView l = pc.findViewById(R.id.fileListView);
		check(l, 0);
		// Rows 0 and 1 are docs/ and a.txt.
		check(l, 1);
		transfer(pc);
		dialog(text(R.string.dialog_fileTransfer_success_receive));
		assertEquals("alpha", read(new File(root, "a.txt")));
		assertEquals("bravo", read(new File(root, "docs/b.txt")));
		assertEquals(read(new File(c, "docs/old/deep.bin")), read(new File(root, "docs/old/deep.bin")));
	}

	@Test
	public void selectedPhoneFilesAndFolderArriveInThePcFolder() throws Exception {
		File root = phone();
		new File(root, "up/in").mkdirs();
		write(new File(root, "up/in/x.txt"), "x".repeat(9000));
		write(new File(root, "y.txt"), "why");
		FileListActivityPC pc = openFiles();
		// Entering docs/ on the PC tab makes it the upload target.
		shadowOf((ListView) pc.findViewById(R.id.fileListView)).performItemClick(0);
		FileListActivityMobile mobile = Robolectric.buildActivity(FileListActivityMobile.class).setup().get();
		ListView l = mobile.findViewById(R.id.fileListView);
		List<String> names = rows(l);
		check(l, names.indexOf("up/"));
		check(l, names.indexOf("y.txt"));
		transfer(mobile);
		dialog(text(R.string.dialog_fileTransfer_success_send));
		assertTrue(arrives(new File(c, "docs/up/in/x.txt"), "x".repeat(9000)));
		assertTrue(arrives(new File(c, "docs/y.txt"), "why"));
	}

	@Test
	public void fileThatExists_overwriteContinueCancel() throws Exception {
		File root = phone();
		write(new File(root, "o.txt"), "new");
		write(new File(root, "p.txt"), "0123456789");
		write(new File(root, "q.txt"), "mine");
		write(new File(c, "o.txt"), "older and longer");
		write(new File(c, "p.txt"), "0123");
		write(new File(c, "q.txt"), "theirs");
		FileListActivityPC pc = openFiles();
		FileListActivityMobile mobile = Robolectric.buildActivity(FileListActivityMobile.class).setup().get();
		ListView l = mobile.findViewById(R.id.fileListView);
		List<String> names = rows(l);
		for (String name : List.of("o.txt", "p.txt", "q.txt"))
			check(l, names.indexOf(name));
		transfer(mobile);
		String exists = text(R.string.dialog_fileTransfer_exist);
		// Overwrite replaces o.txt, longer on the PC, with "new"; continue appends p.txt's last 6
		// bytes to the PC's "0123"; cancel leaves q.txt as it was.
		dialog("o.txt" + exists).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog("p.txt" + exists).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		dialog("q.txt" + exists).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		dialog(text(R.string.dialog_fileTransfer_success_send));
		assertTrue(arrives(new File(c, "o.txt"), "new"));
		assertTrue(arrives(new File(c, "p.txt"), "0123456789"));
		assertEquals("theirs", read(new File(c, "q.txt")));

		write(new File(root, "a.txt"), "a longer phone file");
		pc.findViewById(R.id.button_reset).performClick();
		check(pc.findViewById(R.id.fileListView), 1);
		transfer(pc);
		// Overwriting the phone's longer a.txt must leave exactly "alpha".
		dialog("a.txt" + exists).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog(text(R.string.dialog_fileTransfer_success_receive));
		assertEquals("alpha", read(new File(root, "a.txt")));
	}

	@Test
	public void progressCancelPauses_thenResumesOrStops() throws Exception {
		File root = phone();
		// 16 characters × 20000 = 320000 bytes.
		String big = "0123456789abcdef".repeat(20000);
		write(new File(root, "big.txt"), big);
		openFiles();
		FileListActivityMobile mobile = Robolectric.buildActivity(FileListActivityMobile.class).setup().get();
		ListView l = mobile.findViewById(R.id.fileListView);
		check(l, rows(l).indexOf("big.txt"));
		File pcBig = new File(c, "big.txt");
		transfer(mobile);
		// The negative answer declines to cancel, and the transfer runs to success.
		pause(pcBig).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		dialog(text(R.string.dialog_fileTransfer_success_send));
		assertTrue(arrives(pcBig, big));

		pcBig.delete();
		transfer(mobile);
		// The positive answer cancels, leaving a partial file on the PC.
		pause(pcBig).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog(text(R.string.dialog_fileTransfer_cancel));
		assertTrue(pcBig.length() < big.length());
		transfer(mobile);
		// Continue resumes from the partial file's length to the full content.
		dialog("big.txt" + text(R.string.dialog_fileTransfer_exist)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		dialog(text(R.string.dialog_fileTransfer_success_send));
		assertTrue(arrives(pcBig, big));
	}

	@Test
	public void receiveStoppedPartWay_continueCompletesItToThePcsBytes() throws Exception {
		File root = phone();
		byte[] big = new byte[300000];
		// A fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(big);
		Files.write(new File(c, "big.bin").toPath(), big);
		File got = new File(root, "big.bin");
		FileListActivityPC pc = openFiles();
		ListView l = pc.findViewById(R.id.fileListView);
		check(l, rows(l).indexOf("big.bin"));
		transfer(pc);
		pause(got).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog(text(R.string.dialog_fileTransfer_cancel));
		// Lets bytes already in flight land before the partial length is checked.
		Thread.sleep(1000);
		assertTrue(got.length() < big.length);
		transfer(pc);
		dialog("big.bin" + text(R.string.dialog_fileTransfer_exist)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		dialog(text(R.string.dialog_fileTransfer_success_receive));
		assertArrayEquals(big, Files.readAllBytes(got.toPath()));
	}

	/** Taps the progress view's cancel before the first byte goes: nothing more reaches the file while it asks. */
	private AlertDialog pause(File to) throws Exception {
		((Button) field(screen.get(), "transferCancelButton")).performClick();
		AlertDialog ask = dialog(text(R.string.dialog_fileTrnasfer_request_cancel));
		// Waits for the data channel, then 1.5 s more; the file must still be empty, so nothing is
		// written while the question is open.
		while (!screen.get().vncCanvas.fileTransfer.dataConnected)
			Thread.sleep(50);
		Thread.sleep(1500);
		assertEquals(0, to.length());
		return ask;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void pcRefusesAFile_errorDialogThenTheNextFileStillGoes() throws Exception {
		File root = phone();
		write(new File(root, "e1.txt"), "one");
		write(new File(root, "e2.txt"), "two");
		FileListActivityPC pc = openFiles();
		shadowOf((ListView) pc.findViewById(R.id.fileListView)).performItemClick(0);
		FileListActivityMobile mobile = Robolectric.buildActivity(FileListActivityMobile.class).setup().get();
		ListView l = mobile.findViewById(R.id.fileListView);
		check(l, rows(l).indexOf("e1.txt"));
		// With docs/ moved away the upload target is gone, so the PC refuses e1.txt; after the
		// error dialog the run still ends with the success dialog.
		new File(c, "docs").renameTo(new File(c, "moved"));
		transfer(mobile);
		dialog("e1.txt" + text(R.string.dialog_fileTransfer_error)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog(text(R.string.dialog_fileTransfer_success_send));
		new File(c, "moved").renameTo(new File(c, "docs"));
		// Restores docs/ and builds a fresh MOBILE tab, so e2.txt starts with a new selection.
		mobile = Robolectric.buildActivity(FileListActivityMobile.class).setup().get();
		l = mobile.findViewById(R.id.fileListView);
		check(l, rows(l).indexOf("e2.txt"));
		transfer(mobile);
		dialog(text(R.string.dialog_fileTransfer_success_send));
		assertTrue(arrives(new File(c, "docs/e2.txt"), "two"));
	}
}
