/*
 * Exercises WebViewActivity, the in-app browser, by calling its WebViewClient and WebChromeClient
 * callbacks by hand through ShadowWebView, since no page really loads here. open() starts it with
 * the extras the app passes and idles the main looper. web() unwraps the X5WebView so that shadows
 * can report loaded URLs, extra headers, reloads and evaluated scripts. The tests cover the title
 * bar, the right-hand menu a page requests, load errors and the offline panel, tel: links, scanned
 * links and the Authorization header, the speech language, and destruction of the web view.
 * BridgeTest and HomeTest reuse open() and web(), and SpStore is cleared before each test.
 */
package com.meltatec.CPC;

import static com.meltatec.CPC.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import app.bootstrap.PrefKeys;
import app.bootstrap.SpStore;
import app.bootstrap.SpUtils;
import com.meltatec.CPC.activity.WebViewActivity;
import com.meltatec.CPC.jswebview.NativeApis;
import com.meltatec.CPC.view.X5WebView;
import com.meltatec.CPC.zxing.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser: page, title bar, right menu, errors, tel: links. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Same host and port as HomeTest.S; the scan test relies on this address counting as the app's
     * own server, which receives the Authorization header.
     */
    static final String URL = "http://127.0.0.1:8089/wap/notice?id=1";

    @Before
    public void freshInstall() {
        // Clears cached preferences so that a token or URL_PARAMS stored by one test does not
        // change the URLs or headers in another.
        SpStore.instances.clear();
    }

    /** Opens the browser the way the app's pages do (ActivityJumpUtils with these extras). */
    static WebViewActivity open() {
        // needExitBtn "1" lets the close button appear once the history has moved past the first
        // page.
        Intent intent = new Intent().putExtra("webUrl", URL).putExtra("title", "公告").putExtra("needExitBtn", "1");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Drains work posted during setup so that the load and title are in place before a test
        // inspects the view.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static WebView web(WebViewActivity activity) {
        // X5WebView is a wrapper; getView() gives the android WebView that Robolectric shadows.
        return (WebView) activity.<X5WebView>findViewById(R.id.webView).getView();
    }

    @Test
    public void loadsThePageShowsItsTitleAndTheRightMenuRefreshesRunsJsAndCloses() throws Exception {
        WebViewActivity activity = open();
        WebView view = web(activity);
        ShadowWebView web = shadowOf(view);
        assertEquals(URL, web.getLastLoadedUrl());
        // Robolectric's WebView neither loads pages nor calls its clients, so each page event is
        // delivered by hand in the order a real load would produce.
        web.getWebViewClient().onPageStarted(view, URL, null);
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals("公告", title.getText().toString());
        web.getWebChromeClient().onReceivedTitle(view, "通知详情");
        assertEquals("通知详情", title.getText().toString());
        web.pushEntryToHistory(URL);  // what the real WebView records for the loaded page
        web.getWebViewClient().onPageFinished(view, URL);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());  // first page: no close button
        web.pushEntryToHistory(URL + "&page=2");
        web.getWebViewClient().onPageFinished(view, URL + "&page=2");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_back).getVisibility());  // needExitBtn=1, past the first page

        // the page asks for a right menu with one function of its own
        new NativeApis(activity.findViewById(R.id.webView)).postMessage("{\"func\":\"setNavRightBtn\",\"callback\":\"\",\"params\":"
                + "{\"show\":\"1\",\"titles\":\"考勤规则\",\"images\":\"\",\"webString1\":\"{\\\"func\\\":\\\"setNavTitle\\\",\\\"params\\\":{\\\"title\\\":\\\"规则\\\"}}\"}}");
        // setNavRightBtn with show "1" makes the right-hand title visible; webString1 holds a
        // complete bridge message that the menu posts when its item is tapped.
        waitFor(() -> activity.findViewById(R.id.aw_tv_right).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.aw_tv_right).getVisibility());

        GridView grid = openMenu(activity);
        assertEquals(3, grid.getCount());  // close, refresh, the page's function
        // Grid positions: 0 closes, 1 reloads, 2 posts the page's own message.
        grid.performItemClick(null, 1, 1);
        assertEquals(1, web.getReloadInvocations());
        openMenu(activity).performItemClick(null, 2, 2);
        // The page's function was setNavTitle with title 规则, so its effect is checked in the title
        // bar.
        waitFor(() -> "规则".contentEquals(title.getText()));
        assertEquals("规则", title.getText().toString());

        // a page asked for the home page to refresh with its identifier: sent on resume as a JS string
        activity.setRefreshParam("org'2");
        // On resume the stored refresh parameter is sent inside double quotes, so the single quote
        // in org'2 passes through unescaped.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        assertEquals("javascript:homePageNeedRefresh(\"org'2\")", web.getLastEvaluatedJavascript());
        openMenu(activity).performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
    }

    static GridView openMenu(WebViewActivity activity) {
        activity.findViewById(R.id.aw_tv_right).performClick();
        ShadowLooper.idleMainLooper();
        // The menu opens as a dialog; the latest dialog is taken as the one this click showed, and
        // it must be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.gridview);
    }

    @Test
    public void loadErrorsShowTheOfflinePanelAndTelLinksOpenTheDialer() {
        WebViewActivity activity = open();
        WebView view = web(activity);
        ShadowWebView web = shadowOf(view);
        View panel = activity.findViewById(R.id.ll_not_network);
        // Error -10 (unsupported scheme) leaves the offline panel hidden, while -2 (host lookup)
        // shows it.
        web.getWebViewClient().onReceivedError(view, -10, "unsupported scheme", URL);
        assertEquals(View.GONE, panel.getVisibility());
        web.getWebViewClient().onReceivedError(view, -2, "host lookup", URL);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The retry button reloads the page once.
        activity.findViewById(R.id.stb_retry).performClick();
        assertEquals(1, web.getReloadInvocations());

        // A GET request for the page's own URL in the main frame, so the HTTP error counts as a
        // failure of the page itself.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(URL); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        web.getWebViewClient().onReceivedHttpError(view, request, new WebResourceResponse("text/html", "utf-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
        TextView state = activity.findViewById(R.id.tv_state);
        // Index 1 of the relative compound drawables is the top drawable; a 404 sets it to
        // image_404.
        assertEquals(R.drawable.image_404, shadowOf(state.getCompoundDrawablesRelative()[1]).getCreatedFromResId());

        // Returning true means the browser takes the tel: link itself, starting a dial intent with
        // the same URI and keeping the page open.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertFalse(activity.isFinishing());
    }

    /** A page's scan (the scanner answers request 1) opens a scanned link; the stored token goes only to the app's server. */
    @Test
    public void aScannedLinkKeepsItsQueryAndOnlyTheAppsServerGetsTheToken() {
        // The token and the parameters to append are stored before the activity starts.
        SpUtils.putString(PrefKeys.ACCESS_TOKEN, "at-b");
        SpUtils.putString(PrefKeys.URL_PARAMS, "lang=zh_CN");
        WebViewActivity activity = open();
        Intent scan = new Intent(activity, CaptureActivity.class);
        // Request code 1 is the one whose result the browser treats as a scan.
        activity.startActivityForResult(scan, 1);
        // The scanned link already has a query, so the stored URL_PARAMS are appended with &,
        // giving ...?id=9&lang=zh_CN.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "https://example.org/event?id=9"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/event?id=9&lang=zh_CN", next.getStringExtra("webUrl"));
        WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertEquals("https://example.org/event?id=9&lang=zh_CN", shadowOf(web(other)).getLastLoadedUrl());
        // An address on another host loads without an Authorization header, even though a token is
        // stored.
        assertFalse(shadowOf(web(other)).getLastAdditionalHttpHeaders().containsKey("Authorization"));

        activity.startActivityForResult(scan, 1);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", URL));
        WebViewActivity own = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // An address on the app's own server gets the stored token as a Bearer header.
        assertEquals("Bearer at-b", shadowOf(web(own)).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void speechIsChineseWhenTheEngineHasIt() {
        // Both languages are reported as available, so the assertion shows that Chinese is chosen
        // over US English.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        WebViewActivity activity = open();
        // onInit is called directly with SUCCESS to run the language choice on the engine the
        // activity created.
        activity.onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals(Locale.CHINESE, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
    }

    /** Closing the browser destroys its web view. */
    @Test
    public void closingDestroysTheWebView() {
        org.robolectric.android.controller.ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("webUrl", URL)).setup();
        WebView view = web(controller.get());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
