/*
 * Hosts one web page in a Page view under a TitleBar, set up entirely from the launching intent's
 * extras: url, title, button types, loading, background and animation indices. onCreate registers
 * a broadcast receiver that forwards push updates into the page as a JavaScript call, and
 * onDestroy unregisters it, so the two must stay paired. Each resume refocuses and reloads the
 * page. The back key goes to the page's left-button handling.
 */
package com.mirero.customer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.mirero.customer.R;
import com.mirero.customer.utils.AndroidBug5497Workaround;
import com.mirero.customer.utils.CacheActivity;
import com.mirero.customer.view.component.Loading;
import com.mirero.customer.view.component.TitleBar;

public class ABaseActivity extends BaseActivity {
	// 默认跳转的动画参数
	private int animInIndex;
	private int animOutIndex;
	private String page = "";
	/**
	 * Acts only on the UPDATE_PUSH_INFO action registered in onCreate. A missing or empty type
	 * drops the broadcast; otherwise type, amount and balance are quoted into
	 * Global.pushNotification in the page.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			if (!TextUtils.isEmpty(type)){
				String amount = intent.getStringExtra("amount");
				String balance = intent.getStringExtra("balance");
				webView.loadUrl("javascript:Global.pushNotification('" + escapeJs(type) + "','" + escapeJs(amount) + "','" + escapeJs(balance) + "')");
			}
		}
	};

	// 转义JS单引号字符串中的特殊字符
	private static String escapeJs(String value) {
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again; for example it's becomes it\'s and a\b becomes a\\b. A null value
		// passes through String.valueOf and reaches the script as the text null.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mirero.customer.UPDATE_PUSH_INFO");
		// RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps out of this receiver.
		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		String title = this.getIntent().getStringExtra("title");
		int leftBtnType = this.getIntent().getIntExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
		int rightBtnType = this.getIntent().getIntExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
		String url = this.getIntent().getStringExtra("url");
		this.page = url;

		// 通过url截取页面名称
		try{
			// Keeps the last path segment, so a url ending in view/movie-detail.html gives
			// movie-detail.html. A missing url throws inside split and is caught, which leaves
			// page null.
			String[] linkArr = this.page.split("/");
			this.page = linkArr[linkArr.length-1];
		}catch(Exception e){
			e.printStackTrace();
		}

		boolean needLoading = this.getIntent().getBooleanExtra("needLoading", false);
		String messageId = this.getIntent().getStringExtra("messageId");
		// 默认背景
		int defaultBgResId = this.getIntent().getIntExtra("defaultBgResId", -1);
		ImageView imgDefaultBg = this.findViewById(R.id.imgDefaultBg);
		// -1 is the default when no background resource was passed; that case gets a plain light
		// grey fill.
		if (defaultBgResId == -1) {
			imgDefaultBg.setImageDrawable(new ColorDrawable(Color.parseColor("#EEEEEE")));
		}
		else {
			imgDefaultBg.setImageResource(defaultBgResId);
		}

		// 是否显示Loading
		if (needLoading) {
			RelativeLayout layout = this.findViewById(R.id.main_layout);
			Loading.showLoading(this, layout);
		}
		// 标题栏
		TitleBar commonTitleBar = this.findViewById(R.id.commonTitleBar);
		final View statusBar = this.findViewById(R.id.statusBar);
		if (leftBtnType == TitleBar.LEFT_BTN_TYPE_BACK) {
			commonTitleBar.setLeftBtn(R.drawable.title_back);
		}
		// An empty or missing title hides both the title bar and the status bar spacer, and the
		// page gets the full screen.
		if (!TextUtils.isEmpty(title)) {
			commonTitleBar.setTitle(title, false);
		}
		else {
			statusBar.setVisibility(View.GONE);
			commonTitleBar.hide();
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			statusBar.setVisibility(View.GONE);
		}
		
		// Any type not listed, including the RIGHT_BTN_TYPE_NULL default, leaves the right button
		// unset.
		switch (rightBtnType) {
			case TitleBar.RIGHT_BTN_TYPE_ADD:{
				commonTitleBar.setRightBtn(R.drawable.title_add);
				break;
			}
			case TitleBar.RIGHT_BTN_TYPE_CLEAN:
				commonTitleBar.setRightBtn("Clear");
				break;
			case TitleBar.RIGHT_BTN_TYPE_MOVIE_CHANGE:
				commonTitleBar.setRightBtn(R.drawable.btn_moive_change);
				break;
			case TitleBar.RIGHT_BTN_TYPE_DONE:
				commonTitleBar.setRightBtn("Done");
				break;
			case TitleBar.RIGHT_BTN_TYPE_TRACK_MAP:
				commonTitleBar.setRightBtn(R.drawable.track_map);
				break;
			default:
				break;
		}
		
		// Page组件
		this.webView = this.findViewById(R.id.commonPage);
		// 当前UA
		String useragent = webView.getSettings().getUserAgentString();
		// The marker suffix is appended to the device's own user agent, so the original string
		// stays at the front.
		webView.getSettings().setUserAgentString(useragent +" UBT/OCC Player/2.0/UBT-Android BUS_APP");
		webView.setTitleBar(commonTitleBar);
		webView.openUrl(url);

		// 动画值
		this.animInIndex = this.getIntent().getIntExtra("animInIndex", 3);
		this.animOutIndex = this.getIntent().getIntExtra("animOutIndex", 2);
		// Indices 3 and 2 are used when the caller passes none; BaseActivity.animation maps each
		// index to a transition resource.
		this.animation(this.animInIndex, this.animOutIndex);

		// 加入ACtivity缓存
		if (!CacheActivity.activityList.contains(this)) {
			CacheActivity.addActivity(this);
		}
		// 作用：解决webview在输入事件被弹出的输入法遮挡
		AndroidBug5497Workaround.assistActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs right after onCreate, so the page is reloaded every time the screen comes
		// back into view.
		webView.setFocusable(true);
		webView.requestFocus();
		webView.onReload();
	}


	@Override
	protected void onPause() {
		super.onPause();
		int animOut, animIn;
		// The exit transition shifts the stored indices by one, taking the out index minus one and
		// the in index plus one, and leaves zero unchanged. With the defaults 3 and 2 this calls
		// animation(1, 4).
		if (this.animOutIndex != 0) {
			animOut = this.animOutIndex - 1;
		}
		else {
			animOut = this.animOutIndex;
		}
		if (this.animInIndex != 0) {
			animIn = this.animInIndex + 1 ;
		}
		else {
			animIn = this.animInIndex;
		}
		this.animation(animOut, animIn);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so whether the screen closes depends on Page.onLeftBtnClick.
		webView.onLeftBtnClick();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
