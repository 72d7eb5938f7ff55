/*
 * Hosts the app's H5 pages in a WebView and connects them to native code. openUrl is the entry
 * point. For movie-host URLs it first sends a background HTTP GET, and only if that succeeds does
 * it hand off to loadWebView on the main thread; otherwise it shows a bundled error page. The
 * WebViewClient sends payment-return, tel: and mailto: links to native activities and drives the
 * loading overlay through the isCurrentLoading flag. After each page finishes, it injects stored
 * user data and calls Global.init. Title-bar clicks and reloads are forwarded as Global.*
 * JavaScript calls, so every hosted page must define a Global object.
 */
package com.mirero.customer.view.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.mirero.customer.BuildConfig;
import com.mirero.customer.activity.ABaseActivity;
import com.mirero.customer.utils.CommonUtil;
import com.mirero.customer.utils.DataStorage;
import com.mirero.customer.utils.HttpRequester;
import com.mirero.customer.utils.LogUtil;
import com.mirero.customer.utils.NetworkUtil;
import com.mirero.customer.utils.SDKJsInterface;
import com.mirero.customer.utils.TitleBarListener;
import com.mirero.customer.view.component.Loading;
import com.mirero.customer.view.component.TitleBar;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements TitleBarListener so that a TitleBar passed to setTitleBar forwards its button clicks
 * here.
 */
@SuppressWarnings("deprecation")
public class Page extends WebView implements TitleBarListener {

	/**
	 * Created with the view, so it is bound to the constructing (UI) thread's looper; the probe
	 * thread in openUrl uses it to get back onto that thread.
	 */
	private Handler handler = new Handler();

	protected Context context;
	protected TitleBar titleBarView;

	/**
	 * Last URL given to openUrl. reloadCurUrl and loadWebView load this value, not their own
	 * argument.
	 */
	private String curUrl;
	/**
	 * True while the overlay is up for a movie page. It stops openUrl and onPageStarted from
	 * showing the overlay twice, and is cleared by the probe thread, onPageFinished or
	 * onReceivedError.
	 */
	private boolean isCurrentLoading;

	/**
	 * Armed in loadWebView and disarmed by clearLoadTimeoutTimer.
	 */
	private boolean isTimeout;
	private boolean shouldCheckTimeout;
	private SDKJsInterface sdkJsInterface = null;


	public Page(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		this.context = context;

		initWebViewParams();
		// Registered as "sdk", so page script reaches it as window.sdk. JavaScript was already
		// enabled by initWebViewParams just above.
		sdkJsInterface = new SDKJsInterface(context,this);
		this.addJavascriptInterface(sdkJsInterface, "sdk");
	}

	public SDKJsInterface getSdkJsInterface() {
		return sdkJsInterface;
	}

	// WebView配置
	private void initWebViewParams() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (BuildConfig.IS_DEBUG_MODEL) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		//WebView设置
		Page.this.setBackgroundColor(Color.TRANSPARENT);
		// Fixed 100% text zoom keeps the system font-size setting from rescaling page layouts.
		Page.this.getSettings().setTextZoom(100); // 字体大小
		this.getSettings().setJavaScriptEnabled(true); // 是否使用JavaScript
		this.setHorizontalScrollBarEnabled(false); // 设置水平滚动条
		this.setVerticalScrollBarEnabled(false); // 设置垂直滚动条

		this.getSettings().setDomStorageEnabled(true);

		// LOAD_NO_CACHE makes every load go to the network instead of reusing cached responses.
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//WebListener设置
		this.setOnLongClickListener(longClickListener);
		this.setWebChromeClient(webChromeClient);
		this.setWebViewClient(webViewclient);


		//Hybrid
		try {
			// Called through reflection inside the try, so any failure to find or invoke the
			// setter is only printed and construction continues.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Class<?> clazz = this.getSettings().getClass();
				Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
				if (method != null) {
					method.invoke(this.getSettings(), false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);

		}
	};
	/**
	 * Goes back through openUrl, so a movie URL is probed again; curUrl is null until openUrl has
	 * run once.
	 */
	public void reloadCurUrl() {
		openUrl(curUrl);
	}
	public void openUrl(final String url) {
		curUrl = url;
		if (isMovieUrl(url)) {
			LogUtil.d("-----------------movie begin-------------------");
			if (!isCurrentLoading) {
				isCurrentLoading =true;
				showLoading();
			}
			// The probe's only purpose is to see whether the host answers. The body is just
			// logged, and any exception, including the 10000 ms connect timeout, sends the user to
			// the offline page.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpRequester requester = new HttpRequester();
						requester.setConnectTimeout(10000);
						LogUtil.d(url);
						String ret = requester.doGet(url);
						LogUtil.d(url + "=" + ret);
						isCurrentLoading =false;
						closeLoading();
						// WebView methods must run on the UI thread, so the result of the worker
						// thread is posted through handler.
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadWebView(url);
							}
						});
					} catch (Exception e) {
						isCurrentLoading =false;
						closeLoading();
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadUrl("file:///android_asset/page/view/movie-wifi-error.html");
							}
						});
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			loadWebView(url);
		}
	}
	/**
	 * Loads curUrl, not url, so callers must go through openUrl or otherwise have curUrl set.
	 * Movie pages are loaded only when NetworkUtil reports a connection; otherwise the bundled
	 * offline page is shown.
	 */
	public void loadWebView(String url) {
		if (isMovieUrl(curUrl)) {
			LogUtil.d("-----------------movie begin-------------------1");
			if (NetworkUtil.isNetworkAvailable(context)) {
				LogUtil.d("-----------------movie begin-------------------2");
				shouldCheckTimeout = true;
				isTimeout = false;
				Runnable checkTimeoutRunnable = new Runnable() {
					@Override
					public void run() {
						loadUrl("file:///android_asset/page/view/movie-wifi-error.html");
					}
				};
				LogUtil.d("-----------------movie begin-------------------3");
				super.loadUrl(curUrl);
				LogUtil.d("-----------------movie begin-------------------4");
			} else {
				loadUrl("file:///android_asset/page/view/movie-wifi-error.html");
			}
		} else {
			super.loadUrl(curUrl);
		}
	}
	private WebViewClient webViewclient = new WebViewClient() {

		//处理重定向的Link
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Payment-return links are found by substring match anywhere in the URL. Each one
			// opens a new ABaseActivity showing a local page with no title-bar buttons. Returning
			// true stops the WebView from following the link itself.
			if (url.indexOf("app_back_paypal_cancel") != -1) {
				Intent intent = new Intent(Page.this.context, ABaseActivity.class);
				intent.putExtra("title", "PayPal");
				intent.putExtra("url", "file:///android_asset/page/view/paypal-cancel.html");
				intent.putExtra("titleBarType", 1);
				intent.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_NULL);
				intent.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
				intent.putExtra("lightBar", 1);
				intent.putExtra("animInIndex", 3);
				intent.putExtra("animOutIndex", 2);
				Page.this.context.startActivity(intent);
				return true;
			} else if (url.indexOf("app_back_paypal_pay") != -1) {
				Intent intent = new Intent(Page.this.context, ABaseActivity.class);
				// The query map is serialized to JSON and passed as the "param" extra. When the
				// opened page finishes loading, its onPageFinished hands that extra to
				// Global.init.
				Map<String, String> para = CommonUtil.getURLParamsMap(url);
				JSONObject json = new JSONObject((Map) para);
				intent.putExtra("title", "Your payment is Paying");
				intent.putExtra("url", "file:///android_asset/page/view/paypal-pay.html");
				intent.putExtra("titleBarType", 1);
				intent.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_NULL);
				intent.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
				intent.putExtra("lightBar", 1);
				intent.putExtra("animInIndex", 3);
				intent.putExtra("animOutIndex", 2);
				intent.putExtra("param", json.toJSONString());
				Page.this.context.startActivity(intent);
				return true;
			}else if (url.contains("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
				return true;
			}  else if (url.contains("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (isMovieUrl(url) && !isCurrentLoading) {
				isCurrentLoading =true;
				showLoading();
			}
			// Checkout pages show the overlay without setting isCurrentLoading. The delayed
			// runnable in onPageFinished closes it.
			if (url.contains("cmd=_express-checkout")||(url.contains("intent=checkout"))) {//主要判断是否为paypal 支付接口页面
				showLoading();
			}
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			if (isMovieUrl(url)) {
				isCurrentLoading =false;
				closeLoading();
			}
			// Delay before initializing the page is 100 ms, raised to 450 ms for the Meizu brand
			// or any movie page. For example, a movie page on any device waits 450 ms.
			int waitTime = 100;

			if ((android.os.Build.BRAND).contains("Meizu")) {
				waitTime = 450;
			}
			if (isMovieUrl(url)) {
				waitTime = 450;
			}

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Default data is pushed before Global.init, so init can already read it.
					closeLoading();
					setUserDefaultData(Page.this.context);  //外部参数
					// Casts the context to Activity and reads the launching intent's "param"
					// extra, which is injected as a raw JS argument.
					Intent intent = ((Activity) Page.this.context).getIntent();
					String param = intent.getStringExtra("param");
					if (param != null && !param.equals("")) {
						// As a regex replacement, "\\\\'" produces a backslash followed by a
						// quote, so each ' becomes \'.
						param = param.replaceAll("'", "\\\\'");
						loadUrl("javascript:Global.init(" + param + ");"); //有外部参数
					} else {
						loadUrl("javascript:Global.init();");  //无外部参数
					}
				}
			}, waitTime);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			Log.e("错误页面:", failingUrl + " ==>" + description);


			//电影 页面 错误
			if (isMovieUrl(failingUrl)) {
				isCurrentLoading =false;
				clearLoadTimeoutTimer();
				closeLoading();
				// Only host-lookup, I/O, connect and timeout errors swap in the offline page.
				// Other errors on a movie page just hide the overlay and leave the page as is.
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_IO || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
					loadUrl("file:///android_asset/page/view/movie-wifi-error.html");
				}
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
	};

	public void clearLoadTimeoutTimer() {
		shouldCheckTimeout = false;
	}
	/**
	 * Matches either scheme of the movie host anywhere in the string.
	 */
	private boolean isMovieUrl(String url) {
		if (url.contains("http://busmovie.net") || url.contains("https://busmovie.net")) {
			return true;
		}
		return false;
	}

	/**
	 * Returning true consumes every long press, so the WebView's default long-press handling never
	 * runs.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	};

	//设置默认值，给H5自行读取
	private void setUserDefaultData( Context context) {

		//用户数据
		String accessToken = DataStorage.getInstance().getString(context, "accessToken");
		// Values from DataStorage that are empty are left out of the map, so the page sees missing
		// keys rather than empty strings.
		String username = DataStorage.getInstance().getString(context, "username");
		String autoLoginCode = DataStorage.getInstance().getString(context, "autoLoginCode");

		String loginId = DataStorage.getInstance().getString(context, "loginId");
		//设备ID
		String deviceId = DataStorage.getInstance().getString(context, "deviceId");
		//推送用的唯一标识ID
		String pushToken = DataStorage.getInstance().getString(context, "pushToken");

		int isLogin = DataStorage.getInstance().getInt(context, "isLogin");

		Map<String, String> map = new HashMap<>();

		/**
		 *添加 apiUrlRoot/trackerLogUrl  属性
		 */
		String trackerLogUrl = "https://track.tracker-service.example/api/v1/";
		String apiUrlRoot = "https://www.coach-service.example/api/";

		if (!TextUtils.isEmpty(apiUrlRoot))  map.put("apiUrlRoot", apiUrlRoot);

		if (!TextUtils.isEmpty(trackerLogUrl)) map.put("trackerUrlRoot", trackerLogUrl);

		if (!TextUtils.isEmpty(accessToken)) map.put("accessToken", accessToken);
		if (!TextUtils.isEmpty(autoLoginCode)) map.put("autoLoginCode", autoLoginCode);
		if (!TextUtils.isEmpty(username)) map.put("username", username);
		if (!TextUtils.isEmpty(loginId)) map.put("loginId", loginId);
		if (!TextUtils.isEmpty(deviceId)) map.put("deviceId", deviceId);
		if (!TextUtils.isEmpty(pushToken)) map.put("pushToken", pushToken);

		if (!TextUtils.isEmpty(String.valueOf(isLogin))) {
			// isLogin is always sent, as the decimal text of the stored int.
			map.put("isLogin", String.valueOf(isLogin));
		} else {
			map.put("isLogin", String.valueOf(0));
		}


		JSONObject json = new JSONObject((Map) map);
		// 转义后再放入JS单引号字符串
		String param = json.toString().replace("\\", "\\\\").replace("'", "\\'");
		loadUrl("javascript:Global.setDefaultData('" + param + "');");
	}

	/**
	 * Pushes default data first, then passes the stored "backData" to Global.onReload, then
	 * removes it so it is delivered only once. If getString returns null, String.valueOf sends the
	 * text "null".
	 */
	public void onReload() {
		setUserDefaultData(context);

		String jsonStringBackData = String.valueOf(DataStorage.getInstance().getString(context, "backData"))
				.replace("\\", "\\\\").replace("'", "\\'");
		loadUrl("javascript:Global.onReload('" + jsonStringBackData + "');");

		DataStorage.getInstance().remove(context, "backData");
	}

	public void show() {
		Page.this.setVisibility(VISIBLE);
	}

	public void hide() {
		Page.this.setVisibility(GONE);
	}

	@Override
	public void onLeftBtnClick() {
		loadUrl("javascript:Global.onLeftBtnClick();");
	}

	@Override
	public void onRightBtnClick() {
		loadUrl("javascript:Global.onRightBtnClick();");
	}

	/**
	 * After registerListener, title-bar button clicks reach onLeftBtnClick and onRightBtnClick,
	 * which call the page's Global handlers.
	 */
	public void setTitleBar(TitleBar titleBarView) {
		this.titleBarView = titleBarView;
		this.titleBarView.registerListener(this);
	}

	public void showLoading() {
		Loading.showLoading(this.context,this);
	}

	/**
	 * Hides the overlay for this context no matter which path showed it, so the checkout and movie
	 * paths share one overlay.
	 */
	public void closeLoading(){
		Loading.hideLoading(this.context);
	}
}
