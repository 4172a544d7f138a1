/*
 * Shows an alert screen over the lock screen: the launching intent's cid, content and time extras
 * fill three text views over a cropped copy of the wallpaper. When a new intent is delivered to
 * this running instance, the screen is woken if it is off and the text is replaced. The OK handler
 * closes the screen, opens the app's entry activity and passes the intent's message extra to the
 * push plugin's stored JavaScript callback with code "2".
 */
package com.brinevex.cheways;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinevex.cheways.ggb.JSPushPlugin;
import com.brinevex.cheways.ggb.R;
import com.dcloud.android.annotation.Nullable;

import io.dcloud.PandoraEntry;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class LockActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//使得Activity全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| //当手机锁屏的时候显示
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|   //解除键盘锁
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|     //屏幕一直亮着
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.lock_layout);


        // A null bitmap leaves backImage unchanged.
        ImageView backImage = findViewById(R.id.backImage);
        Bitmap bitmap = getWallPaper();
        if(bitmap != null){
            backImage.setImageBitmap(bitmap);
        }
        showIntentContent(getIntent());
    }

    //当Activity被一个Intent打开的时候会调用
    @Override
    protected void onNewIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn())
        {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
            wl.acquire();
            //点亮屏幕.
            wl.release();//任务结束后释放.
        }
        // getIntent() now returns this alert, so disMiss reads "message" from the alert on screen.
        setIntent(intent);
        showIntentContent(intent);
    }

    //Activity接收Intent时候将Intent中的内容展示出来
    protected void showIntentContent(Intent intent) {
        TextView am = findViewById(R.id.alertCid);
        // A missing extra gives null, which setText shows as empty text.
        am.setText(intent.getStringExtra("cid"));
        am = findViewById(R.id.alertContent);
        am.setText(intent.getStringExtra("content"));
        am = findViewById(R.id.alertTime);
        am.setText(intent.getStringExtra("time"));
    }

    //响应ok键的点击时间，关闭当前Activity
    public void disMiss(View view) {
        // finish only marks the activity for closing, so the lines after it still run.
        finish();
        Intent launchIntent = new Intent( this,PandoraEntry.class );
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
        JSONArray newArray = new JSONArray();
        newArray.put("2");
        newArray.put(getIntent().getStringExtra("message"));
        // Uses JSPushPlugin's static webview and callback id, which that plugin must have set
        // before the button is pressed.
        JSUtil.execCallback(JSPushPlugin.receiveWebview, JSPushPlugin.receiveCallBackID, newArray, JSUtil.OK, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*取壁纸并按屏幕宽高比裁剪 */
    public Bitmap getWallPaper() {
        // The cast below expects the wallpaper drawable to be a BitmapDrawable.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
        Bitmap bm = ((BitmapDrawable) wallpaperDrawable).getBitmap();

        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        // Keeps the full height and takes a width of height*screenWidth/screenHeight from the left
        // edge, capped at the bitmap width: a 2160x1920 wallpaper on a 1080x1920 screen gives
        // 1920*1080/1920 = 1080, so a 1080x1920 crop. The multiplication runs before the division
        // to limit integer rounding.
        return Bitmap.createBitmap(bm, 0, 0, bm.getHeight()*widthPixels/heightPixels>bm.getWidth()?bm.getWidth():bm.getHeight()*widthPixels/heightPixels, bm.getHeight());
    }
}
