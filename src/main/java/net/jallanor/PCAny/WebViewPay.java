package net.jallanor.PCAny;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the payment page (R.string.pay), posting the "id" and "pw" extras it is started with as
 * the form fields id and pw, the same way RemoteListActivity posts them to its web pages.
 */
public class WebViewPay extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		WebView webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		// pages the payment page opens stay in this view
		webView.setWebViewClient(new WebViewClient());

		Intent i = getIntent();
		try {
			String form = "id=" + URLEncoder.encode(i.getStringExtra("id"), "UTF-8")
					+ "&pw=" + URLEncoder.encode(i.getStringExtra("pw"), "UTF-8");
			webView.postUrl(getString(R.string.pay), form.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
	}
}
