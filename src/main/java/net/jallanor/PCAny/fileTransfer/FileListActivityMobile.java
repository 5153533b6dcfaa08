/*
 * Browses the phone's external storage as a list of FileData rows, with directories first and then
 * files, each group sorted by name. loadDirectory rebuilds the shared fileData list in place and
 * stores the current directory and the list in FileTransferApplication, and each caller then calls
 * adapter.notifyDataSetChanged. Selections live in the application's selected-file list, and the
 * OK button hands that list to VncCanvasActivity. A long-press menu offers send, rename, new
 * folder and remove; the last three change the file system and then reload the current directory.
 */
package net.jallanor.PCAny.fileTransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.jallanor.PCAny.FileTransferApplication;
import net.jallanor.PCAny.R;
import net.jallanor.PCAny.VncCanvasActivity;

import unnamed.FileListAdapter;
import unnamed.FileTransferListener;

public class FileListActivityMobile extends Activity
{
	private static final String TAG = "FileListActivityMobile";
	private ArrayList<FileData> fileData;
	private FileListAdapter adapter;
	private ListView fileListView;
	private Button selectOkButton;
	private Button selectCancelButton;
	ArrayList<FileData> directories;
	ArrayList<FileData> files;
	private String parentDir;
	private String rootDir;
	private TextView pathLabel;
	private LinearLayout backButton;
	private LinearLayout rootButton;
	private FileTransferApplication app;
	private ProgressDialog progressDialog;
	private FileTransferListener fileTransferObserver;
	private final int MENU_SEND = 0;
	private final int MENU_RENAME = 1;
	private final int MENU_NEW_FOLDER = 2;
	private final int MENU_REMOVE = 3;

	/**
	 * rootDir is fixed at construction; loadDirectory compares paths against it to hide the back
	 * button and to stop tracking a parent.
	 */
	public FileListActivityMobile()
	{
		this.rootDir = Environment.getExternalStorageDirectory().getPath();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_file_transfer_mobile);
		// Lifts StrictMode penalties on this thread, since directory listing, file creation,
		// renaming and deletion all run on the UI thread here.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		this.app = ((FileTransferApplication) getApplication());
		// Each new screen starts with nothing selected.
		this.app.clearSelectedFileList();
		setFileTransferObserver(this.app.getFileTransferObserver());

		this.fileListView = ((ListView) findViewById(R.id.fileListView));
		registerForContextMenu(this.fileListView);
		this.fileData = new ArrayList<FileData>();
		// The adapter wraps this exact list object, so loadDirectory must empty and refill it
		// rather than assign a new list.
		this.adapter = new FileListAdapter(this, R.layout.row_check, this.fileData);
		this.fileListView.setAdapter(this.adapter);

		Button btnLoad = (Button) findViewById(R.id.button_reset);
		btnLoad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "refresh button");
				// The dialog is shown and dismissed in the same handler because loadDirectory runs
				// synchronously on this thread.
				progressDialog = ProgressDialog.show(FileListActivityMobile.this, "", getResources().getString(R.string.progress_fileLoading), true);
				loadDirectory(app.getCurrentMobileDir());
				adapter.notifyDataSetChanged();
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
		this.rootButton = ((LinearLayout) findViewById(R.id.l_root));
		this.rootButton.setClickable(true);
		this.rootButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				FileListActivityMobile.this.loadDirectory(FileListActivityMobile.this.rootDir);
				FileListActivityMobile.this.adapter.notifyDataSetChanged();
			}
		});
		this.rootButton.setClickable(true);

		this.backButton = ((LinearLayout) findViewById(R.id.l_back));
		this.backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// parentDir is only set when a non-root directory is loaded, and at root the back
				// button is hidden anyway.
				if ((FileListActivityMobile.this.parentDir != null) && (FileListActivityMobile.this.parentDir.length() > 0))
				{
					FileListActivityMobile.this.loadDirectory(FileListActivityMobile.this.parentDir);
					FileListActivityMobile.this.adapter.notifyDataSetChanged();
				}
			}
		});
		this.selectOkButton = ((Button) findViewById(R.id.btnSelectOk));
		this.selectOkButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With at least one selected entry, sendFiles runs on a new thread; otherwise the
				// user gets a toast and nothing is sent.
				if (FileListActivityMobile.this.app.getSelectedFileList().size() > 0)
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							FileListActivityMobile.this.sendFiles();
						}
					}).start();
				}
				else
				{
					Toast.makeText(FileListActivityMobile.this, R.string.toast_notSelected, Toast.LENGTH_LONG).show();
				}
			}
		});
		this.selectCancelButton = ((Button) findViewById(R.id.btnSelectCancel));
		this.selectCancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				FileListActivityMobile.this.onBackPressed();
			}
		});
		this.pathLabel = ((TextView) findViewById(R.id.path));

		// Reopens the directory the application last recorded, so the view comes back where the
		// user left it.
		if (!this.app.getCurrentMobileDir().equals(Environment.getExternalStorageDirectory().getPath()))
		{
			loadDirectory(this.app.getCurrentMobileDir());
		}
		else
			loadDirectory(this.rootDir);
	}

	private void loadDirectory(String dirPath)
	{
		// Removing every element of the list from itself empties it in place and keeps the
		// adapter's reference valid.
		this.fileData.removeAll(this.fileData);
		this.app.setCurrentMobileDir(dirPath);
		this.pathLabel.setText("Location: " + dirPath);

		if (dirPath.equals(this.rootDir))
			this.backButton.setVisibility(View.INVISIBLE);
		else {
			this.backButton.setVisibility(View.VISIBLE);
		}
		this.directories = new ArrayList<FileData>();
		this.files = new ArrayList<FileData>();
		File path = new File(dirPath);
		File[] dirs = path.listFiles();
		// listFiles() returns null when the directory cannot be listed
		if (dirs == null)
		{
			// An unreadable directory is treated as having no entries, so the list shows empty
			// instead of failing.
			dirs = new File[0];
		}

		// For "/a/b", File.getParent gives "/a", which the back button loads next.
		if (!dirPath.equals(this.rootDir))
		{
			this.parentDir = path.getParent();
		}
		// Sorts entries by name, ignoring case
		class FileNameComparator implements Comparator
		{
			public int compare(Object firstObj, Object secondObj)
			{
				return compareNames((File) firstObj, (File) secondObj);
			}

			public int compareNames(File first, File second)
			{
				return first.getName().compareToIgnoreCase(second.getName());
			}
		}
		// Sorting happens before the split into directories and files, so each group keeps the
		// case-insensitive name order.
		Arrays.sort(dirs, new FileNameComparator());
		Log.i("file_T", "files length : " + dirs.length);
		for (File f : dirs) {
			// Hidden entries are skipped and never reach the list.
			if (!f.isHidden())
			{
				FileData fileData = new FileData();
				fileData.setPath(f.getAbsolutePath());
				fileData.setSize(f.length());
				fileData.setSelected(true);
				// Rows are marked selected by exact path match against the application's list, so
				// a refresh of the same directory keeps the checks.
				if (isFileSelected(fileData.getPath())) {
					fileData.setSelected(true);
					Log.i("file_T", "selectFileInfoList contains this : " + fileData.getName());
				}
				else {
					fileData.setSelected(false);
					Log.i("file_T", "this is not selected file: " + fileData.getName());
				}
				if (f.isDirectory())
				{
					fileData.setDirectory(true);
					// The trailing '/' marks directory rows in the list; for File paths built from
					// this name, File's normalization drops the slash again.
					fileData.setName(f.getName() + '/');
					this.directories.add(fileData);
				}
				else
				{
					fileData.setDirectory(false);
					fileData.setName(f.getName());
					this.files.add(fileData);
				}

			}

		}

		// Directories are appended before files, which gives the final list order.
		for (FileData fileData : this.directories)
		{
			this.fileData.add(fileData);
		}
		for (FileData fileData : this.files)
		{
			this.fileData.add(fileData);
		}

		this.app.setFileDataList(this.fileData);

		// The click listener is set again on every load and reads fileData at click time, so
		// position always indexes the current rows; only directory taps act here.
		this.fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File sel = new File(FileListActivityMobile.this.fileData.get(position).getPath());

				if (sel.isDirectory())
				{
					if (sel.canRead())
					{
						// Entering a folder clears the selection, so the selected entries never
						// span two directories.
						FileListActivityMobile.this.app.clearSelectedFileList();
						FileListActivityMobile.this.loadDirectory(FileListActivityMobile.this.fileData.get(position).getPath());
						FileListActivityMobile.this.adapter.notifyDataSetChanged();
					}
					else
					{
						new AlertDialog.Builder(FileListActivityMobile.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("[" + sel.getName() + "] folder can't be read!").setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();
					}
				}
			}
		});
	}

	/**
	 * Linear scan comparing full path strings, called once per visible row, so a load costs rows
	 * times selected entries.
	 */
	private boolean isFileSelected(String file)
	{
		for (int i = 0; i < this.app.getSelectedFileList().size(); i++)
		{
			if (this.app.getSelectedFileList().get(i).getPath().equals(file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP brings back an existing VncCanvasActivity instead of stacking a
	 * new one; "request" 0 and the selected list travel as extras.
	 */
	private void sendFiles()
	{
		Log.i(TAG, "send file intent request");
		Intent intent = new Intent(this, VncCanvasActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("request", 0);
		intent.putExtra("fileList", this.app.getSelectedFileList());
		startActivity(intent);
	}

	public void setFileTransferObserver(FileTransferListener fileTransferObserver)
	{
		this.fileTransferObserver = fileTransferObserver;
	}

	/**
	 * Item ids are the MENU_ constants that onContextItemSelected switches on.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_SEND, 0, getResources().getString(R.string.context_menu_send));
		menu.add(0, MENU_RENAME, 0, getResources().getString(R.string.context_menu_rename));
		menu.add(0, MENU_NEW_FOLDER, 0, getResources().getString(R.string.context_menu_new));
		menu.add(0, MENU_REMOVE, 0, getResources().getString(R.string.context_menu_remove));
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		// info.position indexes fileData directly, which matches the adapter's row order because
		// the adapter wraps that list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = info.position;
		switch (item.getItemId())
		{
			case MENU_SEND:
				// Needs the row to have been given its CheckBox; the row is checked before the
				// send starts.
				this.fileData.get(index).getCheckBox().setChecked(true);
				Log.i("file_T", "CONTEXT_SEND : " + this.fileData.get(index).getName() +" == "+ this.app.getFileDataList().get(index).getName());
				sendFiles();
				return true;
			case MENU_RENAME:
				Log.i("file_T", "CONTEXT_RENAME : " + this.fileData.get(index).getName());
				showNameDialog(MENU_RENAME, this.fileData.get(index).getName());
				return true;
			case MENU_NEW_FOLDER:
				Log.i("file_T", "CONTEXT_NEW_FOLDER : " + this.fileData.get(index).getName());
				// The pressed row is ignored; the folder is made in the current directory.
				showNameDialog(MENU_NEW_FOLDER, null);
				return true;
			case MENU_REMOVE:
				Log.i("file_T", "CONTEXT_REMOVE : " + this.fileData.get(index).getName());
				showRemoveDialog(MENU_REMOVE, this.fileData.get(index).getName());
				return true;
		}
		return false;
	}

	private void showNameDialog(int dialogType, final String fileName)
	{
		// One EditText is shared by the dialog, and its text is read only when OK is pressed.
		final EditText editText = new EditText(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		alert.setView(editText);
		alert.setTitle(R.string.app_name);
		switch (dialogType)
		{
			case MENU_RENAME:
				alert.setMessage(fileName + " " + getResources().getString(R.string.dialog_rename));
				alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Log.i(FileListActivityMobile.TAG, "create new folder : " + FileListActivityMobile.this.app.getCurrentMobileDir() + "/" + editText.getText().toString());
						FileListActivityMobile.this.renameFile(fileName, editText.getText().toString());
					}
				});
				alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				alert.create().show();
				break;
			case MENU_NEW_FOLDER:
				alert.setMessage(R.string.dialog_createDir);
				alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Log.i(FileListActivityMobile.TAG, "create new folder : " + FileListActivityMobile.this.app.getCurrentMobileDir() + "/" + editText.getText().toString());
						// The typed name is joined to the current directory with "/", so input
						// such as "x/y" names a nested path.
						FileListActivityMobile.this.createFolder(FileListActivityMobile.this.app.getCurrentMobileDir() + "/" + editText.getText().toString());
					}
				});
				alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				alert.create().show();
		}
	}

	/**
	 * Deletion runs only after OK; Cancel just closes the dialog.
	 */
	private void showRemoveDialog(int actionType, final String fileName)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		alert.setTitle(R.string.app_name);
		switch (actionType)
		{
			case MENU_REMOVE:
				alert.setMessage(fileName + getResources().getString(R.string.dialog_remove));
				alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						FileListActivityMobile.this.deleteRecursively(FileListActivityMobile.this.app.getCurrentMobileDir() + "/" + fileName);
					}
				});
				alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				alert.create().show();
		}
	}

	/**
	 * mkdirs also makes any missing parent folders; the list reloads only when something new was
	 * created.
	 */
	private void createFolder(String path)
	{
		File newFolder = new File(path);
		if (!newFolder.exists())
		{
			newFolder.mkdirs();
			loadDirectory(this.app.getCurrentMobileDir());
			this.adapter.notifyDataSetChanged();
		}
		Log.i(TAG, "create new folder : " + newFolder.getPath());
	}

	/**
	 * Directories take the new name as typed, but files keep everything from the first dot:
	 * renaming "photo.tar.gz" to "pic" gives "pic.tar.gz". A name whose first dot is at index 0,
	 * such as ".profile", gets no suffix carried over.
	 */
	private void renameFile(String src, String name)
	{
		String targetPath = this.app.getCurrentMobileDir() + "/" + src;
		File srcFile = new File(targetPath);
		String destPath;
		if (srcFile.isDirectory()) {
			destPath = this.app.getCurrentMobileDir() + "/" + name;
		}
		else
		{
			String srcName = srcFile.getName();
			int dotIndex = srcName.indexOf(".");
			if (dotIndex > 0)
			{
				String extension = srcName.substring(dotIndex, srcName.length());
				destPath = this.app.getCurrentMobileDir() + "/" + name + extension;
			}
			else
			{
				destPath = this.app.getCurrentMobileDir() + "/" + name;
			}
		}

		File dest = new File(destPath);
		// The result of renameTo is not checked, and the list reloads whether or not the rename
		// worked.
		srcFile.renameTo(dest);
		loadDirectory(this.app.getCurrentMobileDir());
		this.adapter.notifyDataSetChanged();
		Log.i(TAG, "rename to" + destPath);
	}

	/**
	 * Depth-first: a directory's contents are removed before the directory itself, because
	 * File.delete does not remove a non-empty directory.
	 */
	private void deleteRecursively(String path)
	{
		File target = new File(path);
		File[] files = target.listFiles();
		if ((files != null) && (files.length > 0))
		{
			for (File f : files)
			{
				if (f.isDirectory())
					deleteRecursively(f.getAbsolutePath());
				else {
					f.delete();
				}
			}
		}
		// For a plain file listFiles returns null, so only this delete runs.
		target.delete();
		// Every recursive call reloads the current directory, so removing a tree with three
		// subdirectories reloads four times.
		loadDirectory(this.app.getCurrentMobileDir());
		this.adapter.notifyDataSetChanged();
		Log.i(TAG, "remove file");
	}
}
