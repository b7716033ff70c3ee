/*
 * Implements a photo-picker ImageEngine on top of Glide and adds static image helpers. The engine
 * methods load a Uri into an ImageView or decode it to a Bitmap. LUban compresses a file in the
 * background and later writes the Base64 text of the result to the "base64" preference key, or ""
 * on failure, so readers must wait until compression ends. getRealFilePath turns a Uri into a file
 * path, and imageToBase64 encodes a file's bytes. One shared instance is created lazily by
 * getInstance.
 */
package com.meltatec.CPC.model;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.huantansheng.easyphotos.engine.ImageEngine;

import app.bootstrap.SpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class GlideEngineModel implements ImageEngine {
    public static GlideEngineModel instance;

    /**
     * Double-checked creation. The outer check skips locking once the instance exists. The inner
     * check stops two threads that both passed the outer check from creating two instances.
     */
    public static GlideEngineModel getInstance() {
        if (instance == null) {
            synchronized (GlideEngineModel.class) {
                if (instance == null) {
                    instance = new GlideEngineModel();
                }
            }
        }
        return instance;
    }

    public static void beginCrop(Activity activity, Uri source) {
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
    }

    public static void LUban(Context context,String path){
        Luban.Builder builder = Luban.with(context);
        builder.load(path);
        // Luban leaves files at or below this size, in KB, uncompressed.
        builder.ignoreBy(100); //100k
        builder.filter(new CompressionPredicate() {
            @Override
            public boolean apply(String path) {
                // Compress only non-empty paths that don't end in ".gif", case-insensitively. For
                // example, "a.GIF" is skipped and "a.jpg" is compressed.
                if (!TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif")) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        builder.setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                // imageToBase64 can return null here if the compressed file cannot be read.
                SpUtils.putString("base64",imageToBase64(file.getPath()));
            }

            @Override
            public void onError(Throwable e) {
                // Clearing the key keeps a previous run's image from being read as this one's
                // result.
                SpUtils.putString("base64", "");
            }
        });
        builder.launch();
    }

    /**
     * 获取真实路径
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        // Resolution order: a null scheme or file scheme uses the Uri path, a content scheme asks
        // MediaStore, and anything still empty falls through to the Pictures fallback below.
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Only the first row's DATA column is read. The cursor is closed whether or not a row
            // was found.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(data) && uri != null) {
            String uriString = uri.toString();
            String fileName = uriString.substring(uriString.lastIndexOf("/"));
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
            if (file.exists()) {
                data = file.getAbsolutePath();
            } else {
                file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
                // This path is returned even when no such file exists.
                data = file.getAbsolutePath();
            }
        }
        return data;
    }

    @Override
    public void loadPhoto(Context context, Uri uri, ImageView imageView) {
        Glide.with(context).load(uri).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
    }

    @Override
    public void loadGif(Context context, Uri uri, ImageView imageView) {
        Glide.with(context).asGif().load(uri).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
    }

    @Override
    public Bitmap getCacheBitmap(Context context, Uri uri, int width, int height) throws Exception {
        // Blocks the calling thread until Glide decodes the image at width by height. Load
        // failures surface as the thrown exception.
        Bitmap cacheBitmap = Glide.with(context)
                .asBitmap()
                .load(uri)
                .submit(width, height)
                .get();
        return cacheBitmap;
    }

    @Override
    public void loadGifAsBitmap(Context context, Uri uri, ImageView imageView) {
        // Loading as a bitmap shows a GIF as a still frame instead of animating it.
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .into(imageView);
    }

    /**
     * 图片转换base64字符串
     */
    public static String imageToBase64(String imagePath) {// 将图片文件转化为字节数组字符串，并对其进行Base64编码处理
        // Returns null for an empty path, and also when opening or reading the file throws.
        if (TextUtils.isEmpty(imagePath))
            return null;
        InputStream is = null;
        byte[] data = null;
        String result = null;
        try {
            is = new FileInputStream(imagePath);
            // 创建一个字符流大小的数组。
            data = new byte[is.available()];
            // 写入数组
            is.read(data);
            // NO_CLOSE only affects Base64OutputStream, so this encodes like DEFAULT: padded, with
            // line breaks in the output.
            int flags = Base64.NO_CLOSE;
            // 用默认的编码格式进行编码
            result = Base64.encodeToString(data, flags);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when reading or encoding failed.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
