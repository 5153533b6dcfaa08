/*
 * Checks an access code against the remote host through the shared RfbProto instance and, if the
 * code is accepted, opens the VNC canvas. onCreate wires the connect button only when a mobile,
 * Wi-Fi or WiMAX network is connected. Each tap starts an Auth-Thread that calls
 * authenticateResult and reports the outcome to handler as an int code. handleMessage runs on the
 * main thread and either starts VncCanvasActivity, prompts for a key, or shows a toast and
 * finishes. onDestroy releases the RfbProto instance when the screen closes for good.
 */
package net.jallanor.PCAny.UI;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.RfbProto;
import net.jallanor.PCAny.VncCanvasActivity;

import unnamed.AlertDialog2;

public class AuthenticationActivity extends Activity {

	private EditText accessCodeField;
	private InputMethodManager inputMethodManager;
	private RfbProto rfbProto;
	private ProgressDialog progressDialog;
	private final int msgOpenCanvas = 1;

	/**
	 * Handler codes are 2 for accepted, 3 for rejected, 4 for a server failure and 5 for an empty
	 * field. msgOpenCanvasAlt has the same value, 1, as msgOpenCanvas, which is the dialog id that
	 * onCreateDialog handles.
	 */
	private final int msgOpenCanvasAlt = 1;
	private final int msgAuthOk = 2;
	private final int msgWrongPassword = 3;
	private final int msgServerFailure = 4;
	private final int msgPromptKey = 5;

	/********************* Lifecycle management *****************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.authentication_key);

		// Lifts every StrictMode check on the main thread, so disk or network access there is not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Initialize variables
		accessCodeField = (EditText)findViewById(R.id.edittext_accesscode);
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		rfbProto = RfbProto.getInstance();

		// When network not connected -> shut down.
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo yields null for a network type the device lacks. Any one connected type
		// is enough, and mobile is tested first.
		android.net.NetworkInfo wifiNetwork = cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
		android.net.NetworkInfo mobileNetwork = cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE);
		android.net.NetworkInfo wiMaxNetwork = cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIMAX);

		boolean networkAvailable = false;
		if (mobileNetwork != null && mobileNetwork.isConnected()) {networkAvailable = true;}
		else if (wifiNetwork != null && wifiNetwork.isConnected()) {networkAvailable = true;}
		else if (wiMaxNetwork != null && wiMaxNetwork.isConnected())  {networkAvailable = true;}

		// Network is not reachable, so finish() app.
		if (networkAvailable) {
			findViewById(R.id.button_connect).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						if (view.equals(findViewById(R.id.button_connect))) {
							// The server call blocks, so it runs off the main thread and reports
							// back only through handler.
							new Thread(new Runnable()  {
								@SuppressWarnings("deprecation")
								public void run() 	{
									try {
										String accessCode = accessCodeField.getText().toString();
										if (accessCode.length() == 0) {
											handler.sendEmptyMessage(msgPromptKey);
										}
										else {
											// 0 means accepted and 1 means rejected. Any other
											// value sends no message and leaves the form as it is.
											switch (rfbProto.authenticateResult(accessCode)) {
												case 0: handler.sendEmptyMessage(msgAuthOk); break;																								
												case 1: handler.sendEmptyMessage(msgWrongPassword); break;
											}
										}
									}
									catch (Exception e) {
										Log.e("AuthenticationActivity", "[ERRO] Exception : " + e.toString());
										handler.sendEmptyMessage(msgServerFailure);
									}
								}
							}, "Auth-Thread").start();
						}
					}
				}
			);
		}
		else {
			// The message is handled only after onCreate returns, so the server error toast still
			// shows even though finish() follows.
			handler.sendEmptyMessage(msgServerFailure);
			finish(); 
		}
	}

	protected void onDestroy() {
		// isFinishing() is false when the activity is destroyed only to be recreated, so RfbProto
		// is kept in that case.
		if (isFinishing() && RfbProto.getInstance() != null) {
			RfbProto.getInstance().remove();
		}
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// Returning to this stopped screen, for example back from the canvas, closes it instead of
		// showing the form again.
		finish();
		super.onRestart();
	}

	/****************** User interface & integration ************************/

	public void showKeyPrompt() {
		String prompt = getResources().getString(R.string.message_input_authkey);
		AlertDialog2 keyPrompt = new AlertDialog2(this, prompt);
		if (keyPrompt.isShowing() == false) {keyPrompt.show();}
	}

	/**
	 * Builds a spinner that cannot be cancelled for id 1. Any other id returns whatever
	 * progressDialog already holds.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case msgOpenCanvas: 
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("로딩...");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				break; 
		}			
		return progressDialog;
	}

	public void closeActivity() {
		finish();
	}

	public void hideKeyboard() 	{
		inputMethodManager.hideSoftInputFromWindow(accessCodeField.getWindowToken(), 0);
	}

	/********************* Message handler **********************************/

	private Handler handler = new Handler() {
		// The handler is created with no Looper while the activity is built on the main thread, so
		// Auth-Thread messages are handled there. Field initialisers run before onCreate, so the
		// handler already exists when the button is wired.
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case msgOpenCanvasAlt:
					startActivity(new Intent (AuthenticationActivity.this, VncCanvasActivity.class));
					if (progressDialog != null) {progressDialog.cancel();}
					break;

				case msgAuthOk:
					hideKeyboard();
					startActivity(new Intent (AuthenticationActivity.this, VncCanvasActivity.class));
					if (progressDialog != null) {progressDialog.cancel();}
					break;

				case msgWrongPassword:
					String wrongPasswordMessage = getResources().getString(R.string.error_fail_password);
					Toast.makeText(AuthenticationActivity.this, wrongPasswordMessage, Toast.LENGTH_LONG).show();
					if (progressDialog != null) {progressDialog.cancel();}
					closeActivity();
					break;

				case msgServerFailure:
					String error = getResources().getString(R.string.error_fail_server);
					Toast.makeText(AuthenticationActivity.this, error, Toast.LENGTH_LONG).show();
					if (progressDialog != null) {progressDialog.cancel();}
					closeActivity();
					break;

				case msgPromptKey:
					showKeyPrompt();
					break;

				default: super.handleMessage(msg);
			}
		}
	};
}
