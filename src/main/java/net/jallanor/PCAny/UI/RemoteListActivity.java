/*
 * Shows the remote computers held by remote_list, lets the user narrow them by name, reload them
 * from the server, and connect to one entry. Tapping an entry whose state is not "0" shows dialog
 * 2. A background thread then runs KmsProto.connectToHost and the RfbProto version exchange and
 * authentication, and posts a code to handler. On the UI thread, handler opens the canvas or the
 * password screen, or shows a failure toast and finishes. The refresh button runs RefreshTask,
 * which calls kmsProto.getList off the UI thread and then rebuilds remoteItems in refreshList.
 */
package net.jallanor.PCAny.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import net.jallanor.PCAny.FileTransferApplication;
import net.jallanor.PCAny.KmsProto;
import net.jallanor.PCAny.R;
import net.jallanor.PCAny.RfbProto;
import net.jallanor.PCAny.VncCanvasActivity;
import net.jallanor.PCAny.WebViewPay;
import net.jallanor.PCAny.jallanor.remote_info;
import net.jallanor.PCAny.jallanor.remote_list;

/**
 * RemoteListActivity 클래스.
 * DesktopList 화면을 처리한다.
 */
public class RemoteListActivity extends ListActivity implements OnClickListener {

	/**
	 * Backing list of the adapter. The same instance is handed to RemoteListAdapter, so it is
	 * cleared and refilled in place, and list positions index straight into it.
	 */
	protected ArrayList<RemoteItem> remoteItems;
	/* list Item */
	protected ArrayList<RemoteItem> filteredItems;
	protected RemoteListAdapter adapter;
	

	private ProgressDialog progressDialog; // 접속시 대기화면 출력을 위하여 사용
	private KmsProto kmsProto;

	private Button showTableButton;
	private Button payButton;
	private boolean business;	
	private String loginId;
	private String loginPassword;
	private TextView messageView;

	private FileTransferApplication app;

	/**
	 * Values of Message.what that the connect thread sends and handler.handleMessage switches on.
	 */
	private final int connectFailMsg = 2;
	private final int connectFailMsgAlt = 2;
	private final int lessConnectMsg = 3;
	private final int vncReadyMsg = 4;
	private final int authRequiredMsg = 5;
	private final int refreshMsg = 7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remotelist);

		// Allows disk and network access on the main thread for this activity.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Intent i = getIntent();
		// Credentials from the previous screen. getExtras() must not be null. They are later sent
		// to openWebPage and to WebViewPay.
		loginId	= i.getExtras().getString("id");
		loginPassword	= i.getExtras().getString("pw");
		business = i.getExtras().getBoolean("isBiz");		
		
		messageView = (TextView) findViewById(R.id.remote_list_message);
		ImageButton refreshbtn = (ImageButton) findViewById(R.id.button);
		Button searchbtn = (Button) findViewById(R.id.searchButton);
		showTableButton = (Button) findViewById(R.id.showtable);
		payButton = (Button) findViewById(R.id.pay);		
		showTableButton.setOnClickListener(this);
		payButton.setOnClickListener(this);		
		refreshbtn.setOnClickListener(this);
		searchbtn.setOnClickListener(this);
		app = (FileTransferApplication) getApplication();		

		remoteItems = new ArrayList<RemoteItem>();
		adapter = new RemoteListAdapter(remoteItems);
		kmsProto = KmsProto.getInstance();
		
		// An expired account is asked to pay first. The list below still loads either way.
		if (kmsProto.isExpired()) { showPaymentDialog(); }
		// Business accounts, whether flagged by the server or by the isBiz extra, get no pricing
		// or payment buttons.
		if (kmsProto.isBusiness() || business) { 
			showTableButton.setVisibility(View.INVISIBLE);
			payButton.setVisibility(View.INVISIBLE);			
		}
		// Fills the list from what remote_list already holds. No server request is made here.
		refreshList();
	}

	@Override
	protected void onRestart() {
		// 이전 RfbProto 인스턴스를 제거한다
		RfbProto rfbProto = RfbProto.getInstance();
		if (rfbProto != null)
			rfbProto.remove();
		super.onRestart();
	}

	/**
	 * Kept so the refresh button can skip starting a task while the previous one is pending or
	 * running.
	 */
	private RefreshTask refreshTask = null;

	/**
	 * 컴퓨터 목록을 화면에 보여준다.
	 */
	private synchronized void refreshList() {
		// Rebuilds remoteItems with one RemoteItem per remote_info. An empty result shows
		// messageView, but a non-empty one does not hide it here; onClick hides it when a refresh
		// starts.
		Iterator<remote_info> iter = remote_list.getInstance().getLists();
		remoteItems.clear();
		setListAdapter(adapter); // 데스크탑 리스트를 화면에 뛰운다.
		remote_info rem;
		while (iter.hasNext()) {
			rem = iter.next();
			RemoteItem data = new RemoteItem();
			data.setServerName(rem.getServer_name());
			data.setPrivateIp(rem.getServer_priip());
			data.setState(rem.getServer_state());
			data.setServerNum(rem.getServer_num());
			remoteItems.add(data);
		}
		if (remoteItems.size() == 0) {
			messageView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Keeps only the items whose server name contains filterWord, ignoring case, and refills
	 * remoteItems in place so the adapter sees the change. For example, with "Office-PC" and
	 * "Home", the word "pc" keeps only "Office-PC". An empty word keeps everything, because
	 * contains("") is true. Since remoteItems itself is narrowed, a second filter works on the
	 * narrowed list until a refresh restores the full one.
	 */
	private synchronized void filterList(String filterWord) {		
		filterWord = filterWord.toLowerCase();
		filteredItems = new ArrayList<RemoteItem>();
		
		for (int i = 0; i < remoteItems.size(); i++) {
			if (remoteItems.get(i).getServerName().toLowerCase().contains(filterWord)) {
				filteredItems.add(remoteItems.get(i));
				Log.i("RemoteListFilter",remoteItems.get(i).getServerName());				
			}
		}
		
		if (remoteItems.size() == 0) {
			messageView.setVisibility(View.VISIBLE);
		}

		remoteItems.clear();

		for (int i = 0; i < filteredItems.size(); i++) {
			remoteItems.add(filteredItems.get(i));
		}
		adapter.notifyDataSetChanged();
	}	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes remoteItems directly and matches what the adapter is drawing,
		// including after a filter.
		final RemoteItem item = remoteItems.get(position);
		
		if (kmsProto.isExpired()) { 
			showPaymentDialog();
		} else {
			// The adapter draws state "0" with the off icon, and tapping such an entry does
			// nothing.
			if (!item.getState().equals("0")) {
				// Dialog 2 is the spinner built in onCreateDialog. It is not cancelable, so it
				// stays up until handler removes it.
				showDialog(2); // 컴퓨터 VNC 접속 대기 화면 띄움
				new Thread(new Runnable() {
					@Override
					public void run() {
						ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo mobile = manager
								.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						NetworkInfo wifi = manager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						NetworkInfo wimax = manager
								.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
						if (mobile != null && mobile.isConnected()) {
							// Data
						} else if (wifi != null && wifi.isConnected()) {
							// WiFi
						} else if (wimax != null && wimax.isConnected()) {
							// WiMax
						}
		
						// Re-reads the singleton on this thread before connecting.
						kmsProto = KmsProto.getInstance();
						// On false, no RFB exchange is attempted and failure is reported straight
						// away.
						if (kmsProto.connectToHost(item.getServerNum(), 0)) {
							// 함수에 RemoteItem 클래스의 remoteNumber를 넣는다.
							app.setServerNum(item.getServerNum());
		
							RfbProto rfbProto = RfbProto.getInstance();
							// Stays 0 if any step of the exchange throws, so an exception ends in
							// the connect-failure message.
							int authentication = 0;
							try {
								// RfbProto 클래스의 readVersionMsg() 함수를 호출하여 [서버]의 프로토콜
								// 버전을 읽어온다.
								rfbProto.readVersionMsg();
								// RfbProto 클래스의 writeVersionMsg() 함수를 호출하여 [서버]한테 오라는 쪽의
								// 프로토콜
								// 버전을 보낸다.
								rfbProto.writeVersionMsg();
								// RfbProto exception 처리부분
								// authenticateVNC() 객체
								// 함수의 리턴값에 따라 접속 종료, 성공메시지, 패스워드를 요청하는 메시지를 받는다.
								authentication = rfbProto.authenticateVNC();
							} catch (Exception e) {
								Log.e("RemoteListActivity", "[ERRO] Exception : "
										+ e.toString());
							}
		
							// Code 1 opens the canvas and 2 the password screen, while 0, 3 and
							// any other value report failure. Results go through handler because
							// this code runs off the UI thread.
							switch (authentication) {
							case 0:
								handler.sendEmptyMessage(connectFailMsg); // 연결실패 메시지화면을
																			// 보여준다.
								break;
							case 1:
								handler.sendEmptyMessage(vncReadyMsg); // 원격 화면으로 진입
			
								break;
							case 2:
								handler.sendEmptyMessage(authRequiredMsg); // VNC
																			// 패스워드
																			// 입력
																			// 화면으로
			
								break;
							case 3:
								handler.sendEmptyMessage(connectFailMsg); // 연결실패 메시지화면을
																			// 보여준다.
			
								break;
							default:
								handler.sendEmptyMessage(connectFailMsg); // 접속 실패 처리부분 : 핸들러
																			// 메시지로 처리한다.
								break;
							}
						} else {
							handler.sendEmptyMessage(connectFailMsg);
						}
					}
				}, "RemoteList-Thread").start(); // 원격
													// 컴퓨터에
													// 접속하기
													// 위해서
													// 이름을
													// 정하고
													// 스레드를
													// 돌리기
													// 시작한다.
			}
		}
	}

	/** define handler message event **/
	final private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, where the Handler was created. Failure codes show a toast
			// and finish this activity. Success codes close dialog 2 and open the next screen.
			switch (msg.what) {
			case connectFailMsg:
				Toast.makeText(
						RemoteListActivity.this,
						getResources().getString(R.string.message_fail_connect),
						Toast.LENGTH_LONG).show();
				finish();
				break;

			case lessConnectMsg:
				Toast.makeText(
						RemoteListActivity.this,
						getResources()
								.getString(R.string.message_less_connect),
						Toast.LENGTH_LONG).show();
				finish();
				break;
			case vncReadyMsg:
				if (progressDialog != null) {
					progressDialog.dismiss(); // 접속 대기 메시지를 닫는다.
					// removeDialog drops the cached dialog, so onCreateDialog builds a fresh one
					// on the next tap.
					removeDialog(2);
				}
				startActivity(new Intent(RemoteListActivity.this,
						VncCanvasActivity.class));
				break;

			case authRequiredMsg:
				if (progressDialog != null) {
					progressDialog.dismiss(); // 접속 대기 메시지를 닫는다.
					removeDialog(2);
				}
				startActivity(new Intent(RemoteListActivity.this,
						AuthenticationActivity.class));
				break;
			case refreshMsg:
				// Starts a refresh without the refreshTask guard that the refresh button uses.
				new RefreshTask().execute();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 2 builds a dialog. For any other id the field's current value is returned, which
		// is null until id 2 has been built once.
		switch (id) {
		case 2: // 접속 대기 다이얼로그
			progressDialog = new ProgressDialog(RemoteListActivity.this);
			progressDialog.setMessage(getResources().getString(
					R.string.message_login_host));
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			break;

		default:
			break;

		}
		return progressDialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button: {
			// Starts a new RefreshTask only when there is none or the last one has finished, so
			// taps during a refresh do nothing.
			if (refreshTask == null
					|| refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
				refreshTask = new RefreshTask();
				refreshTask.execute();
				messageView.setVisibility(View.GONE);
			}
			break;
		}
		case R.id.searchButton:
			EditText editText = (EditText) findViewById(R.id.searchView);
			if (editText.getText() != null && !editText.getText().equals(""))
				filterList(editText.getText().toString());
			break;			
		case R.id.showtable:			
			// true opens the pricing page and false the payment page, both carrying the login
			// credentials.
			openWebPage(loginId, loginPassword, true);
			break;
			
		case R.id.pay:			
			openWebPage(loginId, loginPassword, false);		
			break;		
			
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			KmsProto.getInstance();
		}
		super.onDestroy();
	}
	
	/**
	 * Opens a javascript: URI through ACTION_VIEW. Its script builds a form with fields id and pw,
	 * posts it to the chosen page, and then removes it. Both values pass through escapeJs because
	 * they sit inside single-quoted script strings. Any exception, such as no activity to handle
	 * the intent, is caught and ignored, so the tap just does nothing.
	 */
	private void openWebPage(String id, String pw, boolean showtable){				
		String to = "";			     
		if (showtable) {
			to = "https://vendor.example/pricing/pricing.html";			
		} else {
			to = "https://vendor.example/backoffice/payment.html";			
		}
						
		try{ startActivity(new Intent(  "android.intent.action.VIEW", Uri.parse("javascript:" +
				"var to = '" + to + "';" +			
				"var myForm = document.createElement('form');" +					      
			    "var p = {id:'" + escapeJs(id) + "',pw:'" + escapeJs(pw) + "'};" +			    			
			    "myForm.method='post';"+					     
			    "myForm.action = to;"   +						    
			    "for (var k in p) {" +
			    "var myInput = document.createElement('input');" +						    
			    "myInput.setAttribute('type', 'text');" +						    
			    "myInput.setAttribute('name', k);" +						    
		        "myInput.setAttribute('value', p[k]);" +						    
		        "myForm.appendChild(myInput);}" +									     
				"document.body.appendChild(myForm);" +					    
				"myForm.submit() ;" +					     
				"document.body.removeChild(myForm);"
		)));
		} catch (Exception e) { }			
	}	
	
	/* 자바스크립트 문자열 리터럴에 넣을 값을 이스케이프한다 */
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first and quotes escaped after, so the backslash added before a
		// quote is not doubled again. For example, a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	private void showExitDialog() {
		// Confirms leaving the screen. OK starts LoginActivity with CLEAR_TOP and SINGLE_TOP,
		// which clears the activities above an existing LoginActivity in the task. Cancel only
		// closes the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				RemoteListActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		dialog.setMessage(R.string.dialog_exit).setPositiveButton(
				R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(RemoteListActivity.this,
								LoginActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
					}
				}).setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});		
		dialog.create().show();
	}
	
	/* 결제 선택 다이얼로그 */
	private void showPaymentDialog() {
		// OK opens WebViewPay with the login id and password. Cancel leaves the list usable,
		// although each later tap while expired shows this dialog again.
		AlertDialog.Builder dialog = new AlertDialog.Builder(RemoteListActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		dialog.setMessage(R.string.dialog_payment)
					.setPositiveButton(R.string.dialog_payment_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(RemoteListActivity.this, WebViewPay.class);
							i.putExtra("id", loginId);
							i.putExtra("pw", loginPassword);
							startActivity(i);
						}
					}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
				});						
				dialog.create().show();
	}
		
	/**
	 * One row's copy of a remote_info. The state is kept as the server's string and is only
	 * compared with "0".
	 */
	class RemoteItem {
		private String serverName;
		private String privateIp;
		private String state;
		private int serverNum;

		private RemoteItem() {
		}

		public String getServerName() {
			return serverName;
		}

		public void setServerName(String serverName) {
			this.serverName = serverName;
		}

		public String getPrivateIp() {
			return privateIp;
		}

		public void setPrivateIp(String privateIp) {
			this.privateIp = privateIp;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public int getServerNum() {
			return serverNum;
		}

		public void setServerNum(int serverNum) {
			this.serverNum = serverNum;
		}
	}

	/**
	 * Shares the activity's remoteItems list, so changes made there show up after
	 * notifyDataSetChanged.
	 */
	class RemoteListAdapter extends ArrayAdapter<RemoteItem> {
		private ArrayList<RemoteItem> remoteItems;

		public RemoteListAdapter(ArrayList<RemoteItem> remoteItems) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// ArrayAdapter's default view.
			super(RemoteListActivity.this, 0, remoteItems);
			this.remoteItems = remoteItems;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If we weren't given a view, inflate one
			View resultView = null;
			// Reuses convertView when one is given, which saves inflating a new row on each
			// scroll.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				resultView = inflater.inflate(
						R.layout.remotelist_component, null);
			} else {
				resultView = convertView;
			}

			TextView tv_remoteName = (TextView) resultView
					.findViewById(R.id.textview_name);
			TextView tv_remoteInfo = (TextView) resultView
					.findViewById(R.id.textview_info);
			ImageView icon = (ImageView) resultView
					.findViewById(R.id.list_bg_icon);

			tv_remoteName.setText(remoteItems.get(position).getServerName());
			tv_remoteInfo.setText(remoteItems.get(position).getPrivateIp());

			// State "0" gets the off icon and any other value gets the normal one.
			String str = remoteItems.get(position).getState();
			if (str.equals("0")) {
				Log.i("RemoteListActivity", "state " + str);
				icon.setBackgroundResource(R.drawable.list_icon_off);
			} else {
				Log.i("RemoteListActivity", "state " + str);
				icon.setBackgroundResource(R.drawable.list_icon);
			}

			return resultView;
		}
	}

	/* 새로고침 버튼을 누른 경우 다시 목록을 불러오는 Task */
	class RefreshTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Built in the constructor, so each task has its own dialog. onPreExecute adds a large
		 * spinner to it before showing it.
		 */
		private Dialog loadingDialog = null;

		public RefreshTask() {
			loadingDialog = new Dialog(RemoteListActivity.this,
					R.style.myDialog);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return fetchList(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onLoadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			if (loadingDialog != null) {
				ProgressBar progBar = new ProgressBar(RemoteListActivity.this,
						null, android.R.attr.progressBarStyleLarge);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				loadingDialog.addContentView(progBar, params);
				loadingDialog.show();
			}
		}

		protected Boolean fetchList(Void... params) {
			boolean result = false;
			try {
				if (kmsProto != null) {
					// Waits one second before asking the server, so the loading dialog stays up
					// for at least that long.
					Thread.sleep(1000);
					// The result of getList is not used here. refreshList rereads remote_list
					// afterwards.
					kmsProto.getList();
					result = true;
				} else {
					// 로그인 정보가 없을시 종료
					RemoteListActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onLoadFinished(Boolean result) {
			super.onPostExecute(result);
			if (loadingDialog != null) {
				if (loadingDialog.isShowing() == true)
					loadingDialog.dismiss();
			}
			// Runs on the UI thread whether the fetch returned true or false, so a failed fetch
			// redraws whatever remote_list already holds.
			refreshList();
		}
	}
}
