/*
 * Builds a Tencent SDK share bundle and sends it to QQ or Qzone, reporting the outcome through
 * toasts from ShareListener. Type 0 goes to QQ: with a null url it makes an image-only share of a
 * locally saved copy of imgUrl, otherwise a link share with title, summary and preview image. Any
 * other type makes a Qzone link share. Each call replaces both static fields.
 */
package app.bootstrap;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.meltatec.CPC.R;

import java.util.ArrayList;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ShareUtils {

    public static Tencent tencent;
    public static ShareListener listener;

    public static void share(Context context, String shareAppID, String url, String title, String description, String imgUrl, int type) {
        tencent = Tencent.createInstance("YOUR_SHARE_APP_ID", context);
        // The listener is stored statically alongside the Tencent instance; every call overwrites
        // both, so only the latest share's listener is held.
        listener = new ShareListener(context, AppInfo.getAppName());

        Bundle params = new Bundle();
        if (type == 0) {
            if (url == null) {
                // In this branch imgUrl holds base64 image data; MediaSaver writes it out and the
                // returned local path goes in "imageLocalUrl" with req_type 5.
                params.putString("imageLocalUrl", MediaSaver.Companion.saveBase64Image(imgUrl));
                params.putString("appName", AppInfo.getAppName());
                params.putInt("req_type", 5);
                // context must be an Activity; any other Context makes this cast throw
                // ClassCastException.
                tencent.shareToQQ((Activity) context, params, listener);
            } else {
                params.putInt("req_type", 1);
                params.putString("title", title);
                //分享的消息摘要
                params.putString("summary", description);
                params.putString("targetUrl", url);
                //分享消息显示的预览图
                params.putString("imageUrl", imgUrl);
                params.putString("appName", AppInfo.getAppName());
                tencent.shareToQQ((Activity) context, params, listener);
            }
        } else {
            ArrayList<String> list = new ArrayList<>();
            list.add(imgUrl);
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", description);
            params.putString("targetUrl", url);
            // Qzone takes its preview images as a list, so the single imgUrl is wrapped in one.
            params.putStringArrayList("imageUrl", list);
            tencent.shareToQzone((Activity) context, params, listener);
        }
    }

    public static class ShareListener implements IUiListener {

        /**
         * Both arguments are ignored; callbacks rely only on ToastUtils.
         */
        public ShareListener(Context context, String appName) {
        }

        @Override
        public void onComplete(Object o) {
            // Each callback only shows a string resource; no result data from the SDK is
            // inspected.
            ToastUtils.show(R.string.share_finish);
        }

        @Override
        public void onError(UiError error) {
            ToastUtils.show(R.string.share_fail);
        }

        @Override
        public void onCancel() {
            ToastUtils.show(R.string.share_cancel);
        }
    }

}
