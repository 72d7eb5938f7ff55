package com.mirero.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.mirero.customer.R;
import com.mirero.customer.utils.CacheActivity;
import com.mirero.customer.utils.DateUtil;
import com.mirero.customer.utils.LogUtil;
import com.mirero.customer.utils.LoginManager;
import com.mirero.customer.utils.VersionCheck;
import com.mirero.customer.view.component.TitleBar;

import java.util.Calendar;

public class LauncherActivity extends AppCompatActivity {
	/**
	 * Marks the detail page started from a busapp link, so that its return in onActivityResult
	 * opens MainActivity.
	 */
	private final static int REQUEST_CODE_TO_MOVIE_DETAIL = 999;
	private TextView tv_version;
	private TextView tv_copyright;
	private Context mContext;
	/**
	 * Shared singleton; the anonymous listener set on it in onCreate holds a reference to this
	 * activity.
	 */
	private VersionCheck versionCheck = null; // 版本检查
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);

		mContext=this;
		tv_version=findViewById(R.id.tv_version);
		tv_copyright = findViewById(R.id.tv_copyright);
		setVersion();
		if(getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// 加入缓存中
		if (!CacheActivity.activityList.contains(this)) {
			CacheActivity.addActivity(this);
		}
		// 版本检查
		versionCheck = VersionCheck.getInstance();
		versionCheck.setVersionCheckListener(new VersionCheck.VersionCheckListener() {
			@Override
			public void skipBtnClick() {
				// 进入首页前也要检测是否登录
				LoginManager.getInstance().checkLogin(mContext);
			    handler.sendEmptyMessage(0);
			}
		});
		// Message 2 only starts the version request. Entering the app waits for skipBtnClick to
		// send message 0.
		handler.sendEmptyMessage(2);
	}

	private void enterApp() {
		// 判断是不是从唤醒app
		Uri uri = this.getIntent().getData();
		// A busapp link with code A1 and categoryTitle Kids-ubt-and-Family%20Films opens the
		// detail page with the title Kids&Family Films. A link missing either parameter opens the
		// main page.
		if (uri != null && uri.getScheme().equals("busapp")) {
			// 跳转到详情
			String code = uri.getQueryParameter("code");
			String categoryTitle = uri.getQueryParameter("categoryTitle");
			if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(categoryTitle)) {
				// replaceAll takes regular expressions, but neither pattern has special
				// characters, so both act as plain text replacements.
				this.openWebViewPage(code, categoryTitle.replaceAll("-ubt-and-", "&").replaceAll("%20", " "));
			}
			else {
				this.openMainPage();
			}
		}
		else if(uri != null && uri.getHost().equals("www.busapp.example")){
			// Links on the web host are resolved through Firebase, which routes on to a target
			// page or to the main page.
			this.getDeepLink();
		}
		else {
			// 跳转主页
			this.openMainPage();
		}
	}

	private void setVersion() {
		try {
			String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			tv_version.setText("Version: "+versionName);
			
			String year = String.valueOf(DateUtil.getYear(Calendar.getInstance()));
			tv_copyright.setText(this.getString(R.string.text_copy_right,year));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the detail page started from a busapp link returns with this code.
		if (requestCode == REQUEST_CODE_TO_MOVIE_DETAIL) {
			this.startActivity(new Intent(this,MainActivity.class));
			CacheActivity.finishActivity();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The version dialog stays over a paused splash screen and is closed with it.
		versionCheck.closeAlertDialog();
	}

	/******************************************** Events *****************************************/
	// 直接打开详情页
	private void openWebViewPage(String code, String categoryTitle) {
		JSONObject obj = new JSONObject();
		obj.put("code", code);
		obj.put("categoryTitle", categoryTitle);
		Intent intent = new Intent(this, ABaseActivity.class);
		// These extras follow what ABaseActivity reads, and the empty title makes it hide its
		// title bar. Code and categoryTitle travel as a JSON string in the param extra.
		intent.putExtra("url", "http://movies.example//bus_app/view/movie-detail.html");
		intent.putExtra("title", "");
		intent.putExtra("titleBarType", 0);
		intent.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
		intent.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
		intent.putExtra("param", obj.toJSONString());
		intent.putExtra("lightBar", 0);
		intent.putExtra("animInIndex", 3);
		intent.putExtra("animOutIndex", 2);
		this.startActivityForResult(intent, REQUEST_CODE_TO_MOVIE_DETAIL);
	}
	// 打开主页
	private void openMainPage() {
		// Handler() binds to the calling thread's looper, which is the main thread here, so the
		// start runs there 1500 ms later.
		new Handler().postDelayed(new Runnable(){
		    public void run() {

				Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
				LauncherActivity.this.startActivity(intent);
				CacheActivity.finishActivity();
		    }
	   }, 1500);
	}

	// 获取用户唤醒数据
	private void getDeepLink() {
		// Get deep link from result (may be null if no link is found)
		// 启动Google首要的analytics
		FirebaseAnalytics.getInstance(this);
		// Listeners registered with an activity are removed when it stops, so a lookup that
		// finishes after that routes nowhere.
		FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
				.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(PendingDynamicLinkData data) {
						// 如果没有唤醒链接，那么这个data是null
						if (data != null) {
							Uri uriData = data.getLink();
							LogUtil.i("UriData:" + uriData.toString());
							String targetPage = uriData.getQueryParameter("target");
							LogUtil.i("targetUriData:" + targetPage);
							if (targetPage != null) {
								// The target parameter names a page without its extension, so
								// target=ad-info becomes ad-info.html and opens the ad points
								// page.
								LauncherActivity.this.targetPage(targetPage + ".html");
							}
							else {
								openMainPage();
							}
						}
						else {
							openMainPage();
						}
					}
				})
			.addOnFailureListener(this, new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					// A failure is logged and leads to the main page.
					LogUtil.e("getDynamicLink:onFailure");
					openMainPage();
				}
		});
	}
	// 定位
	public void targetPage(String page ) {
		// Any page other than the two promotion pages falls back to the main page.
		switch (page) {
			case "ad-info.html": {
				this.openAdInfoPage();
				break;
			}
			case "verification-successful.html": {
				this.openVerificationPage();
				break;
			}
			default: {
				this.openMainPage();
				break;
			}
		}
	}
	// 验证
	private void openVerificationPage() {
		Intent intent = new Intent(this, ABaseActivity.class);
		// A local asset page shown with an empty title, so ABaseActivity hides its title bar;
		// animation indices 7 and 8 are passed.
		String url = "file:///android_asset/page/view/promotions/verification-successful.html";
		intent.putExtra("url", url);
		intent.putExtra("title", "");
		intent.putExtra("titleBarType", 0);
		intent.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
		intent.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
		intent.putExtra("lightBar", 1);
		intent.putExtra("animInIndex", 7);
		intent.putExtra("animOutIndex", 8);
		// The main page opens first, under the promotion page.
		this.startActivity(new Intent(this, MainActivity.class));
		this.startActivity(intent);
		CacheActivity.finishActivity();
	}
	// 打开广告积分页
	private void openAdInfoPage() {
		Intent intent = new Intent(this, ABaseActivity.class);
		String url = "file:///android_asset/page/view/promotions/ad-point-gift.html";
		intent.putExtra("url", url);
		intent.putExtra("title", "");
		intent.putExtra("titleBarType", 0);
		intent.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
		intent.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
		intent.putExtra("lightBar", 1);
		intent.putExtra("animInIndex", 7);
		intent.putExtra("animOutIndex", 8);
		// The main page opens first, under the promotion page.
		this.startActivity(new Intent(this, MainActivity.class));
		this.startActivity(intent);
		CacheActivity.finishActivity();
	}

	// 处理跳转
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				enterApp();
				break;

			case 2:
				versionCheck.checkAppVersionRequest(mContext);
				break;
			}

			return false;
		}
	});
}
