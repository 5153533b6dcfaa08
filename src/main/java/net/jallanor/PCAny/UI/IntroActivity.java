/*
 * Runs the full-screen intro. It asks for external storage read and write permission, then loads
 * server information on a background task and decides where to go next. Once nothing is missing,
 * or the permission request comes back with no denial, StartupTask calls
 * CheckServerInfo.getServerInfo and holds the screen for a second. Back on the main thread it
 * compares the installed version code with the server's. An outdated app gets an update dialog,
 * forced or skippable. A current app moves to LoginActivity if CheckServerInfo has a map loaded,
 * and otherwise gets a server error dialog that finishes the activity.
 */
package net.jallanor.PCAny.UI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import net.jallanor.PCAny.CheckServerInfo;
import net.jallanor.PCAny.R;
import net.jallanor.PCAny.jallanor.Jallanor_Protocol;

import unnamed.PermissionChecker;
import unnamed.UpdateDialog;

/**
 * 인트로 화면을 출력하는 액티비티. 
 */
@SuppressLint("Override")
public class IntroActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	private UpdateDialog dialog;
	/**
	 * Set by checkAppVersion when CheckServerInfo reports a mandatory update. It is never reset,
	 * and it picks which update dialog handleStartupResult shows.
	 */
	private boolean forceUpdate = false;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//전체 화면 보기
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.intro);
		// A false return means a permission request is pending, and StartupTask then starts from
		// onRequestPermissionsResult instead.
		if(requestPermissionsIfNeeded(this, 1, permissions)) {
			new StartupTask().execute();
		}
	}

	/**
	 * Skippable update dialog. Cancelling it continues to LoginActivity as if the version were
	 * current, while the button opens the store page, dismisses the dialog and finishes.
	 */
	private void showMarketDialogCancelable() {
		dialog = new UpdateDialog(IntroActivity.this);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				startActivity(new Intent(IntroActivity.this, LoginActivity.class));
				finish();
			}
		});
		dialog.setClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(Jallanor_Protocol.MARKET_ADDRESS));
					startActivity(intent);

					dialog.dismiss();
					finish();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		dialog.show();
	}

	private void showMarketDialogForced() {
		dialog = new UpdateDialog(IntroActivity.this);
		// The dialog cannot be cancelled, so the store button is the only way on, and this path
		// never reaches LoginActivity.
		dialog.setCancelable(false);
		dialog.setClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(Jallanor_Protocol.MARKET_ADDRESS));
					startActivity(intent);

					finish();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		dialog.show();
	}

	private boolean checkAppVersion() {
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
			Log.d("Intro", "dev, versionCode : " + versionCode);
			Log.d("Intro", "dev, AddonUtil.getVersionCode() : " + CheckServerInfo.getVersionCode());

			// An installed code equal to or above the server's counts as current. For example,
			// installed 40 against server 42 returns false, and forceUpdate becomes true only if
			// isMainForceUpdate(40) holds.
			if (versionCode >= CheckServerInfo.getVersionCode()) {return true;}
			else if (CheckServerInfo.isMainForceUpdate(versionCode)) {
				Log.d("Intro", "dev, isMainForceUpdate boolean : " + CheckServerInfo.isMainForceUpdate(versionCode));
				forceUpdate = true;
			}

			return false;
		}
		catch (NameNotFoundException e) {
			Log.d("Intro", "E : " + e.toString());
			Log.v("Intro", e.toString());
			return false;
		}
	}
	
	/** Returns the list of permissions \p permissions that are missing. */
	public static String[] filterMissingPermissions(Context activity, String ... permissions) {
		// Checks each permission with PermissionChecker and keeps those not granted, in the order
		// given. If READ is granted but WRITE is not, the result is just WRITE.
		List<String> missing = new ArrayList<>();
		if (activity != null) {
			for (String permission : permissions) {
				if (PermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {missing.add(permission);}
			}
			return missing.toArray(new String[missing.size()]);
		}
		else {return missing.toArray(new String[1]);}
	}

	/** Initiates a request for missing permissions; returns false if a request was made, true otherwise. */
	public static boolean requestPermissionsIfNeeded(Activity activity, int requestCode, String ... permissions) {
		String[] missing = filterMissingPermissions(activity, permissions);
		// Below JELLY_BEAN_MR2, with nothing missing, or once the activity is destroyed, no
		// request is made and true lets the caller carry on at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && missing.length > 0 && !activity.isDestroyed()) {
			ActivityCompat.requestPermissions(activity, missing, requestCode);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// One denial shows the notice and stops. An empty grantResults array, as when the
				// request is interrupted, passes the loop and starts StartupTask.
				for (int grant : grantResults) {
					if (grant == PackageManager.PERMISSION_DENIED) {
						showPermissionDeniedDialog();
						return;
					}
				}
				new StartupTask().execute();
				return;
			default:
				return;
		}
	}

	/** Handles permission denied event. */
	public void showPermissionDeniedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(getResources().getString(R.string.dialog_notice));
		builder.setMessage(getResources().getString(R.string.dialog_single_fail_permissions));
		builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
	    });
		builder.show();
	}

	/** Checks server information. */
	class StartupTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * doInBackground runs off the main thread and onPostExecute runs on it, so all dialogs and
		 * navigation happen in handleStartupResult.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {return loadServerInfo(params);}

		@Override
		protected void onPostExecute(Boolean result) {handleStartupResult(result);}

		protected Boolean loadServerInfo(Void ... params) {
			Boolean result = true;
			try {
				Log.d("Intro", "dev, getServerInfo");
				result = CheckServerInfo.getServerInfo(IntroActivity.this, false);
				// The pause follows the network call, so the intro lasts the fetch time plus one
				// second. It is skipped if getServerInfo throws.
				Thread.sleep(1000);// 인트로 화면을 1초간 유지한다.
			}
			catch (Exception e) {result = false;}

			if (result == false) {Log.d("Intro", "dev, getServerInfo error2");}
			return result;
		}

		protected void handleStartupResult(Boolean result) {
			// The decision rests on checkAppVersion and CheckServerInfo.getHashMap(). The version
			// check comes first, so an outdated app gets an update dialog whatever the map holds.
			if (checkAppVersion() == false) {
				if (forceUpdate) {showMarketDialogForced();}
				else {showMarketDialogCancelable();}
			}
			else {
				if (CheckServerInfo.getHashMap() != null) {
					Intent i = new Intent(IntroActivity.this, LoginActivity.class);
					IntroActivity.this.startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
				else {showServerErrorDialog();}
			}
		}
	}

	/** Handles un-loadable server info. */
	public void showServerErrorDialog() {
		// Reached when the app is current but no server map is loaded. Its only button finishes
		// the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(getResources().getString(R.string.dialog_notice));
		builder.setMessage(getResources().getString(R.string.error_fail_server));
		builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
	    });
		builder.show();
	}
}
