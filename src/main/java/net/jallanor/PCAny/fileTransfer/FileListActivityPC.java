/*
 * Lists the connected PC's current folder and lets the user browse it, switch drive, and rename,
 * create, remove or send entries. onCreate registers the activity with the FileTransferApplication
 * as receive observer and takes the application's FileTransferListener as requester. Every move
 * sets navDir, updates currentDir and the application's current PC directory, then calls
 * requestList; the reply arrives through onPCFileList, which refills displayList via populateList.
 * Drive names arrive through onDriveList and feed the drive chooser. The application holds the
 * state shared with other screens: the current PC directory, the backDir stack of entered folder
 * names, and the selected PC file list, which entering a folder, going back or switching drive
 * clears.
 */
package net.jallanor.PCAny.fileTransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.jallanor.PCAny.FileTransferApplication;
import net.jallanor.PCAny.R;
import net.jallanor.PCAny.VncCanvasActivity;

import unnamed.FileListAdapter2;
import unnamed.FileSelectionListener;
import unnamed.FileTransferListener;

/**
 * Shows the folders and files of the connected PC's current directory. It registers itself with
 * the application so the callbacks onPCFileList and onDriveList refill the list and the drive
 * choices.
 */
public class FileListActivityPC extends Activity implements OnItemSelectedListener,FileSelectionListener {
	private String logTag = "FilListActivityPC";
	ArrayList<PCFileData> folders; // 폴더를 담을 리스트 객체 
	ArrayList<PCFileData> files; // 파일을 담을 리스트 객체

	/**
	 * Starting folder when the application has no stored PC directory; until a drive list has
	 * arrived, populateList also treats only this path as a root when deciding whether to hide the
	 * back row.
	 */
	private String rootDir = "C:/"; //기본 경로 설정
	private String currentDir; //파일 List UI의 Current Directory
	/**
	 * Argument of the next requestList, and not always a full path: it holds a full path at start,
	 * on reset and on a drive switch, a single folder name with trailing slash when entering a
	 * folder, and ".." when going back, while currentDir holds the full path that is shown.
	 */
	private String navDir = rootDir;

	/**
	 * Back row; populateList hides it while currentDir is a drive root.
	 */
	private LinearLayout backLayout;

	/**
	 * Only ever cleared and refilled in place, never replaced, because the adapter and the
	 * application keep references to this same list object.
	 */
	private ArrayList<PCFileData> displayList; // 최종적으로 리스트 뷰에 열거될 객체 
	private FileListAdapter2 adapter; //displayList를 참조할 Adapter변수 

	private Button rootButton;
	private int[] location;
	/**
	 * Drive strings as received in onDriveList; null until then, which makes populateList fall
	 * back to comparing with rootDir.
	 */
	private ArrayList<String> driveList;


	private ListView fileListView;
	private Button okButton;
	private Button cancelButton;
	//Context Menu를 열 Menu i값을 정의한다.
	private final int menuSend = 0;
	private final int menuRename = 1;
	private final int menuNewFolder = 2;
	private final int menuRemove = 3;


	/**
	 * Id handled in onCreateDialog to build the drive chooser.
	 */
	private final int driveDialogId = 1;
	private final int codeFour = 4;
	private final int codeFive = 5;
	private final int codeSix= 6;

	/**
	 * Array copy of the drive strings, in the form AlertDialog.Builder.setItems takes; index which
	 * in the chooser maps straight into it.
	 */
	String[] drives;

	//request in progress
	private ProgressDialog progressDialog;

	private FileTransferApplication app;
	private TextView pathText;

	//for file request
	private FileTransferListener requester;
	private View popupView;
	boolean popupShowing = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		// Window features must be requested before setContentView, or Android refuses them.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Title bar 가리기
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(icicle);
		setContentView(R.layout.tab_file_transfer_pc);
		// Permits every operation on the main thread, so StrictMode applies no penalty to disk or
		// network access done from the click handlers below.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		app = (FileTransferApplication)getApplication();
		app.clearSelectedFileList(); // clear select file list from mobile view.
		setRequester(app.getFileTransferObserver());
		// Set up before requestList and requestDrives run further down, since their replies come
		// back through this observer.
		app.setFileTansferReceiveObserver(this);

		fileListView  = (ListView) findViewById(R.id.fileListView);
		// Long-pressing a row opens the menu built in onCreateContextMenu; the row's index reaches
		// onContextItemSelected through AdapterContextMenuInfo.
		registerForContextMenu(fileListView);
		//displayList 생성
		displayList = new ArrayList<PCFileData>();
		//Adapter와 displayList 바인딩
		adapter = new FileListAdapter2(this,R.layout.row_check,displayList);
		// The adapter reads displayList directly, so populateList's in-place changes appear after
		// notifyDataSetChanged.
		fileListView.setAdapter(adapter);

		//Reset 버튼 이벤트
		Button resetButton = (Button) findViewById(R.id.button_reset);
		resetButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.i(logTag,"refresh button");
				// show progress dialog box
				progressDialog = ProgressDialog.show(FileListActivityPC.this, "",getResources().getString(R.string.progress_fileLoading), true);
				//handle request
				navDir = currentDir; // the shown folder in full: a folder name would be taken from the PC's folder
				requestList();
				// dismiss progress dialog box
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}

			}

		});


		backLayout = (LinearLayout)findViewById(R.id.l_back);
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// backDir is a stack of the folder names entered since the drive root; an empty
				// stack means nothing to go back to.
				if(app.backDir != null && app.backDir.size() >0){
					String backDirName = app.backDir.get(app.backDir.size() - 1);
					if(backDirName != null && backDirName.length() > 0){
						currentDir = app.getCurrentPCDir();
						// The parent path is currentDir with the last entered name cut off:
						// "C:/Users/" is 9 characters and "Users/" is 6, so substring(0, 3) gives
						// "C:/".
						int length = currentDir.length() - backDirName.length();
						// The request sends ".", one level up from the folder last opened, while
						// currentDir is shortened locally; the two must move together or the shown
						// path and the listing drift apart.
						navDir = "..";
						app.clearSelectedPCFileList();  //clear selected file list.
						currentDir = currentDir.substring(0, length);
						app.setCurrentPCDir(currentDir);
						requestList();
						navDir = backDirName;
						pathText.setText("Location: " + currentDir);
						// Popped only after the request, so the stack depth keeps matching the
						// number of folders below the drive root.
						app.backDir.remove(app.backDir.size() - 1);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		okButton = (Button)findViewById(R.id.btnSelectOk);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent while no PC file is selected; a toast explains instead.
				if(app.getSelectedPCFileList().size() <= 0){
					Toast.makeText(FileListActivityPC.this, R.string.toast_notSelected, Toast.LENGTH_LONG).show();
				}else{
					// 보내기 - 선택된 파일 리스트를 넘겨준다.
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendFiles();
						}
					}).start();
				}
			}
		});

		cancelButton = (Button)findViewById(R.id.btnSelectCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Fresh start when no directory is stored or it is rootDir: the back stack is reset and
		// rootDir is loaded. Otherwise the stored folder is reopened and the back stack kept, so
		// back can still climb from it.
		if (app.getCurrentPCDir() == null || app.getCurrentPCDir().equals(rootDir)){
			Log.i(logTag,"\u00f3\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd");
			app.clearSelectedPCFileList();  //clear selected file list.
			app.backDir = new ArrayList<String>();
			currentDir = navDir;
			app.setCurrentPCDir(currentDir);
			// pathText and rootButton are looked up in both branches before any request, since
			// populateList and setDrives write to them when replies arrive.
			pathText = (TextView) findViewById(R.id.path);
			rootButton = (Button)findViewById(R.id.sp_root);
			requestList(); // make request message.
			requestDrives();

		}else{
			Log.i(logTag,"\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd : "+app.getCurrentPCDir());
			app.clearSelectedPCFileList();  //clear selected file list.
			// Resumes at the stored full path, e.g. "D:/Work/", sent whole so the listing opens
			// there directly.
			navDir =app.getCurrentPCDir();
			pathText = (TextView) findViewById(R.id.path);
			rootButton = (Button)findViewById(R.id.sp_root);
			requestDrives(); //make request.
			currentDir = navDir;
			app.setCurrentPCDir(currentDir);
			Log.i(logTag,"current dir : " + navDir);
			requestList(); // make request message.
		}
		// Registered after both branches, because rootButton is only assigned inside them.
		rootButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				location = new int[2];
				view.getLocationOnScreen(location);
				Log.i(logTag, "spinner button position y : " + location[1]);
				showDriveMenu();
			}
		});
	}

	private void populateList(ArrayList<PCFileData> filedata) {
		//populate files list 리스트 내용을 채워준다 
		displayList.removeAll(displayList); //모든 내용을 삭제한다.
		pathText.setText("Location: " + currentDir);

		// A drive root is built from each drive string as the two characters ending at its first
		// ':' plus "/": for "C:" the ':' is at index 1, substring(0, 2) is "C:", giving "C:/". The
		// back row hides when currentDir equals one of these.
		if(driveList != null){
			boolean isRoot = false;
			for(String str : driveList){
				int index = str.indexOf(":");
				String drive = str.substring(index -1, index +1)+"/";
				Log.i(logTag,"TEST drive / location :" + drive +"/"+currentDir);
				if(drive.equals(currentDir)){
					isRoot = true;
				}
			}

			if(isRoot){
				backLayout.setVisibility(View.INVISIBLE);
			}else{
				backLayout.setVisibility(View.VISIBLE);
			}
		}else{
			// Without a drive list, only rootDir counts as a root.
			if(currentDir.equals(rootDir)){
				backLayout.setVisibility(View.INVISIBLE);
			}else{
				backLayout.setVisibility(View.VISIBLE);
			}
		}

		// Rebuilt on every call, so entries of the previous folder never carry over.
		folders = new ArrayList<PCFileData>();
		files = new ArrayList<PCFileData>();

		Log.i("file_T", "files length : " + filedata.size());

		for (PCFileData fileInfo : filedata) {

			PCFileData fileData = new PCFileData();
			fileData.setSize(fileInfo.getSize());
			fileData.setChecked(true);
			// Selection is matched by name, so it survives a refresh of the same folder; the name
			// is built with the trailing slash a folder row gets below.
			if(isSelected(fileInfo.getType() == 16 ? fileInfo.getName() + "/" : fileInfo.getName())){ // the name the row gets below
				fileData.setChecked(true);
				Log.i("file_T", "selectFileInfoList contains this : " + fileData.getName());
			}
			else{
				fileData.setChecked(false);
				Log.i("file_T", "this is not selected file: " + fileData.getName());
			}

			if(fileInfo.getType() == 16){ //if fileInfo is directory 정보에 따라 folder와 files로 분류해서 객체 생성하여 리스트를 추가해준다.
				// The trailing slash lets currentDir + name form the next path, e.g. "C:/" +
				// "Users/" gives "C:/Users/", and lets renameFile and isSelected work on the same
				// form.
				fileData.setName(fileInfo.getName() + "/");
				fileData.setType(fileInfo.getType());
				folders.add(fileData);
			}else{
				fileData.setName(fileInfo.getName());
				fileData.setType(fileInfo.getType());
				files.add(fileData);
			}

		}

		// Folders go first, then files, each group in the order the PC sent them.
		for (PCFileData fileInfo : folders){
			displayList.add(fileInfo);
		}	

		for (PCFileData fileInfo : files){
			displayList.add(fileInfo);
		}	

		// Hands the same list object to the application rather than a copy.
		app.setPCFileDataList(displayList);

		// Set again on each refill; only folder rows react to a tap.
		fileListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				PCFileData pcData = displayList.get(position);
				if(pcData.getType() == 16){
					app.clearSelectedPCFileList();  //clear selected file list.
					// navDir is only the folder name, sent relative to the folder last opened; it
					// is also pushed on backDir so the back row can cut it off currentDir again.
					navDir = pcData.getName();
					app.backDir.add(navDir);
					currentDir = currentDir + navDir;
					app.setCurrentPCDir(currentDir);

					requestList();
					adapter.notifyDataSetChanged();

				}
			}
		});

	}
	
	/**
	 * Linear scan of the application's selected list for an exact name match; returns false when
	 * that list is empty.
	 */
	private boolean isSelected(String name){
		boolean selected = false;
		for(int i = 0; i < app.getSelectedPCFileList().size(); i++){
			if(app.getSelectedPCFileList().get(i).getName().equals(name)){
				selected = true;
				break;
			}
		}
		return selected;
	}

	/**
	 * Copies the drive strings into the array the chooser dialogs use and shows the first one on
	 * rootButton.
	 */
	private void setDrives(ArrayList<String> drives){
		int length = drives.size();
		this.drives = new String[length];
		for(int i = 0 ; i < length; i++){
			this.drives[i] = drives.get(i);
		}
		rootButton.setText(this.drives[0]);
		this.driveList = new ArrayList<String>();
		// driveList ends up referring to the caller's list, which populateList and onItemSelected
		// then read.
		driveList = drives;
	}

	/**
	 * Every folder change goes through here; navDir is read at call time, so callers set it first,
	 * and later changes to it do not affect a request already made.
	 */
	private void requestList() {
		requester.onPathRequest(5, navDir);
	}

	/**
	 * The reply comes back through onDriveList.
	 */
	private void requestDrives() {
		requester.onDriveListRequest(6);
	}
	
	private void sendFiles(){
		Log.i(logTag,"receive file intent request");
		 Intent intent = new Intent(FileListActivityPC.this,VncCanvasActivity.class);
		 // With CLEAR_TOP and SINGLE_TOP, a VncCanvasActivity already in the task is brought
		 // forward and receives this intent through onNewIntent instead of a new instance
		 // starting.
		 intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
				 Intent.FLAG_ACTIVITY_NEW_TASK |
				 Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 
		 // Add extras to the bundle
		 intent.putExtra("request", 17);
		 intent.putExtra("fileList",app.getSelectedPCFileList());
		 // Start the specified activity
		 startActivity(intent);
	}



	/**
	 * These request helpers each pass a fixed operation code and the target to the requester; none
	 * of them reloads the list here.
	 */
	private void requestRename(final String oldPath, final String newPath){

		requester.onRenameRequest(1, oldPath, newPath);
	}

	private void requestCreateDir(final String newDir){
		requester.onPathRequest(2, newDir);
	}

	private void requestRemove(PCFileData pcFileData){
		requester.onRemoveRequest(3, pcFileData);
	}



	//for file request--------------------------------
	public void setRequester(FileTransferListener requester) {
		this.requester = requester;
	}

	//Context Menu---------------------------
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		menu.add(0, menuSend, 0, getResources().getString(R.string.context_menu_send));
		menu.add(0, menuRename, 0, getResources().getString(R.string.context_menu_rename));
		menu.add(0, menuNewFolder, 0, getResources().getString(R.string.context_menu_new));
		menu.add(0, menuRemove, 0, getResources().getString(R.string.context_menu_remove));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// position is the index of the long-pressed row in displayList.
		final AdapterContextMenuInfo info=
				(AdapterContextMenuInfo)item.getMenuInfo();
		final int position = info.position;
		boolean flag = true;

		switch (item.getItemId()) {
		case menuSend:
			//send file 
			displayList.get(position).getCheckBox().setChecked(true);
			sendFiles();

			break;
		case menuRename:
			Log.i("file_T", "CONTEXT_RENAME : " + displayList.get(position).getName());
			// read path and rename file
			showActionDialog(menuRename,displayList.get(position));
			break;
		case menuNewFolder:
			Log.i("file_T", "CONTEXT_NEW_FOLDER : " +  displayList.get(position).getName());
			//create new folder 
			showActionDialog(menuNewFolder,displayList.get(position));
			break;
		case menuRemove:
			Log.i("file_T", "CONTEXT_REMOVE : " + displayList.get(position).getName());
			//show remove dialog 
			showRemoveDialog(menuRemove, displayList.get(position));
			break;
		default:
			// Returning false lets other handlers process an item this menu does not know.
			flag = false;
			break;
		}
		return flag;
	}

	/**
	 * Asks for a name used for a rename (menuRename) or a new folder (menuNewFolder). Input of 256
	 * characters or more is refused with a toast and no request is sent.
	 */
	private void showActionDialog(int code, final PCFileData selectedFile){
		final EditText input = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		builder.setView(input);
		builder.setTitle(R.string.app_name);
		switch(code){
		case menuRename:
			builder.setMessage(selectedFile.getName() + " "+getResources().getString(R.string.dialog_rename));
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the typed name is measured, not the full path built from it.
					if(input.getText().toString().length() >= 256){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_over_length_fileName), Toast.LENGTH_LONG).show();
					}else{
						renameFile(selectedFile, input.getText().toString());
					}
				}
			});

			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.create().show();
			break;
		case menuNewFolder:
			builder.setMessage(R.string.dialog_createDir);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.i(logTag,"create new folder : "+app.getCurrentPCDir() + input.getText().toString());
					if(input.getText().toString().length() >= 256){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_over_length_fileName), Toast.LENGTH_LONG).show();
					}else{
						// The new folder's path is the current folder plus the typed name, e.g.
						// "C:/Users/" + "New" gives "C:/Users/New".
						requestCreateDir(app.getCurrentPCDir() + input.getText().toString());
					}
				}
			});

			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			});
			builder.create().show();
			break;
		}
	}
	private void showRemoveDialog(int code, final PCFileData selectedFile){

		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.app_name);
		switch(code){
		case menuRemove:

			builder.setMessage(selectedFile.getName() + " "+getResources().getString(R.string.dialog_remove));
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The whole entry is passed on, not a path built from it.
					requestRemove(selectedFile);

				}
			});

			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			});
			builder.create().show();
			break;
		}
	}

	private void renameFile(PCFileData selectedFile, String newName){
		// Built from the display name, so a folder keeps its trailing slash: "C:/Docs/" + "Old/"
		// gives "C:/Docs/Old/".
		String oldPath = app.getCurrentPCDir()+selectedFile.getName();
		String newPath;

		// A folder takes the typed name as is.
		if(selectedFile.getType() == 16){
			newPath = app.getCurrentPCDir() + newName;
		}else{
			String str = selectedFile.getName();
			// A file keeps its extension: for "report.txt" the last '.' is at index 6, so ".txt"
			// is appended to the new name "final", giving "C:/Docs/final.txt". A name whose only
			// dot is at index 0, such as ".profile", gets no extension added.
			int index = str.lastIndexOf(".");
			if(index > 0){
				String extension = str.substring(index, str.length());
				newPath = app.getCurrentPCDir() + newName + extension;
			}else{
				newPath = app.getCurrentPCDir() + newName;
			}
		}

		Log.i(logTag, "rename " + oldPath + "to "+newPath);

		requestRename(oldPath,newPath);
	}

	@Override 
	public void onPCFileList(ArrayList<PCFileData> filedata) {
		// The list is rebuilt on the calling thread, and the adapter is told about it on the UI
		// thread.
		populateList(filedata);
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDriveList(ArrayList<String> drives) {
		setDrives(drives);
	}

	/**
	 * Same reset as the drive dialogs: back stack and selection cleared, then the drive root is
	 * loaded, e.g. "C:" gives "C:/".
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		String selectedDrive = driveList.get(position);
		Log.i(logTag, "select drive : "+selectedDrive);
		int index = selectedDrive.indexOf(":");
		String drive = selectedDrive.substring(index-1,index+1)+"/";
		Log.i(logTag, "real selected drive : " +drive);
		app.backDir.clear();
		app.clearSelectedPCFileList();  //clear selected file list.
		navDir = drive;
		currentDir = navDir;
		app.setCurrentPCDir(currentDir);
		requestList();
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	/**
	 * Dialog id driveDialogId builds the drive chooser, with the same reset as showDriveMenu.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		switch(id){
		case driveDialogId:
			builder.setItems(drives, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					String selectedDrive = drives[which];
					rootButton.setText(selectedDrive);
					int index = selectedDrive.indexOf(":");
					String drive = selectedDrive.substring(index-1,index+1)+"/";
					Log.i(logTag, "real selected drive : " +drive);
					app.backDir.clear();
					app.clearSelectedPCFileList();  //clear selected file list.
					navDir = drive;
					currentDir = navDir;
					app.setCurrentPCDir(currentDir);
					requestList();
					adapter.notifyDataSetChanged();
				}
			});
			break;
		}
		return builder.create();
	}

	/**
	 * A new dialog is built on each tap, so it always lists the current drives array.
	 */
	private void showDriveMenu(){
		AlertDialog dialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setItems(drives, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String selectedDrive = drives[which];
				rootButton.setText(selectedDrive);
				int index = selectedDrive.indexOf(":");
				String drive = selectedDrive.substring(index-1,index+1)+"/";
				Log.i(logTag, "real selected drive : " +drive);
				app.backDir.clear();
				app.clearSelectedPCFileList();  //clear selected file list.
				navDir = drive;
				currentDir = navDir;
				app.setCurrentPCDir(currentDir);
				requestList();
				adapter.notifyDataSetChanged();
			}
		}).show();
		Log.i(logTag, "list view height : " + dialog.getWindow().getDecorView().getHeight());
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		LayoutParams params = dialog.getWindow().getAttributes();
		Log.i(logTag, "window manager metrics height : "+metrics.heightPixels);
		// Shifts the dialog 100 pixels up from where the window would otherwise place it.
		params.y = - 100;
		dialog.getWindow().setAttributes(params);

	}

	
	private void dismissPopup()
	{
		if (popupView != null)
		{
			WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(popupView);
			popupView = null ;
			popupShowing = false;
		}
	}
	@Override
	public void onBackPressed() {
		// Back closes the popup first when one is showing; otherwise it leaves the activity as
		// usual.
		if (popupShowing)
			dismissPopup();
		else
			super.onBackPressed();
	}
}
