/*
 * Shows a web page chosen by intent extras, with a title bar, background and transition animations
 * set up from those extras, and runs Google and Facebook sign-in for that page. The inherited
 * webView is the bridge: sign-in results and push broadcasts reach the page as calls to Global
 * JavaScript functions, with each value passed through escapeJs. Google sign-in starts in
 * doGoogleLogin and returns through onActivityResult under RC_SIGN_IN. Facebook sign-in starts in
 * doFacebookLogin and returns through every other request code to the callback manager. onCreate
 * must run initGoogleAuth and initFacebookAuth before either login can start, and onDestroy relies
 * on the trackers they create.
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.mirero.customer.R;
import com.mirero.customer.utils.AndroidBug5497Workaround;
import com.mirero.customer.utils.CacheActivity;
import com.mirero.customer.view.component.Loading;
import com.mirero.customer.view.component.TitleBar;

import java.util.Arrays;
import java.util.Iterator;

public class LoginActivity extends BaseActivity {

	private String page = "";
	/**
	 * Read from extras with defaults 3 and 2; onPause derives the leaving animation from them.
	 */
	private int animInIndex, animOutIndex;

	//google
	GoogleSignInClient mGoogleSignInClient;

	/**
	 * Marks the Google sign-in result in onActivityResult; a result with any other request code
	 * goes to the Facebook callback manager.
	 */
	private static final int RC_SIGN_IN = 9001;
    /*google*/

	//facebook
	private CallbackManager facebookCallbackManager;
	/**
	 * Created in initFacebookAuth and stopped in onDestroy, so onDestroy depends on
	 * initFacebookAuth having run.
	 */
	private ProfileTracker profileTracker;
	private AccessTokenTracker accessTokenTracker;
	/*facebook*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		//注册push接收事件
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.mirero.customer.UPDATE_PUSH_INFO");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, myIntentFilter);

		String title = getIntent().getStringExtra("title");
		int leftBtnType = getIntent().getIntExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
		int rightBtnType = getIntent().getIntExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
		String url = getIntent().getStringExtra("url");
		// If url is null, split throws, the catch prints the trace, and page stays null.
		page = url;
		try{
			String[] urlTemp = url.split("/");
			// Keeps only the text after the last '/'.
			page =  urlTemp[urlTemp.length-1];
		}catch(Exception e){
			e.printStackTrace();
		}
		boolean needLoading = getIntent().getBooleanExtra("needLoading", false);
		getIntent().getStringExtra("messageId");

		int bg = getIntent().getIntExtra("defaultBgResId",-1);
		ImageView imgDefaultBg = findViewById(R.id.imgDefaultBg);
		// -1 is the default that means no background resource was passed, so a plain light grey
		// colour is drawn instead.
		if(bg == -1){
			imgDefaultBg.setImageDrawable(new ColorDrawable(Color.parseColor("#EEEEEE")));
		}else{
			imgDefaultBg.setImageResource(bg);
		}

		if(needLoading){
			 Loading.showLoading(this,findViewById(R.id.main_layout));
		}
		
		TitleBar titleBar = findViewById(R.id.commonTitleBar);
		View statusBar = findViewById(R.id.statusBar);
		// Only the back type sets a back button; any other value leaves the left button unset.
		switch(leftBtnType){
			case TitleBar.LEFT_BTN_TYPE_BACK:
				titleBar.setLeftBtn(R.drawable.title_back);
				break;
		}
		
		// A null or empty title hides both the status bar view and the title bar.
		if(!TextUtils.isEmpty(title)){
			titleBar.setTitle(title, false);
		}else{
			statusBar.setVisibility(View.GONE);
			titleBar.hide();
		}
			
		// Below KitKat the status bar view is always hidden, whatever the title.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
			statusBar.setVisibility(View.GONE);
		}

		// The null type and unknown values leave the right button unset.
		switch(rightBtnType){
			case TitleBar.RIGHT_BTN_TYPE_NULL:
				break;
			case TitleBar.RIGHT_BTN_TYPE_ADD:
				titleBar.setRightBtn(R.drawable.title_add);
				break;
			case TitleBar.RIGHT_BTN_TYPE_CLEAN:
				titleBar.setRightBtn("Clear");
				break;
			case TitleBar.RIGHT_BTN_TYPE_MOVIE_CHANGE:
				titleBar.setRightBtn(R.drawable.btn_moive_change);
				break;
			case TitleBar.RIGHT_BTN_TYPE_DONE:
				titleBar.setRightBtn("Done");
				break;	
		}
		webView = findViewById(R.id.commonPage);
		// The title bar is handed to the page view before the url is opened.
		webView.setTitleBar(titleBar);
		webView.openUrl(url);	

		animInIndex = getIntent().getIntExtra("animInIndex", 3);
		animOutIndex = getIntent().getIntExtra("animOutIndex", 2);
		animation(animInIndex, animOutIndex);

		// The activity is added to the shared list only once, even if onCreate runs again for the
		// same instance.
		if (!CacheActivity.activityList.contains(this)) {
			CacheActivity.addActivity(this);
		}
		AndroidBug5497Workaround.assistActivity(this);

		//google auth
		initGoogleAuth();

		//facebook auth
		initFacebookAuth();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		webView.setFocusable(true);
		webView.requestFocus();
		// Reloads the page each time the activity returns to the foreground.
		webView.onReload();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		// Nonzero indexes shift by one in opposite directions and swap places; with the defaults 3
		// and 2 this calls animation(1, 4), while a zero index stays zero.
		int outIndex = animOutIndex != 0 ? animOutIndex - 1 : animOutIndex;
		int inIndex = animInIndex != 0 ? animInIndex + 1 : animInIndex;
		animation(outIndex, inIndex);
	}

	@Override
	public void onBackPressed() {		
		// Back is handed to the page's left-button handling and super is not called, so back never
		// finishes the activity directly here.
		webView.onLeftBtnClick();
	}

	/**
	 * Broadcasts without a type are ignored; a missing amount or balance makes escapeJs return
	 * null, and string concatenation then puts the text null between the quotes.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			if (!TextUtils.isEmpty(type)) {
				String amount = intent.getStringExtra("amount");
				String balance = intent.getStringExtra("balance");
				webView.loadUrl("javascript:Global.pushNotification('" + escapeJs(type) + "','" + escapeJs(amount) + "','" + escapeJs(balance) + "')");
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RC_SIGN_IN is read as a Google result; every other code, cancelled ones included,
		// goes to Facebook.
		switch(requestCode){
			case RC_SIGN_IN:
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
				handleGoogleSignInResult(task);
				break;
			default:
				facebookCallbackManager.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	@Override
	protected void onDestroy(){
		unregisterReceiver(mReceiver);
		super.onDestroy();
		// The receiver is unregistered before super.onDestroy, and the trackers are stopped after
		// it.
		profileTracker.stopTracking();
		accessTokenTracker.stopTracking();
	}

    /**
	 * 初始化 google 登录
	 */
	void initGoogleAuth(){
		// Requesting an ID token for the client id from resources, plus the email, is what fills
		// getIdToken and getEmail in handleGoogleSignInResult.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.google_login_client_id))
				.requestEmail()
				.build();

		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
	}

	/**
	 * 启动 google 登录
	 */
	public void doGoogleLogin(){
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		// The result comes back to onActivityResult under RC_SIGN_IN.
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	/**
	 * On success, sends the page status 0 with the account fields; on an ApiException, sends
	 * status 1 alone. Both go to Global.onGoogleLoginData as one JSON string in single quotes.
	 */
	private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			Log.i("wanda", "google account:"+ account.getId());
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("status", 0);
			jsonObject.put("googleId", account.getId());
			jsonObject.put("token", account.getIdToken());
			jsonObject.put("fullName", account.getDisplayName());
			jsonObject.put("firstName", account.getGivenName());
			jsonObject.put("lastName", account.getFamilyName());
			jsonObject.put("email", account.getEmail());
			// 调用H5 函数
			webView.loadUrl("javascript:Global.onGoogleLoginData('"+escapeJs(jsonObject.toJSONString())+"')");

		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			Log.i("wanda", "google signInResult:failed code=" + e.getStatusCode());
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("status", 1);
			// The failure payload is only {"status":1}, which holds no quote or backslash, so it
			// goes out unescaped.
			webView.loadUrl("javascript:Global.onGoogleLoginData('"+jsonObject.toJSONString()+"')");
		}
	}

	/**
	 * 调用facebook 登录
	 */
	public void doFacebookLogin(){
		// The result arrives in onActivityResult under a request code other than RC_SIGN_IN and
		// reaches the callback registered in initFacebookAuth.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	void initFacebookAuth(){
		// Adds logging of the SDK's Graph requests.
		FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
		// Must exist before registerCallback and before any login result arrives in
		// onActivityResult.
		facebookCallbackManager = CallbackManager.Factory.create();
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				// The profile is null after a logout, and its name may be null.
				Log.i("wanda", "profile:" + (currentProfile != null ? currentProfile.getName() : null));
			}
		};
		// Its change callback does nothing; it is kept so onDestroy can stop it.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken) {

			}
		};
		// Only onSuccess reaches the page; a cancel or an error is logged and the page is told
		// nothing.
		LoginManager.getInstance().registerCallback(facebookCallbackManager
                , new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						handleFacebookSignInResult(loginResult);
					}

					@Override
					public void onCancel() {
						Log.i("wanda", "cancel facebook login");
					}

					@Override
					public void onError(FacebookException error) {
						Log.i("wanda", "facebook login fail error ="+error.getMessage());
					}
				});
	}

	/**
	 * Fetches the user's own profile with the login's access token, then sends status 0, the
	 * token's user id and the profile name to Global.onFacebookLoginData. A Graph error or a
	 * non-200 response sends nothing.
	 */
	private void handleFacebookSignInResult(final LoginResult loginResult) {
		GraphRequest request = GraphRequest.newMeRequest(
				loginResult.getAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(
							org.json.JSONObject object,
							GraphResponse response) {
						try {
							if (response.getError() != null) {
								// handle error
								Log.i("wanda", "*****************************"+response.getError());
							} else {
								if (response.getConnection().getResponseCode() == 200) {
									Iterator<String> keys = object.keys();
									while (keys.hasNext()) {
										String key = keys.next();
										// Logs every returned field as key=value.
										String value = object.getString(key);
										Log.i("wanda", key + "=" + value + "  ");
									}
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("status", 0);
									jsonObject.put("id", loginResult.getAccessToken().getUserId());
									// A profile without "name" makes getString throw; the outer
									// catch prints it and the page gets no call.
									jsonObject.put("name", object.getString("name"));
									Log.i("wanda", jsonObject.toJSONString());
									// 调用H5 函数
									webView.loadUrl("javascript:Global.onFacebookLoginData('"+escapeJs(jsonObject.toJSONString())+"')");
								}

							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
		// Runs the request in the background; onCompleted is called later.
		request.executeAsync();
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal.
	private static String escapeJs(String value) {
		// A null value stays null, so the call site prints the text null.
		if (value == null) {
			return null;
		}
		// Backslashes are escaped first so that the backslashes added for quotes and line breaks
		// are not doubled; for example it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
}
