/*
 * Asks for a second access code after login and checks it with KmsProto.secondLogin on a worker
 * thread. On success, it opens RemoteListActivity with the login id, the entered code as pw, and
 * the business flag. The spinner from onCreateDialog is shown before the thread starts and is
 * cancelled on the UI thread when the answer arrives. On failure, a toast appears and the user
 * stays on this screen to try again.
 */
package net.jallanor.PCAny.UI;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import net.jallanor.PCAny.KmsProto;
import net.jallanor.PCAny.R;

/**
 * SecondLoginActivity 클래스. 
 * SecondLogin 화면을 처리한다.
 */
public class SecondLoginActivity extends Activity {

	KmsProto kmsProto;
	EditText accessCodeInput;
	private ProgressDialog progressDialog; //접속시 대기화면 출력을 위하여 사용
	private String loginId; 
	private String loginPassword; 
	private boolean business; //set businessUserFlag
	final String logTag = "SecondLoginActivity";
	/**
	 * Written by the worker thread and read in the UI callback that thread posts after writing it.
	 * An UnsupportedEncodingException leaves the value from the previous attempt.
	 */
	boolean secondLoginOk = false;
	private final int loginDialogId = 1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.authentication_key);
		
		// Permits disk and network access on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		kmsProto = KmsProto.getInstance();

		Intent i = getIntent();		
		// Passed on unchanged to RemoteListActivity, except pw, which is replaced there by the
		// access code.
		loginId	= i.getExtras().getString("id");
		loginPassword	= i.getExtras().getString("pw");
		business = i.getExtras().getBoolean("isBiz");
		
		TextView tv_pwinfo = (TextView) findViewById(R.id.tv_pwinfo);
		tv_pwinfo.setText(getResources().getString(R.string.secondPW_info));
		TextView tv_pw = (TextView) findViewById(R.id.tv_pw);
		tv_pw.setText(getResources().getString(R.string.secondPW));

		accessCodeInput = (EditText) findViewById(R.id.edittext_accesscode);

		ImageButton connect = (ImageButton) findViewById(R.id.button_connect);

		connect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read on the UI thread before the worker starts, so the worker never touches the
				// view.
				final String accessCode = accessCodeInput.getText().toString();

				showDialog(loginDialogId);
				// The server is asked on a thread of its own; its answer is handled on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						try {
							secondLoginOk = kmsProto.secondLogin(accessCode);
						} catch (UnsupportedEncodingException e) {
							Log.e(logTag, e.toString());
						}
						runOnUiThread(new Runnable() {
							public void run() {
								if (secondLoginOk) {
									Intent i = new Intent(SecondLoginActivity.this, RemoteListActivity.class);
									i.putExtra("id", loginId); 
									i.putExtra("pw", accessCode); 
									i.putExtra("isBiz", business); 
									startActivity(i);
						
									if (progressDialog != null) {
										progressDialog.cancel();		
									}
						
								} else {
									if (progressDialog != null) {
										progressDialog.cancel();
									}
									Toast.makeText(SecondLoginActivity.this,
											R.string.toast_login_fail, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}, "SecondLogin-Thread").start();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Only loginDialogId builds a new dialog. Other ids return the field as it stands.
		case loginDialogId:
			progressDialog = new ProgressDialog(SecondLoginActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.message_login_server));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
			progressDialog.setCancelable(false);
			break;

		default:
			break;
		}
		return progressDialog;
	}
}
