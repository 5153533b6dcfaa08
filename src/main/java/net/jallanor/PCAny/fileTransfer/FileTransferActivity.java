/*
 * Hosts two tabs, the PC file list (FileListActivityPC) and the phone file list
 * (FileListActivityMobile), each running as its own activity inside this TabActivity. onCreate
 * builds both tab indicators from one inflated layout, gives every tab the inactive colour and a
 * fixed height, then marks the first tab active. onTabChanged repeats the same repaint on every
 * switch, so only the current tab shows the active colour.
 */
package net.jallanor.PCAny.fileTransfer;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import net.jallanor.PCAny.R;

public class FileTransferActivity extends TabActivity implements OnTabChangeListener {

	TabHost tabHost;
	private String logTag = "FileTransferAcitivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Title bar 가리기
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		Log.i(logTag,"onCreate()");

		tabHost = getTabHost();

		// Registered before the tabs are added, so switches are repainted by onTabChanged.
		tabHost.setOnTabChangedListener(this); // tab에 변화가 생기면 수행될 동작(onTabChanged 구현)

		//intent 를 밑에 만든다.
		Intent pcIntent = new Intent(this, FileListActivityPC.class);
		pcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Intent mobileIntent = new Intent(this, FileListActivityMobile.class);
		mobileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		View pcTab = createTabView(tabHost.getContext(), "PC", getResources().getDrawable(R.drawable.file_desktop));
		tabHost.addTab(tabHost.newTabSpec("pc").setIndicator(pcTab).setContent(pcIntent));

		View mobileTab = createTabView(tabHost.getContext(), "MOBILE",getResources().getDrawable(R.drawable.file_mobile));
		tabHost.addTab(tabHost.newTabSpec("mobile").setIndicator(mobileTab).setContent(mobileIntent));
		float scale = getResources().getDisplayMetrics().density;
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#A3AFC9")); //비활성 텝 색상
			// 60 density-independent pixels turned into real pixels: at density 2.0 the tab
			// becomes 120 px high.
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (60*scale);
		}
		tabHost.getTabWidget().setCurrentTab(0);
		// Tab 0 is the PC tab, since it was added first.
		tabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor("#edf1f4")); //활성 텝 색상
	}

	@Override
	public void onTabChanged(String tabId) { //tab에 변화가 있을 때 수행될 동작
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#A3AFC9"));

		}
		// getCurrentTab returns the index in addTab order, which matches the child order of the
		// tab widget.
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#edf1f4")); // 누른 탭위젯의 활성색상 변화
	}

	//버튼의 이미지 표현하는 부분
	private static View createTabView(final Context context, final String text, Drawable icon) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_file_transfer_widget, null);
		TextView tv = (TextView) view.findViewById(R.id.tab_file_transfer_widget_text);
		tv.setText(text);

		ImageView imageicon = (ImageView)view.findViewById(R.id.tab_file_transfer_widget_icon);
		imageicon.setImageDrawable(icon);
		return view;
	}

}
