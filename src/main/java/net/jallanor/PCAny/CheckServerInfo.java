package net.jallanor.PCAny;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Fetches the server information (login server address and port, the newest app version) from
 * R.string.SERVER_URL, or R.string.SERVER_BIZURL for business accounts, and keeps it.
 * 
 * The answer is plain text, UTF-8, one "key=value" line each (blank lines and lines starting with
 * '#' are skipped):
 * server_ip           login server address
 * server_biz_ip       business login server address
 * server_port         login server port
 * version_code        the newest app version
 * force_update_below  the oldest app version that may still run; older ones must update
 */
public class CheckServerInfo {
	private static final String TAG = "CheckServerInfo";
	private static final int TIMEOUT = 5000;

	private static HashMap<String, String> serverInfo = null;

	/**
	 * @return true when the information was fetched; otherwise getHashMap() gives null
	 */
	public static boolean getServerInfo(Context context, boolean biz) {
		serverInfo = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(context.getString(biz ? R.string.SERVER_BIZURL : R.string.SERVER_URL));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "server info : HTTP " + connection.getResponseCode());
				return false;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					int eq = line.indexOf('=');
					if (line.startsWith("#") || eq <= 0)
						continue;
					map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			} finally {
				reader.close();
			}
			serverInfo = map;
			return true;
		} catch (IOException e) {
			Log.e(TAG, "server info : " + e.toString());
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	public static HashMap<String, String> getHashMap() {
		return serverInfo;
	}

	public static String getserverIp() {
		return get("server_ip");
	}

	public static String getServerBizIp() {
		return get("server_biz_ip");
	}

	public static int getServerPort() {
		return getInt("server_port");
	}

	/**
	 * @return the newest app version, 0 when unknown
	 */
	public static int getVersionCode() {
		return getInt("version_code");
	}

	/**
	 * @return true when versionCode is older than the oldest version that may still run
	 */
	public static boolean isMainForceUpdate(int versionCode) {
		return versionCode < getInt("force_update_below");
	}

	private static String get(String key) {
		HashMap<String, String> map = serverInfo;
		return map == null ? null : map.get(key);
	}

	private static int getInt(String key) {
		String value = get(key);
		try {
			return value == null ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
