/*
 * Hosts an X5 web view that loads a URL read from preferences, exposes a LocationBridge to page
 * scripts, starts a high-accuracy AMap location request and listens for network changes. File
 * uploads the page asks for go through the WebChromeClient overrides to either an image-only
 * chooser or a camera-plus-file chooser. Both choosers use fileChooserRequestCode, and
 * onActivityResult hands the result to whichever pending callback is set, checking the Uri[]
 * callback first. The back key and the back icon step through web history before the app exits.
 */
package com.meltatec.CPC;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.meltatec.CPC.broadcast.NetBroadcastReceiver;
import com.meltatec.CPC.view.X5WebView;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import app.bootstrap.ActivityStack;
import app.bootstrap.AppStarter;
import app.bootstrap.PrefKeys;
import app.bootstrap.SpUtils;
import app.bootstrap.StringUtils;
import app.bootstrap.ToastUtils;
import com.meltatec.CPC.model.GlideEngineModel;
import app.location.LocationBridge;
import app.location.AmapLocationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, X5WebView.CallBack {
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 makes
     * the first press always exceed the 2000 ms window.
     */
    public long lastBackPressTime = 0L;
    public X5WebView webView;

    public TextView titleView;
    public ImageView backView;

    /**
     * Single-Uri callback from the openFileChooser path; it is cleared after a value is delivered.
     */
    public ValueCallback<Uri> fileUploadCallback;
    /**
     * Multi-Uri callback from onShowFileChooser, answered in handleFileChooserResult and then
     * cleared.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Set freshly on each launchFileChooser call; it is returned when a successful result carries
     * no data, which is the camera case.
     */
    public Uri cameraImageUri;
    /**
     * Both choosers use this one code, so onActivityResult tells them apart by which callback is
     * non-null, not by the code.
     */
    public int fileChooserRequestCode = 1;

    //声明AMapLocationClient类对象，定位发起端
    public AMapLocationClient locationClient = null;
    //声明定位回调监听器
    public AmapLocationListener locationListener = new AmapLocationListener();
    //声明AMapLocationClientOption对象，定位参数
    public AMapLocationClientOption locationOption = null;
    public NetBroadcastReceiver netBroadcastReceiver;
    /**
     * Set by registerNetworkReceiver and reset in onPause. It turns the onResume call that follows
     * onCreate's registration into a no-op.
     */
    public boolean netReceiverRegistered;

    @SuppressLint("MissingInflatedId")
    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on start and resizes the window when it appears, so page
        // inputs stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN

                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_main);
        //对activity进行管理
        ActivityStack.Statics.get().pushActivity(this);

        webView = findViewById(R.id.webView);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.iv_back);
        backView.setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        webView.setTvTitle(titleView);
        webView.setCallBack(this);
        // The stored URL goes through StringUtils.formatSQURL before loading.
        webView.loadUrl(StringUtils.formatSQURL(SpUtils.getString(PrefKeys.WEB_URL)));

        initLocation();
        netBroadcastReceiver = new NetBroadcastReceiver();
        //注册网络状态变化监听器
        registerNetworkReceiver();
        // Page scripts reach LocationBridge under the name "app".
        webView.addJavascriptInterface(new LocationBridge(this), "app");
        webView.setWebChromeClient(new WebChromeClient() {
            // Not an override: it is reached from setUploadCallbackWithType, stores the callback
            // and opens the image-only chooser.
            public void setUploadCallback(ValueCallback<Uri> uploadCallback) {
                fileUploadCallback = uploadCallback;
                openImageChooserFor(MainActivity.this);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Stores the callback for onActivityResult. Returning true tells the web view the
                // app will answer it later.
                MainActivity.this.filePathCallback = filePathCallback;
                launchFileChooserFor(MainActivity.this, fileChooserParams);
                return true;
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                super.openFileChooser(uploadMsg, acceptType, capture);
                fileUploadCallback = uploadMsg;
                setUploadCallbackWithType(fileUploadCallback, acceptType);
            }

            public void setUploadCallbackWithType(ValueCallback<Uri> uploadMsg, String acceptType) {
                fileUploadCallback = uploadMsg;
                setUploadCallback(fileUploadCallback);
            }
        });
    }

    /**
     * Initialises the AMap SDK before building the client. If the constructor throws,
     * locationClient stays null and the checks below skip the listener and the start, though the
     * option object is still built.
     */
    public final void initLocation() {
        new AppStarter().initAMap(this);
        //初始化定位
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置定位回调监听
        if (locationClient != null) {
            locationClient.setLocationListener(locationListener);
        }

        //初始化AMapLocationClientOption对象
        locationOption = new AMapLocationClientOption();

        //设置定位场景为签到
        locationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);

        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //只获取一次最新定位结果
        locationOption.setOnceLocationLatest(true);

        //设置定位间隔,单位毫秒
        locationOption.setInterval(3000);

        //返回地址信息
        locationOption.setNeedAddress(true);

        //允许模拟位置
        locationOption.setMockEnable(true);

        // Options must be applied before starting; the stop-then-start restarts a request that may
        // already be running.
        if (null != locationClient) {
            locationClient.setLocationOption(locationOption);
            //先停止再重新开始定位
            locationClient.stopLocation();
            locationClient.startLocation();
        }
    }

    public static void openImageChooserFor(MainActivity activity) {
        activity.openImageChooser();
    }

    public final void openImageChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        startActivityForResult(Intent.createChooser(i, "Image Chooser"), fileChooserRequestCode);
    }

    /**
     * Listens for Wi-Fi state, network state and connectivity changes. The flag keeps a second
     * call from registering the receiver twice.
     */
    public final void registerNetworkReceiver() {
        if (netReceiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(netBroadcastReceiver, filter);
        netReceiverRegistered = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == fileChooserRequestCode) {
            if (null == this.fileUploadCallback && null == MainActivity.this.filePathCallback) {
                return;
            }

            // A cancelled pick or a missing intent gives a null result.
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
            // The Uri[] callback wins: if both are set, only filePathCallback is answered here.
            if (MainActivity.this.filePathCallback != null) {
                handleFileChooserResult(requestCode, resultCode, intent);
            } else if (fileUploadCallback != null) {
                if (result != null) {
                    String path = GlideEngineModel.getRealFilePath(getApplicationContext(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    fileUploadCallback.onReceiveValue(uri);
                } else {
                    // Delivering null on cancel completes the page's pending request, so it is not
                    // left waiting.
                    fileUploadCallback.onReceiveValue(null);
                }
                // Cleared so a later result cannot reach a callback that was already answered.
                fileUploadCallback = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onDestroy() {
        ActivityStack.Statics.get().removeActivity(this);
        // Views are removed before destroy, and the field is nulled so nothing touches the
        // destroyed view afterwards.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        if (locationClient != null) {
            // Stops the running request before releasing the client.
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                long currentTime = System.currentTimeMillis();
                // Example: first press at t=10000 gives 10000 - 0 > 2000, so the toast shows and
                // 10000 is stored. A press at 11500 gives 1500 and exits; a press at 12500 gives
                // 2500 and shows the toast again.
                if (currentTime - lastBackPressTime > 2000) {
                    // The press_again_to_exit resource is formatted with the app name.
                    ToastUtils.show(String.format(StringUtils.getString(R.string.press_again_to_exit), StringUtils.getString(R
                            .string.app_name)));
                    lastBackPressTime = currentTime;
                } else {
                    System.exit(0);
                }
            }
            // Consumes the back key in every branch, so the default finish never runs.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * 暂停时
     * 注销广播接收器
     */
    @Override
    public void onPause() {
        super.onPause();
        // Resets the flag so that onResume registers the receiver again.
        if (netBroadcastReceiver != null) {
            unregisterReceiver(netBroadcastReceiver);
            netReceiverRegistered = false;
        }
    }

    /**
     * 当上下文激活时
     * 注册广播接收器
     */
    @Override
    public void onResume() {
        super.onResume();
        registerNetworkReceiver();
    }

    public static void launchFileChooserFor(MainActivity activity, WebChromeClient.FileChooserParams fileChooserParams) {
        activity.launchFileChooser(fileChooserParams);
    }

    public final void launchFileChooser(WebChromeClient.FileChooserParams fileChooserParams) {
        // Builds the photo directory Pictures/MyApp under public external storage, creating it if
        // needed.
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MyApp");
        if (!path.exists()) {
            path.mkdirs();
        }

        // Each launch gets a new IMG_<millis>.jpg name exposed through the FileProvider authority.
        // The camera app writes the image to that URI.
        cameraImageUri = FileProvider.getUriForFile(this, "com.meltatec.CPC.file.provider", new File(path.toString() + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg"));

        List<Intent> allIntents = new ArrayList<>();
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        // Each installed camera activity gets its own explicit intent carrying EXTRA_OUTPUT, so
        // whichever one the user picks writes to cameraImageUri.
        List<ResolveInfo> cameraActivities = packageManager.queryIntentActivities(takePhotoIntent, 0);
        for (ResolveInfo resolveInfo : cameraActivities) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent cameraIntent = new Intent(takePhotoIntent);
            cameraIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            cameraIntent.setPackage(packageName);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            allIntents.add(cameraIntent);
        }

        // 创建选择文件的Intent
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        if (fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0 && !"".equals(fileChooserParams.getAcceptTypes()[0])) {
            contentSelectionIntent.setType(fileChooserParams.getAcceptTypes()[0]);
        } else {
            contentSelectionIntent.setType("*/*"); // 允许选择所有MIME类型的文件
        }
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // 创建选择器，它会让用户选择是打开相机还是打开文件管理器
        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "选择操作");

        // 将相机Intent作为额外的Intent添加到选择器中
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

        // 启动选择器并处理结果
        startActivityForResult(chooserIntent, fileChooserRequestCode);
    }

    @TargetApi(Build.VERSION_CODES.BASE)
    @SuppressLint("InlinedApi")
    public final void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        // Runs only for the shared request code while the Uri[] callback is pending.
        if (requestCode == fileChooserRequestCode && filePathCallback != null) {
            Uri[] results = null;
            // Any result other than RESULT_OK leaves results null, which the page reads as
            // cancelled.
            if (resultCode == RESULT_OK) {
                // RESULT_OK with no Intent, or one without data and clip data, is taken as the camera
                // case: the photo went to cameraImageUri through EXTRA_OUTPUT and nothing comes back.
                if (data == null || (data.getData() == null && data.getClipData() == null)) {
                    results = new Uri[]{cameraImageUri};
                } else {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData(); // 获取剪辑数据
                    if (clipData != null) { // 检查剪辑数据是否为空

                        // ClipData holds multi-selection picks; each item's URI is copied in
                        // order.
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results[i] = clipData.getItemAt(i).getUri();
                        }

                    }
                    // A data string, when present, replaces the clip array. Example: two clip
                    // items plus a data string end as a one-element array holding the data string.
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // Both branches deliver results, null or not, and clear the callback so the next
            // chooser starts fresh.
            if (results != null) {
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            } else {
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        }
    }
}
