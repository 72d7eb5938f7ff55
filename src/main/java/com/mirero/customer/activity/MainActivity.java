/*
 * Hosts the app's main web page from the asset index.html and forwards movie push broadcasts to it
 * through SmartBar.pushCallBack. Before registering itself in CacheActivity's list, it calls
 * CacheActivity.finishActivity. Back needs two presses within three seconds to leave: the first
 * press sets the static isExit and schedules a handler message that clears it. A Firebase instance
 * id is requested at start, and only its outcome is logged.
 */
package com.mirero.customer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mirero.customer.R;
import com.mirero.customer.utils.CacheActivity;
import com.mirero.customer.view.page.Page;

public class MainActivity extends BaseActivity {
    private static final int BACK_KEY_CLICK_MSG = 2;
    /**
     * Static, so its state is shared by every instance of this activity.
     */
    private static boolean isExit = false;
    private int animInIndex, animOutIndex;

    private Page activePage;

    /**
     * Built without a looper argument, it runs on the thread that creates the activity; it clears
     * isExit when the delayed back-key message arrives.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BACK_KEY_CLICK_MSG) {
                Log.i("wanda", "isExit = false");
                isExit = false;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The inherited webView and activePage refer to the same Page.
        webView = activePage = createWebView("file:///android_asset/page/view/index.html");

        animInIndex = getIntent().getIntExtra("animInIndex", 3);
        animOutIndex = getIntent().getIntExtra("animOutIndex", 2);
        animation(animInIndex, animOutIndex);

        // Called before this activity is added, so the activity it then adds is itself.
        CacheActivity.finishActivity();
        if (!CacheActivity.activityList.contains(this)) {
            CacheActivity.addActivity(this);
        }

        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("wandacoach.push.action.movie");
        registerReceiver(myReceiver, myIntentFilter);

        // The instance id result is not stored; success and failure are only logged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FirebaseInstanceId", "getInstanceId failed", task.getException());
                            return;
                        }

                        Log.d("FirebaseInstanceId", "getInstanceId succeeded");
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        activePage.onReload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replays the same animation indexes as onCreate.
        animation(animInIndex, animOutIndex);
    }

    @Override
    public void onBackPressed() {
        Log.i("wanda", String.valueOf(isExit));
        // The first press at t=0 sets isExit and shows the notice; a second press before t=3000 ms
        // finishes through super; after that the message resets isExit, and the next press counts
        // as a first press again.
        if (!isExit) {
            isExit = true;
            Toast.makeText(MainActivity.this, getResources().getString(R.string.msg_exit_notice), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(BACK_KEY_CLICK_MSG, 3000);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcasts without paramsJson are ignored.
            String message = intent.getStringExtra("paramsJson");
            if (message != null) {
                activePage.loadUrl("javascript:SmartBar.pushCallBack('" + escapeJs(message) + "');");
            }
        }
    };

    private Page createWebView(String url) {
        // The Page gets a null attribute set, opens its url, and is then added to viewContent to
        // fill it.
        Page webView = new Page(this, null);
        webView.openUrl(url);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layout = findViewById(R.id.viewContent);
        layout.addView(webView, params);
        return webView;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes go first so that the escapes added later are not escaped again; for example
        // a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
