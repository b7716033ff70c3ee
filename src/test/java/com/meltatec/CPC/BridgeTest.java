/*
 * Drives the page-facing JS bridge directly: each test posts a JSON message of the form {func,
 * callback, params} to the NativeApis object the web view registered as "android". It then checks
 * the JavaScript the bridge evaluates back, the preferences it writes through SpUtils, or the UI
 * it changes. call() pairs one postMessage with a wait for a newly evaluated script, so messages
 * that expect a reply go through it. Fire-and-forget messages use bridge() and wait on their side
 * effect instead. Shared state lives in the SpStore preferences and ApiClient.Companion statics,
 * which are reset before every test, and several tests assert answers from the server at
 * HomeTest.S.
 */
package com.meltatec.CPC;

import static com.meltatec.CPC.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.api.ApiClient;
import app.bootstrap.PrefKeys;
import app.bootstrap.SpStore;
import app.bootstrap.SpUtils;
import com.meltatec.CPC.activity.HomeActivity;
import com.meltatec.CPC.activity.WebViewActivity;
import com.meltatec.CPC.jswebview.NativeApis;
import com.meltatec.CPC.model.LoginModel;
import com.meltatec.CPC.view.X5WebView;

import com.meltatec.CPC.networks.HashMapNull;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The JS bridge (window.android.postMessage) as the pages call it; the WebView runs no JS here, so the test calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Before
    public void freshInstall() {
        // Dropping the cached preference stores gives each test empty preferences, so a token or
        // cache value from an earlier test cannot change what checkToken or getCache answers.
        SpStore.instances.clear();
        // settingsPending is a static that openHomePage sets to 1; resetting it keeps the exact-1
        // assertion in the home-page test from being met by a leftover value.
        ApiClient.Companion.setSettingsPending(0);
    }

    /** The bridge the X5WebView registered as window.android. */
    static NativeApis bridge(WebView view) {
        // ShadowWebView keeps the objects passed to addJavascriptInterface by name; the cast fails
        // if the object under "android" is not a NativeApis.
        return (NativeApis) shadowOf(view).getJavascriptInterface("android");
    }

    /** Sends a page message and waits until the page gets some JS back. */
    static String call(WebView view, String json) throws InterruptedException {
        ShadowWebView web = shadowOf(view);
        // The script evaluated before the message is captured so the wait below can tell when a
        // new reply has arrived.
        String before = web.getLastEvaluatedJavascript();
        bridge(view).postMessage(json);
        // Compares references rather than text, so a newly evaluated String object ends the wait
        // even if its text equals the previous reply.
        waitFor(() -> web.getLastEvaluatedJavascript() != before);
        return web.getLastEvaluatedJavascript();
    }

    @Test
    public void checkTokenRenewsAnUnknownTokenWithTheRefreshTokenAndAnswersTheCallback() throws Exception {
        // Password grant for a test account; the server must accept these credentials so that the
        // login returns a usable refresh token.
        HashMapNull grant = new HashMapNull();
        grant.put("grant_type", "password");
        grant.put("username", "local:lisi");
        grant.put("password", "Passw0rd2");
        LoginModel login = ApiClient.Companion.getInstance().getApiService().postOauthToken("zh_CN", grant).blockingFirst();
        // An access token the server does not know forces checkToken to renew through the refresh
        // token instead of answering with the stored value.
        SpUtils.put(PrefKeys.ACCESS_TOKEN, "expired-token");
        SpUtils.put(PrefKeys.REFRESH_TOKEN, login.refresh_token);

        WebView view = BrowserTest.web(BrowserTest.open());
        // The reply applies the callback name to the new token as a double-quoted JS string, for
        // example onToken("abc").
        String js = call(view, "{\"func\":\"checkToken\",\"callback\":\"onToken\",\"params\":{}}");
        String renewed = SpUtils.getString(PrefKeys.ACCESS_TOKEN);
        assertNotEquals("expired-token", renewed);
        assertEquals("onToken(\"" + renewed + "\")", js);
        // Renewal also stores an expiry time in milliseconds, which must lie in the future.
        assertTrue(SpUtils.getLong(PrefKeys.EXPIRES_TIME) > System.currentTimeMillis());

        // asked again within 30 s: answered from the stored token without the server
        assertEquals("again(\"" + renewed + "\")", call(view, "{\"func\":\"checkToken\",\"callback\":\"again\",\"params\":{}}"));
        // getToken answers whatever is stored, here an unknown token, and quotes it with single
        // quotes, unlike checkToken's double quotes.
        SpUtils.put(PrefKeys.ACCESS_TOKEN, "t1");
        assertEquals("tok('t1')", call(view, "{\"func\":\"getToken\",\"callback\":\"tok\",\"params\":{}}"));
    }

    @Test
    public void pagesSetTheTitleTheCacheTheNetworkListenerAndCloseTheWindow() throws Exception {
        WebViewActivity activity = BrowserTest.open();
        WebView view = BrowserTest.web(activity);
        // An empty callback means no reply comes back, so the test waits on the title view rather
        // than using call().
        bridge(view).postMessage("{\"func\":\"setNavTitle\",\"callback\":\"\",\"params\":{\"title\":\"审批\"}}");
        TextView title = activity.findViewById(R.id.tv_title);
        waitFor(() -> "审批".contentEquals(title.getText()));
        assertEquals("审批", title.getText().toString());

        // With nothing cached, getCache answers the text null inside single quotes, not a JS null.
        assertEquals("c('null')", call(view, "{\"func\":\"getCache\",\"callback\":\"c\",\"params\":{}}"));
        bridge(view).postMessage("{\"func\":\"saveCache\",\"callback\":\"\",\"params\":{\"value\":\"org1\"}}");
        waitFor(() -> "org1".equals(SpUtils.getString(PrefKeys.SAVE_URL_CACHE_VALUE)));
        assertEquals("c2('org1')", call(view, "{\"func\":\"getCache\",\"callback\":\"c2\",\"params\":{}}"));

        // listenInternet answers the current state at once ("1" here, while HomeTest shows "0" for
        // a disconnected network) and stores the callback name under JS_NETWORK_CALLBACK for later
        // changes.
        assertEquals("onNet(\"1\")", call(view, "{\"func\":\"listenInternet\",\"callback\":\"onNet\",\"params\":{}}"));
        assertEquals("onNet", SpUtils.getString(PrefKeys.JS_NETWORK_CALLBACK));
        assertEquals("v(\"1.5.0\")", call(view, "{\"func\":\"getVersion\",\"callback\":\"v\",\"params\":{}}"));

        // closeWindow sends no reply; its only visible effect is that the hosting activity
        // finishes.
        bridge(view).postMessage("{\"func\":\"closeWindow\",\"callback\":\"\",\"params\":{}}");
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openHomePageFromTheBrowserStoresTheTabsAndTheBadgeReachesHome() throws Exception {
        WebViewActivity activity = BrowserTest.open();
        // openHomePage stores the tab titles and addresses and takes orgId from homeURL's query,
        // org2 here. It records lang as pending with settingsPending set to 1, then finishes the
        // browser.
        bridge(BrowserTest.web(activity)).postMessage("{\"func\":\"openHomePage\",\"callback\":\"\",\"params\":{\"homeName\":\"工作台\","
                + "\"messageName\":\"会话\",\"myName\":\"我的\",\"homeURL\":\"" + HomeTest.S + "wap/#/home?orgId=org2\","
                + "\"messageURL\":\"" + HomeTest.S + "wap/#/message\",\"myURL\":\"" + HomeTest.S + "wap/#/my\",\"lang\":\"en\"}}");
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(HomeTest.S + "wap/#/home?orgId=org2", SpUtils.getString(PrefKeys.HOME_URL));
        assertEquals(HomeTest.S + "wap/#/my", SpUtils.getString(PrefKeys.MY_URL));
        assertEquals("工作台", SpUtils.getString(PrefKeys.HOME_TITLE));
        assertEquals("org2", SpUtils.getString(PrefKeys.ORG_ID));
        assertEquals(1, ApiClient.Companion.getSettingsPending());
        assertEquals("en", ApiClient.Companion.getPendingLang());
        // Reset so the home screen started below does not see the pending settings change left by
        // openHomePage.
        ApiClient.Companion.setSettingsPending(0);

        HomeActivity home = HomeTest.start();
        // setMsgBadgeNum from the home tab's page sets the activity's message badge, here to 3 and
        // visible.
        bridge(homeView(home))
                .postMessage("{\"func\":\"setMsgBadgeNum\",\"callback\":\"\",\"params\":{\"num\":3}}");
        TextView badge = home.findViewById(R.id.tv_msg_count);
        waitFor(() -> "3".contentEquals(badge.getText()));
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    static WebView homeView(HomeActivity home) {
        // The home tab's X5WebView wraps the platform WebView; getView() returns the wrapped view,
        // whose shadow records interfaces and evaluated scripts.
        return (WebView) HomeTest.tab(home, app.home.HomeFragment.class).requireView().<X5WebView>findViewById(R.id.webView).getView();
    }

    /** A remote API base of 89 characters, the length at which callHTTP once cut off the endpoint name. */
    static final String API89 = (HomeTest.S + "odms/api/" + "x".repeat(89)).substring(0, 88) + "/";

    /** The page's callHTTP of url with params (JSON); returns the JS the page gets back. */
    static String remote(WebView view, String url, String params) throws InterruptedException {
        // The remote request is itself a JSON object {url, params} carried as a string, so
        // JSONObject.quote escapes it into the outer message; the reply always goes to cb.
        return call(view, "{\"func\":\"callHTTP\",\"callback\":\"cb\",\"params\":{\"remoteAPI\":"
                + JSONObject.quote("{\"url\":\"" + url + "\",\"params\":" + params + "}") + "}}");
    }

    @Test
    public void callHttpFindsTheEndpointWhateverTheBaseLength() throws Exception {
        // With a base of ordinary length, the reply is the server's response object passed to cb,
        // and its data echoes the posted key k1.
        String js = remote(BrowserTest.web(BrowserTest.open()), HomeTest.S + "auth/getAuthKey", "{\"key\":\"k1\"}");
        assertTrue(js, js.startsWith("cb({\"code\"") && js.contains("\"data\":{\"key\":\"k1\"}"));
    }

    @Test
    public void callHttpSendsTheOrgIdOfTheUrl() throws Exception {
        // orgId travels only in the URL's query string; the echoed data proves the request carried
        // org7.
        String js = remote(BrowserTest.web(BrowserTest.open()), API89 + "org/list?orgId=org7", "{}");
        assertTrue(js, js.contains("\"data\":{\"orgId\":\"org7\"}"));
    }

    @Test
    public void callHttpHandsTheGridMemberListPageTheResponse() throws Exception {
        // With the long base the endpoint name must still be recognised; only the reply's shape is
        // checked here.
        String js = remote(BrowserTest.web(BrowserTest.open()), API89 + "org/gtGridGroupMemberList", "{\"gridId\":\"g1\"}");
        assertTrue(js, js.startsWith("cb({\"code\""));
    }

    @Test
    public void callHttpHandsTheLoginByAuthKeyPageTheResponse() throws Exception {
        // The reply must carry the posted authKey back inside the response handed to cb.
        String js = remote(BrowserTest.web(BrowserTest.open()), API89 + "auth/loginByAuthKey", "{\"authKey\":\"a1\"}");
        assertTrue(js, js.startsWith("cb({\"code\"") && js.contains("\"authKey\":\"a1\""));
    }

    @Test
    public void exportToZipShowsADownloadError() throws Exception {
        WebView view = BrowserTest.web(BrowserTest.open());
        // A file address the server does not serve makes the download fail; the failure shows as
        // the bad_network toast, with no callback reply.
        bridge(view).postMessage("{\"func\":\"exportToZip\",\"callback\":\"\",\"params\":{\"fileUrls\":[\"" + HomeTest.S + "files/none\"]}}");
        String text = view.getContext().getString(R.string.bad_network);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownFunctionsAnswerNoFuncAndMalformedMessagesAreDropped() throws Exception {
        WebViewActivity activity = BrowserTest.open();
        WebView view = BrowserTest.web(activity);
        String before = shadowOf(view).getLastEvaluatedJavascript();
        // A truncated message and plain text are both unparsable JSON; neither may produce a
        // script or close the activity.
        bridge(view).postMessage("{\"func\":");
        bridge(view).postMessage("not json");
        // No reply is expected here, so a fixed pause followed by draining the main looper gives
        // any background work time to post, in place of waitFor.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(before, shadowOf(view).getLastEvaluatedJavascript());
        // An unknown func still answers its callback, with the string no_func.
        assertEquals("cb(\"no_func\")", call(view, "{\"func\":\"noSuchFunction\",\"callback\":\"cb\",\"params\":{}}"));
        assertTrue(!activity.isFinishing());
    }
}
