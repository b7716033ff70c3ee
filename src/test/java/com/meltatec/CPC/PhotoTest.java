/*
 * Robolectric tests, with native graphics so bitmaps really encode, drive every photo path end to
 * end. They cover a gallery pick that PhotoSelectActivity turns into a base64 JPEG preference,
 * picks from a Downloads "raw:" document and from a provider with no file path, and a two-photo
 * compress and upload that ends in a JavaScript callback on the page. They also cover the
 * album-to-crop hand-off, saving a server image from a worker thread, and MainActivity's file
 * chooser. Before each test the preference cache and FileProvider's root cache are cleared.
 * photo() makes the deterministic input files, and await() turns a wait that ends unmet into a
 * failure.
 */
package com.meltatec.CPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import com.tencent.smtt.sdk.WebChromeClient;
import android.webkit.WebView;

import app.api.ApiClient;
import app.bootstrap.PrefKeys;
import app.bootstrap.SpStore;
import app.bootstrap.SpUtils;
import com.meltatec.CPC.activity.PhotoSelectActivity;
import com.meltatec.CPC.activity.WebViewActivity;
import com.meltatec.CPC.model.WebModel;
import com.meltatec.CPC.networks.HashMapNull;
import com.meltatec.CPC.view.X5WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Photos: gallery pick -> compress -> base64, multi-photo upload -> JS callback, MainActivity's web page and file chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    @Before
    public void freshInstall() throws Exception {
        // Dropping the cached preference stores makes SpUtils start from empty files, so values
        // from an earlier test cannot leak in.
        SpStore.instances.clear();
        // FileProvider keeps the roots it read (each test has its own storage folders) process-wide.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it must be made accessible before it can be read,
        // and get(null) then reads the static value.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static void await(BooleanSupplier done) {
        LoginTest.waitFor(done);
        // LoginTest.waitFor may return with the condition still false, and this assert makes that
        // a test failure rather than a silent pass.
        assertTrue(done.getAsBoolean());
    }

    /** A photo (a gradient with some grain, about 9 bits a pixel as PNG) that the compressors have to shrink. */
    static File photo(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Seeding from the name's hash gives the same pixels for the same name on every run, so
        // file sizes and assertions stay stable.
        Random random = new Random(name.hashCode());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // g spreads 0 to 199 across the width; for example, at width 320 and x 160 it is
                // 160 * 200 / 320 = 100.
                int g = x * 200 / width;
                // Each pixel is opaque. Red is g plus noise of 0 to 7, green is y mod 200 plus
                // noise, and blue is noise alone, so no channel goes past 206. The random low bits
                // stop PNG from packing the gradient down to almost nothing.
                bitmap.setPixel(x, y, 0xff000000 | (g + random.nextInt(8)) << 16 | (y % 200 + random.nextInt(8)) << 8 | random.nextInt(8));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless, so the file keeps all
            // of the grain.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void galleryPickIsCompressedAndStoredAsBase64() throws Exception {
        PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
        // setup() runs onCreate, which launches the gallery for a result at once. This takes that
        // launch so its intent can be checked and answered.
        Intent gallery = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        File picked = photo("pick.png", 320, 240);
        // Passing the same intent back lets Robolectric match the pending request code, so
        // onActivityResult sees a normal gallery answer.
        shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The compression runs asynchronously, and the activity finishing marks that the base64
        // value has been written.
        await(select::isFinishing);
        byte[] stored = Base64.decode(SpUtils.getString("base64"), Base64.DEFAULT);
        // The bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the PNG input was re-encoded
        // as JPEG.
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);
        // A 320x240 PNG with grain is bigger than its JPEG copy, so this shows the output was
        // actually shrunk.
        assertTrue(stored.length < picked.length());
    }

    /** A pick from the Downloads folder (a "raw:" path id) is compressed too; a cloud gallery's pick without a file path ends no app. */
    @Test
    public void picksFromTheDownloadsFolderAndACloudGallery() throws Exception {
        // A provider registered for DocumentsContract.PROVIDER_INTERFACE under the downloads
        // authority makes DocumentsContract accept the uri built below as a document uri.
        android.content.pm.ResolveInfo downloads = new android.content.pm.ResolveInfo();
        downloads.providerInfo = new android.content.pm.ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(android.provider.DocumentsContract.PROVIDER_INTERFACE), downloads);
        PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
        Intent gallery = shadowOf(select).getNextStartedActivityForResult().intent;
        File picked = photo("download.png", 320, 240);
        // The document id is "raw:" followed by the file's absolute path, the form the pick code
        // has to turn back into a file.
        Uri uri = android.provider.DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:" + picked.getPath());
        shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        await(select::isFinishing);
        assertEquals((byte) 0xFF, Base64.decode(SpUtils.getString("base64"), Base64.DEFAULT)[0]);

        // CloudGallery is mounted under the "cloud.gallery" authority, so the content uri below
        // resolves to it.
        Robolectric.setupContentProvider(CloudGallery.class, "cloud.gallery");
        PhotoSelectActivity cloud = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
        shadowOf(cloud).receiveResult(shadowOf(cloud).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud.gallery/photos/1")));
        // The pick code queried the provider and closed the cursor it got back, and no exception
        // reached the test.
        assertTrue(CloudGallery.rows.isClosed());
    }

    /** A gallery app whose pictures have a name but no file path. */
    public static class CloudGallery extends android.content.ContentProvider {
        /**
         * Static so the test can reach the cursor made inside query; it holds only the cursor from
         * the latest query.
         */
        static android.database.MatrixCursor rows;
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Only an id and a display name are returned, with no path column, which forces the
            // code down its no-path branch.
            rows = new android.database.MatrixCursor(new String[]{"_id", "_display_name"});
            rows.addRow(new Object[]{1, "cloud.jpg"});
            return rows;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void photosAreCompressedUploadedAndHandedToThePage() throws Exception {
        // The page url is read from the "webUrl" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("webUrl", "http://127.0.0.1:8089/wap/photos");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        X5WebView webView = page.findViewById(R.id.webView);
        // orgId is set here so that the assertion further down can show the upload flow cleared
        // it.
        SpUtils.putString("orgId", "org1");
        SpUtils.putString("appCode", "photo");
        SpUtils.putString("memberId", "m1");
        // The callback name is the JavaScript function the results are passed to, and uploadImgUrl
        // is where each compressed photo is posted.
        WebModel model = new WebModel();
        model.callback = "onPhotos";
        model.params = new WebModel.ParamsBean();
        model.params.uploadImgUrl = "http://127.0.0.1:8089/odms/api/file/upload";
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(photo("a.png", 400, 300).getPath(), photo("b.png", 400, 300).getPath()));
        // Two 400x300 photos are compressed and uploaded against the page and its web view.
        PhotoSelectActivity.photoselect.Companion.compressAll(page, paths, webView, model);

        // The wait lasts until the toast the upload shows on success appears.
        await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // getView() returns the platform WebView that the shadow records script on, and the result
        // is the last script it evaluated.
        String js = shadowOf((WebView) webView.getView()).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onPhotos([{\"ossKey\":\"upload/"));
        // Splitting on "ossUrl" gives one more piece than there are matches; for two photos that
        // is 3 - 1 = 2, one url for each photo.
        assertEquals(2, js.split("ossUrl").length - 1);
        assertEquals("", SpUtils.getString("orgId"));
        // Afterwards the progress bar is hidden and the API client's auth mode is back to 0.
        assertEquals(View.GONE, page.findViewById(R.id.uploadProgressBar).getVisibility());
        assertEquals(0, ApiClient.Companion.getAuthMode());
    }

    @Test
    public void theAlbumPhotoOfLoginBackCallOpensInTheCropScreen() throws Exception {
        // With read permission already granted, the album can open without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        WebViewActivity page = BrowserTest.open();
        // A loginBackCall message asking for one image is posted through the page's JavaScript
        // bridge.
        BridgeTest.bridge(BrowserTest.web(page)).postMessage("{\"func\":\"loginBackCall\",\"callback\":\"onImg\",\"params\":{\"imgCount\":\"1\"}}");
        LoginTest.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("EasyPhotosHolder") != null);
        // The result is delivered straight to the fragment tagged "EasyPhotosHolder", which is
        // where the album's answer arrives.
        page.getSupportFragmentManager().findFragmentByTag("EasyPhotosHolder")
                .onActivityResult(11, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("album.png", 200, 150))));
        Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(com.meltatec.CPC.activity.MyUCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen builds from the intent it was given and stays open.
        assertTrue(!Robolectric.buildActivity(com.meltatec.CPC.activity.MyUCropActivity.class, crop).setup().get().isFinishing());
    }

    @Test
    public void anImageFromTheServerIsSavedOnAWorkerThreadAndToasted() throws Exception {
        // The image is posted as the "multipartFile" form part.
        okhttp3.MultipartBody.Part part = okhttp3.MultipartBody.Part.createFormData("multipartFile", "save.png",
                okhttp3.RequestBody.create(okhttp3.MediaType.get("image/png"), photo("save.png", 64, 48)));
        // blockingFirst waits for the upload, and the returned ossUrl becomes the address the save
        // runnable downloads.
        String url = ApiClient.Companion.getInstance().getApiService().postUploadImg("zh_CN",
                "http://127.0.0.1:8089/odms/api/file/upload", part, new HashMapNull()).blockingFirst().getDatas().ossUrl;

        // The tabs' long-press save runs on a new thread.
        Thread worker = new Thread(new app.home.SaveImageRunnable(url));
        worker.start();
        // join() makes sure the download and file write are finished before the checks run.
        worker.join();
        // The toast is posted to the main looper, so it only appears once the looper is idled.
        ShadowLooper.idleMainLooper();
        // Saved images go into a folder of that name under external storage, one file per save.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "智慧政协").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        // An image host that sends no Content-Length (chunked transfer).
        byte[] png = java.nio.file.Files.readAllBytes(photo("chunked.png", 64, 48).toPath());
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        com.sun.net.httpserver.HttpServer host = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/chunked.png", ex -> {
            // A response length of 0 makes HttpServer use chunked transfer encoding, so no
            // Content-Length header is sent.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(png);
            // Closing the exchange writes the last, empty chunk, which ends the body.
            ex.close();
        });
        host.start();
        try {
            Thread.sleep(5);  // a new file name (the time in ms)
            worker = new Thread(new app.home.SaveImageRunnable("http://127.0.0.1:" + host.getAddress().getPort() + "/chunked.png"));
            worker.start();
            worker.join();
        } finally {
            // stop(0) shuts the server down straight away, even if the download failed.
            host.stop(0);
        }
        ShadowLooper.idleMainLooper();
        // The chunked download added a second file, so the save must not rely on a Content-Length
        // header.
        assertEquals(2, new File(Environment.getExternalStorageDirectory(), "智慧政协").listFiles().length);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainActivityShowsTheSavedPageAndAnswersTheFileChooser() {
        // The page url saved in preferences is the one the main screen is expected to load.
        SpUtils.putString(PrefKeys.WEB_URL, "http://127.0.0.1:8089/wap/main?company_code=CPC001");
        MapTest.withdrawAMapConsent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The web view must already be on the saved page when setup() returns.
        assertTrue(main.webView.getUrl().startsWith("http://127.0.0.1:8089/wap/main"));
        assertNotNull(main.locationClient);

        // A one-element array lets the lambdas below write the answer that the test reads back.
        Uri[][] answer = new Uri[1][];
        main.filePathCallback = value -> answer[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // As on a device, the public folders lie inside external storage (Robolectric keeps them apart).
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
        MainActivity.launchFileChooserFor(main, params);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The camera output uri is a FileProvider content uri, which is why freshInstall clears
        // FileProvider's root cache.
        assertEquals("content", main.cameraImageUri.getScheme());

        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // When the chooser returns a data uri, that uri is what reaches the callback.
        assertEquals(picked, answer[0][0]);
        // No intent back, or an empty one, means the camera wrote its photo to cameraImageUri.
        main.filePathCallback = value -> answer[0] = value;
        main.onActivityResult(main.fileChooserRequestCode, Activity.RESULT_OK, null);
        assertEquals(main.cameraImageUri, answer[0][0]);
        main.filePathCallback = value -> answer[0] = value;
        main.onActivityResult(main.fileChooserRequestCode, Activity.RESULT_OK, new Intent());
        assertEquals(main.cameraImageUri, answer[0][0]);
    }
}
