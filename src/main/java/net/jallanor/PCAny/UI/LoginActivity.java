/*
 * Signs a user in through KmsProto and opens the list of remote hosts. onCreate restores the saved
 * ID, password and business checkbox from two SharedPreferences files and, when a network is
 * connected, wires the login button to a Login-Thread. That thread connects the shared KmsProto to
 * the normal or business server address from CheckServerInfo, calls Login and turns the short
 * result into a handler message. handleMessage, on the main thread, opens RemoteListActivity or
 * SecondLoginActivity, or shows an error and removes the KmsProto instance. onDestroy writes the
 * form state back to the preferences.
 */
package net.jallanor.PCAny.UI;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.jallanor.PCAny.CheckServerInfo;
import net.jallanor.PCAny.FileTransferApplication;
import net.jallanor.PCAny.KmsProto;
import net.jallanor.PCAny.R;

/**
 * 로그인 화면 액티비티. 
 */
public class LoginActivity extends Activity {

	private EditText idField;
	private EditText passwordField;
	private KmsProto kmsProto;
	private CheckBox bizCheckBox;
	private CheckBox savePasswordBox;
	private FileTransferApplication app;
	private ProgressDialog progressDialog;
	/**
	 * Set once in onCreate. When it is false, the login button never gets a listener.
	 */
	private boolean networkAvailable = false;
	private boolean retryFlag = false;
	private TextView messageView;
	private TextView signupView;
	private TextView findIdPwView;

	/**
	 * Handler codes are 1 to open the host list, 2 for a rejected ID or password, 3 for a server
	 * failure and 4 for the business login screen. msgOpenBizLoginAlt shares the value 1 with
	 * msgOpenLogin.
	 */
	private final int msgOpenBizLoginAlt = 1;
	private final int msgOpenLogin = 1;
	private final int msgLoginFailId = 2;
	private final int msgLoginFailServer = 3;
	private final int msgOpenBizLogin = 4;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		// Lifts every StrictMode check on the main thread, so disk or network access there is not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Initialize variables
		idField = (EditText)findViewById(R.id.edittext_id);
		passwordField = (EditText)findViewById(R.id.edittext_password);
		savePasswordBox = (CheckBox)findViewById(R.id.checkbox_id);
		bizCheckBox = (CheckBox)findViewById(R.id.checkBiz);
		// The listener only logs the new state. The checkbox is read later by the Login-Thread, by
		// handleMessage and by onDestroy.
		bizCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("LoginActivity", "isCheck : " + bizCheckBox.isChecked());
				bizCheckBox.isChecked();
			}
		});

		app = (FileTransferApplication)getApplication();

		messageView = (TextView)findViewById(R.id.text_login_message);

		findIdPwView = (TextView)findViewById(R.id.screen_login_find_idpw);
		// Opens the ID and password recovery page in whatever app handles web addresses. The
		// sign-up link below works the same way.
		findIdPwView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	{
				Uri uri = Uri.parse("http://www.remote-portal.example/login/id_find.html");
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		signupView = (TextView)findViewById(R.id.screen_login_signup);
		signupView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.remote-portal.example/free/free_agree.html");
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// check_id records whether the save box was ticked when the form was last stored. Only
		// then are the stored ID and password put back, and missing keys default to empty text and
		// false.
		SharedPreferences saveid = getSharedPreferences("saveid", Activity.MODE_PRIVATE); 
		String id = saveid.getString("id", "");
		String password = saveid.getString("password", "");

		boolean checkidPassword = saveid.getBoolean("check_id", false);
		if (checkidPassword) {
			savePasswordBox.setChecked(true);
			idField.setText(id);
			passwordField.setText(password);
		}

		// The business checkbox keeps its state in a separate file, which onDestroy writes.
		SharedPreferences bizCheck = getSharedPreferences("checkBiz", Activity.MODE_PRIVATE); 
		boolean checkBizCheckBox = bizCheck.getBoolean("checkBiz", false);
		if (checkBizCheckBox) {bizCheckBox.setChecked(true);}

		// When network not connected, finish activity.
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo wifiNetwork = cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
		android.net.NetworkInfo mobileNetwork = cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE);
		android.net.NetworkInfo wiMaxNetwork = cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIMAX);

		// A null NetworkInfo means the device has no such network type. The first connected type
		// found sets networkAvailable.
		if (mobileNetwork != null && mobileNetwork.isConnected()) {networkAvailable = true;}
		else if (wifiNetwork != null && wifiNetwork.isConnected()) {networkAvailable = true;}
		else if (wiMaxNetwork != null && wiMaxNetwork.isConnected())  {networkAvailable = true;}
		else {
			networkAvailable = false;
		}

		if (networkAvailable) {
			findViewById(R.id.button_login).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// Shows the progress spinner from onCreateDialog on the main thread before
						// the worker starts. Every handler branch then closes it.
						showDialog(1);
						if (view.equals(findViewById(R.id.button_login))) {
							// Connect and Login block on the network, so they run on their own
							// thread. Any exception, such as a failed connect, ends in
							// msgLoginFailServer.
							new Thread(new Runnable()  {
								@SuppressWarnings("deprecation")
								public void run() {
									try {
										String password = passwordField.getText().toString();
										String id = idField.getText().toString();

										if((id.length()<3 || id.length()>13) || password.length()<3 || password.length()>13) {}

										// The checkbox picks the business or normal server
										// address, and both paths use
										// CheckServerInfo.getServerPort(). An existing KmsProto is
										// reconnected with Connect; otherwise getInstance(ip,
										// port) builds one.
										if(bizCheckBox.isChecked()) {
											kmsProto = KmsProto.getInstance();											
											// 사업자용 서버 주소로 연결한다.
											if (kmsProto == null) {kmsProto = KmsProto.getInstance(CheckServerInfo.getServerBizIp(), CheckServerInfo.getServerPort());}
											else {kmsProto.Connect(CheckServerInfo.getServerBizIp(), CheckServerInfo.getServerPort());}
										}
										else {
											kmsProto = KmsProto.getInstance();											
											// 일반 서버 주소로 연결한다.
											if (kmsProto == null) {kmsProto = KmsProto.getInstance(CheckServerInfo.getserverIp(), CheckServerInfo.getServerPort());}
											else {kmsProto.Connect(CheckServerInfo.getserverIp(), CheckServerInfo.getServerPort());}
										}

										// 313 opens the host list and 337 opens the business
										// second-login screen. 352 and 353 also open the host list
										// after flagging the instance as expired or business. -1
										// reports a server failure, and every other code a wrong
										// ID or password.
										short resultCode = kmsProto.Login(id, password);

										if (resultCode == 313) {
											// Each success branch queues its message first and
											// then saves or clears the stored ID and password
											// according to the save box, committing synchronously
											// on this worker thread.
											handler.sendEmptyMessage(msgOpenLogin);
											SharedPreferences saveid = getSharedPreferences("saveid", Activity.MODE_PRIVATE);
											SharedPreferences.Editor editid = saveid.edit();
											if (savePasswordBox.isChecked()) {
												editid.putString("id", id);
												editid.putString("password", password);
												editid.putBoolean("check_id", true);
											}
											else {
												editid.putString("id", "");
												editid.putString("password", "");
												editid.putBoolean("check_id", false);
											}
											editid.commit();
										}
										else if(resultCode == 337) {
											handler.sendEmptyMessage(msgOpenBizLogin);
											SharedPreferences saveid = getSharedPreferences("saveid", Activity.MODE_PRIVATE); 
											SharedPreferences.Editor editid = saveid.edit();
											if (savePasswordBox.isChecked()) {
												editid.putString("id", id);
												editid.putString("password", password);
												editid.putBoolean("check_id", true);
											}
											else {
												editid.putString("id", "");
												editid.putString("password", "");
												editid.putBoolean("check_id", false);
											}
											editid.commit();
										}
										// 기한만료 상태
										else if(resultCode == 352) {
											// The flag is set before the message is queued, so it
											// is already on the instance when RemoteListActivity
											// starts.
											kmsProto.setExpired(true);
											handler.sendEmptyMessage(msgOpenLogin);
											SharedPreferences saveid = getSharedPreferences("saveid", Activity.MODE_PRIVATE); 
											SharedPreferences.Editor editid = saveid.edit();
											if (savePasswordBox.isChecked()) {
												editid.putString("id", id);
												editid.putString("password", password);
												editid.putBoolean("check_id", true);
											}
											else {
												editid.putString("id", "");
												editid.putString("password", "");
												editid.putBoolean("check_id", false);
											}
											editid.commit();
										}
										// 사업자 상태
										else if(resultCode == 353) {
											// The business flag is likewise set before the host
											// list is opened.
											kmsProto.setBusiness(true);
											handler.sendEmptyMessage(msgOpenLogin);
											SharedPreferences saveid = getSharedPreferences("saveid", Activity.MODE_PRIVATE); 
											SharedPreferences.Editor editid = saveid.edit();
											if (savePasswordBox.isChecked()) {
												editid.putString("id", id);
												editid.putString("password", password);
												editid.putBoolean("check_id", true);
											}
											else {
												editid.putString("id", "");
												editid.putString("password", "");
												editid.putBoolean("check_id", false);
											}
											editid.commit();
										}
										// -1: no reply at all (JBlastSock keeps a failed connection quiet), so the server is down
										else if (resultCode == -1) {handler.sendEmptyMessage(msgLoginFailServer);}
										else {handler.sendEmptyMessage(msgLoginFailId);}
									}
									catch (Exception e) {handler.sendEmptyMessage(msgLoginFailServer);}
								}
							}, "Login-Thread").start();
						}
					}
				}
			);
		}
		else {
			// The message is handled after onCreate returns, so the server error toast shows even
			// though finish() follows.
			handler.sendEmptyMessage(msgLoginFailServer);
			finish();
		}
	}

	/**
	 * Runs on first launch and whenever the user comes back from a later screen, so every login
	 * attempt starts from the same state.
	 */
	@Override
	protected void onStart() {
		// 남아 있는 KmsProto 인스턴스를 지운다.
		if (KmsProto.getInstance() != null) {KmsProto.getInstance().remove();}
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Only a real finish removes KmsProto. A destroy for recreation keeps it.
		if (isFinishing() && KmsProto.getInstance() != null) {
			KmsProto.getInstance().remove();
		}

		// The form is saved on every destroy, not only after a successful login. Typed values are
		// kept when the save box is ticked and wiped when it is not.
		SharedPreferences saveid = getSharedPreferences("saveid", Activity.MODE_PRIVATE); 
		SharedPreferences.Editor editid = saveid.edit();

		if (savePasswordBox.isChecked()) {
			editid.putString("id", idField.getText().toString());
			editid.putString("password", passwordField.getText().toString());
			editid.putBoolean("check_id", true);
		}
		else {
			editid.putString("id", "");
			editid.putString("password", "");
			editid.putBoolean("check_id", false);
		}
		editid.commit();

		SharedPreferences checkBiz = getSharedPreferences("checkBiz", Activity.MODE_PRIVATE);
		SharedPreferences.Editor bizEdit = checkBiz.edit();
		bizEdit.putBoolean("checkBiz", bizCheckBox.isChecked());
		bizEdit.commit();

		super.onDestroy();
	}

	/**
	 * For id 1, builds a spinner with the login message that cannot be cancelled. The activity
	 * caches managed dialogs, so this runs again only after removeDialog(1). Success branches just
	 * cancel the spinner, and the next showDialog(1) reuses the same dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case msgOpenLogin:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.message_login_server));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				break; 
		}
		return progressDialog;
	}

	/**
	 * Created on the main thread with no Looper, so worker messages are handled there. The extras
	 * are read from the views at the moment the message is handled.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case msgOpenLogin:
					Intent intentRemoteList = new Intent(LoginActivity.this, RemoteListActivity.class);
					// The ID, password and business flag go to the next screen as the extras id,
					// pw and isBiz.
					intentRemoteList.putExtra("id", idField.getText().toString());
					intentRemoteList.putExtra("pw", passwordField.getText().toString());
					intentRemoteList.putExtra("isBiz", bizCheckBox.isChecked());
					startActivity(intentRemoteList);
					if (progressDialog != null) {progressDialog.cancel();}
					break;

				case msgLoginFailId:
					String errorId = getResources().getString(R.string.error_fail_id);
					Toast.makeText(LoginActivity.this, errorId, Toast.LENGTH_LONG).show();
					// The inline message appears only for a rejected ID or password, and it is
					// hidden again on a server failure.
					messageView.setVisibility(View.VISIBLE);						
					if(progressDialog != null) {
						progressDialog.dismiss();
						// Dismissing plus removeDialog drops the cached dialog, so the next
						// attempt builds a fresh one.
						removeDialog(1);
					}
					// Each failure branch removes the KmsProto instance, as onStart does, before
					// the user can tap login again.
					if (KmsProto.getInstance() != null) {KmsProto.getInstance().remove();}						
					break;

				case msgLoginFailServer:
					messageView.setVisibility(View.INVISIBLE);
					String error = getResources().getString(R.string.error_fail_server);
					Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
					if (progressDialog != null) {
						progressDialog.dismiss();
						removeDialog(1);
					}
					if (KmsProto.getInstance() != null) {KmsProto.getInstance().remove();}						
					break;

				case msgOpenBizLogin:
					Log.i("LoginActivity", "login biz!!!!");
					// Business accounts go to SecondLoginActivity with the same three extras.
					Intent intentBizRemoteList = new Intent(LoginActivity.this, SecondLoginActivity.class);
					intentBizRemoteList.putExtra("id", idField.getText().toString());
					intentBizRemoteList.putExtra("pw", passwordField.getText().toString());
					intentBizRemoteList.putExtra("isBiz", bizCheckBox.isChecked());
					startActivity(intentBizRemoteList);
					if (progressDialog != null) {progressDialog.cancel();}
					break;
			}
		}
	};
}
