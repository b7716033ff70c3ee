/*
 * Exercises HomeActivity, the tabbed screen shown after login. start() stores the tab addresses,
 * starts the activity with the webUrl extra and idles the main looper; web() and tab() find a tab
 * fragment's web view shadow or the fragment itself, and tap() clicks a bottom-navigation item.
 * Tests cover tab order and lazy loading, the badge, the maintenance check and back, and
 * connectivity broadcasts reaching each tab's page. They also cover the news tab from the app
 * config, EventBus and bridge messages between tabs, reloads on resume after settingsPending, scan
 * results, and a maintenance server that closes the app. SpStore and EventBus sticky events are
 * reset before each test; ApiClient statics are not reset here.
 */
package com.meltatec.CPC;

import static com.meltatec.CPC.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import app.bootstrap.AppStarter;
import app.bootstrap.PrefKeys;
import app.bootstrap.SpStore;
import app.bootstrap.SpUtils;
import app.home.HomeFragment;
import app.home.MessageFragment;
import app.home.MineFragment;
import app.home.NewsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import app.api.ApiClient;
import com.meltatec.CPC.activity.DownTimeActvity;
import com.meltatec.CPC.activity.HomeActivity;
import com.meltatec.CPC.bootstrap.MainPagerAdapter;
import com.meltatec.CPC.jswebview.NativeApis;
import com.meltatec.CPC.broadcast.NetBroadcastReceiver;
import com.meltatec.CPC.view.X5WebView;
import com.meltatec.CPC.zxing.CaptureActivity;


import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** The tabbed home screen after login: web tabs, switching, badge, network state, offline panel, back. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Base address of the server the tests talk to; BridgeTest and BrowserTest build their
     * addresses from it too.
     */
    static final String S = "http://127.0.0.1:8089/";

    @Before
    public void freshInstall() {
        SpStore.instances.clear();
        // Sticky events outlive the activity that received them; removing them keeps an earlier
        // post from reaching a newly registered HomeActivity.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Starts HomeActivity as AppStarter.navigateAfterLogin does, with the tab pages a previous openHomePage stored. */
    static HomeActivity start() {
        // Addresses for three tabs; the news address is stored only by the tests that enable news.
        SpUtils.putString(PrefKeys.HOME_URL, S + "wap/home");
        SpUtils.putString(PrefKeys.MESSAGE_URL, S + "wap/message");
        SpUtils.putString(PrefKeys.MY_URL, S + "wap/my");
        String webUrl = S + "wap//#/?access_token=t&user_id=u1001";
        SpUtils.putString(PrefKeys.WEB_URL, webUrl);
        // The same address is stored as WEB_URL and LAST_WEB_URL and passed as the webUrl extra,
        // so all three agree.
        SpUtils.putString(PrefKeys.LAST_WEB_URL, webUrl);
        Intent intent = new Intent().putExtra("webUrl", webUrl);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Drains work posted during setup, such as the first tab's load, before the test reads any
        // shadow.
        ShadowLooper.idleMainLooper();
        return home;
    }

    static ShadowWebView web(HomeActivity home, Class<? extends Fragment> tab) {
        // Matches on the exact class, so a subclass would not match; the first fragment of that
        // class is used.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == tab) {
                X5WebView x5 = f.requireView().findViewById(R.id.webView);
                return shadowOf((WebView) x5.getView());
            }
        }
        // A tab the activity never created, such as news when it is off, fails the test here.
        throw new AssertionError("no tab " + tab);
    }

    static Fragment tab(HomeActivity home, Class<? extends Fragment> tab) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (f.getClass() == tab) return f;
        throw new AssertionError("no tab " + tab);
    }

    static void tap(HomeActivity home, int item) {
        home.findViewById(item).performClick();
        // Drains what the click posted, such as the pager switch and the newly shown tab's load.
        ShadowLooper.idleMainLooper();
    }

    /** Delivers a connectivity change to the receiver HomeActivity registered, with the activity as its context as on a device
     *  (Robolectric would pass the base ContextImpl). */
    static void netChange(HomeActivity home) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only NetBroadcastReceiver instances get the change, and each is given the activity as
        // its context.
        for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change)) {
            if (r instanceof NetBroadcastReceiver) r.onReceive(home, change);
        }
        // Runs whatever the receiver posted to the main looper before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabsLoadTheirPagesSwitchShowTheBadgeAndBackGoesToLauncher() throws Exception {
        SpUtils.putString(PrefKeys.HOME_TITLE, "工作台");
        SpUtils.putString(PrefKeys.MESSAGE_TITLE, "会话");
        SpUtils.putString(PrefKeys.MINE_TITLE, "我的");
        HomeActivity home = start();
        Menu menu = home.<BottomNavigationView>findViewById(R.id.bottomNaView).getMenu();
        assertEquals(3, menu.size());  // news off: its tab is removed
        // With news off the order is message, home, mine, yet home, at index 1, is the tab checked
        // at start.
        assertEquals("会话", menu.getItem(0).getTitle().toString());
        assertEquals("工作台", menu.getItem(1).getTitle().toString());
        assertEquals("我的", menu.getItem(2).getTitle().toString());
        assertTrue(home.<BottomNavigationView>findViewById(R.id.bottomNaView).getMenu().findItem(R.id.item_home).isChecked());
        assertEquals(S + "wap/home", web(home, HomeFragment.class).getLastLoadedUrl());
        // Tabs load lazily: the message tab has no URL until it is shown.
        assertNull(web(home, MessageFragment.class).getLastLoadedUrl());

        tap(home, R.id.item_message);
        // Pager index 0 is the message tab, matching the menu order.
        assertEquals(0, home.<androidx.viewpager.widget.ViewPager>findViewById(R.id.viewPager).getCurrentItem());
        assertEquals(S + "wap/message", web(home, MessageFragment.class).getLastLoadedUrl());
        tap(home, R.id.item_mine);
        assertEquals(2, home.<androidx.viewpager.widget.ViewPager>findViewById(R.id.viewPager).getCurrentItem());
        assertEquals(S + "wap/my", web(home, MineFragment.class).getLastLoadedUrl());

        TextView badge = home.findViewById(R.id.tv_msg_count);
        // Counts up to 99 show as given; above that, for example 120, the text is 99+, and 0 hides
        // the badge.
        home.updateBadge(7);
        assertEquals("7", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        home.updateBadge(120);
        assertEquals("99+", badge.getText().toString());
        home.updateBadge(0);
        assertEquals(View.GONE, badge.getVisibility());

        // the maintenance check (server: maintenance off) leaves the home screen open
        Thread.sleep(1000);
        // The check answers in the background, so a fixed pause then draining the looper lets its
        // reply arrive before the assertions.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());

        // Back does not finish the activity; it starts the launcher with ACTION_MAIN and
        // CATEGORY_HOME and leaves the home screen alive.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent launcher = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launcher.getAction());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }

    @Test
    public void networkChangesReachEveryTabAndTheOfflinePanelRetries() throws Exception {
        HomeActivity home = start();
        tap(home, R.id.item_message);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as disconnected before the broadcast is delivered.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        netChange(home);
        ShadowLooper.idleMainLooper();
        // With no JS_NETWORK_CALLBACK stored, every tab, including the one not showing, gets the
        // default function listenInternet with "0".
        assertEquals("listenInternet(\"0\")", web(home, HomeFragment.class).getLastEvaluatedJavascript());
        assertEquals("listenInternet(\"0\")", web(home, MessageFragment.class).getLastEvaluatedJavascript());

        // the home tab's page starts offline: the panel shows; retry reloads; a page finished online hides it
        WebView view = (WebView) tab(home, HomeFragment.class).requireView().<X5WebView>findViewById(R.id.webView).getView();
        ShadowWebView homeWeb = shadowOf(view);
        View panel = tab(home, HomeFragment.class).requireView().findViewById(R.id.ll_not_network);
        // A page starting while the network is down shows the offline panel.
        homeWeb.getWebViewClient().onPageStarted(view, S + "wap/home", null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        tab(home, HomeFragment.class).requireView().findViewById(R.id.stb_retry).performClick();
        assertEquals(1, homeWeb.getReloadInvocations());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A stored callback name replaces the default function in later broadcasts.
        SpUtils.putString(PrefKeys.JS_NETWORK_CALLBACK, "netChanged");
        netChange(home);
        ShadowLooper.idleMainLooper();
        assertEquals("netChanged(\"1\")", homeWeb.getLastEvaluatedJavascript());
        // A page finishing while online hides the panel again.
        homeWeb.getWebViewClient().onPageFinished(view, S + "wap/home");
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void newsTabFromTheAppConfigAndAPageRefreshOnTheHomeTab() throws Exception {
        // Fetching the app config from the server sets NEWS_SHOW to 1, which makes HomeActivity
        // add the news tab.
        AppStarter.Setup.fetchAppInfo(RuntimeEnvironment.getApplication());
        waitFor(() -> SpUtils.getInt(PrefKeys.NEWS_SHOW) == 1);
        HomeActivity home = start();
        Menu menu = home.<BottomNavigationView>findViewById(R.id.bottomNaView).getMenu();
        assertEquals(4, menu.size());
        // With news on there are four tabs, and home, now at index 2, is still the tab selected at
        // start.
        assertEquals(2, home.<androidx.viewpager.widget.ViewPager>findViewById(R.id.viewPager).getCurrentItem());
        tap(home, R.id.item_news);
        assertEquals(S + "wap/news", web(home, NewsFragment.class).getLastLoadedUrl());

        // a notification's title (EventBus String) refreshes the tab that is showing: the home tab, index 2 with news on
        tap(home, R.id.item_home);
        // The stored identifier is sent inside double quotes on refresh and then cleared to an
        // empty string.
        home.setBundleData("org'2");
        // Any String posted on EventBus refreshes the tab that is showing; the string's own text
        // is not run.
        EventBus.getDefault().post("1");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:homePageNeedRefresh(\"org'2\")", web(home, HomeFragment.class).getLastEvaluatedJavascript());
        assertEquals("", home.getBundleData());
        assertFalse("1".equals(web(home, MessageFragment.class).getLastEvaluatedJavascript()));  // the title is no script
        // a page hands the message tab a script to run (passPramToLastView)
        new NativeApis(home.findViewById(R.id.webView)).postMessage(
                "{\"func\":\"passPramToLastView\",\"callback\":\"\",\"params\":{\"callLastViewJS\":\"reloadList()\"}}");
        // The script in callLastViewJS runs unchanged in the message tab's web view.
        waitFor(() -> "reloadList()".equals(web(home, MessageFragment.class).getLastEvaluatedJavascript()));
        assertEquals("reloadList()", web(home, MessageFragment.class).getLastEvaluatedJavascript());

        // a page switched the organisation (NativeApis: settingsPending 1): on resume each tab loads its new address
        SpUtils.putString(PrefKeys.NEWS_URL, S + "wap/news?orgId=org2");
        SpUtils.putString(PrefKeys.MY_URL, S + "wap/my?orgId=org2");
        // settingsPending 1 marks changed settings; a pause then resume makes each tab load its
        // current stored address, here the org2 ones.
        ApiClient.Companion.setSettingsPending(1);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        ShadowLooper.idleMainLooper();
        assertEquals(S + "wap/news?orgId=org2", web(home, NewsFragment.class).getLastLoadedUrl());
        assertEquals(S + "wap/my?orgId=org2", web(home, MineFragment.class).getLastLoadedUrl());
    }

    /** A tab that is already a pager's current page when it is created loads its address (the hint comes before its view). */
    @Test
    public void aTabThatIsTheCurrentPageWhenCreatedLoadsItsPage() {
        SpUtils.putString(PrefKeys.NEWS_URL, S + "wap/news");
        SpUtils.putString(PrefKeys.MY_URL, S + "wap/my");
        // Each tab type is hosted alone in a fresh activity and pager, so it is page 0 and the
        // current page from the moment it is created.
        for (Fragment tab : new Fragment[] {new NewsFragment(), new MineFragment()}) {
            AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            ViewPager pager = new ViewPager(host);
            pager.setId(R.id.viewPager);
            host.setContentView(pager);
            MainPagerAdapter adapter = new MainPagerAdapter(host.getSupportFragmentManager());
            adapter.addFragment(tab);
            pager.setAdapter(adapter);
            // Lets the fragment transaction commit so the tab's view exists.
            ShadowLooper.idleMainLooper();
            X5WebView x5 = tab.requireView().findViewById(R.id.webView);
            // The load must happen even though the tab became current before its view existed.
            assertEquals(S + (tab instanceof NewsFragment ? "wap/news" : "wap/my"), shadowOf((WebView) x5.getView()).getLastLoadedUrl());
        }
    }

    /** A page's scan (the scanner answers request 1): the text goes to the page as a JS string, a link opens with the stored parameters. */
    @Test
    public void scannedTextReachesThePageAsAStringAndAScannedLinkKeepsItsQuery() {
        HomeActivity home = start();
        // Scan results are evaluated in the web view found first under R.id.webView in the
        // activity.
        ShadowWebView page = shadowOf((WebView) home.<X5WebView>findViewById(R.id.webView).getView());
        Intent scan = new Intent(home, CaptureActivity.class);
        home.startActivityForResult(scan, 1);
        // With a callBack extra, the scanned text goes to that function as a double-quoted JS
        // string, its inner quotes escaped with backslashes.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("result", "appGetNewQRUrl?title=\"例会\"").putExtra("callBack", "onQR"));
        assertEquals("onQR(\"appGetNewQRUrl?title=\\\"例会\\\"\")", page.getLastEvaluatedJavascript());
        home.startActivityForResult(scan, 1);
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "joinOrg?name=\"政协\""));
        // The joinOrg text, scanned without a callBack, goes to QRJoinOrg with the same escaping.
        assertEquals("QRJoinOrg(\"joinOrg?name=\\\"政协\\\"\")", page.getLastEvaluatedJavascript());

        SpUtils.putString(PrefKeys.URL_PARAMS, "lang=zh_CN");
        home.startActivityForResult(scan, 1);
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", S + "wap/notice?id=3"));
        // A scanned link opens in the browser with the stored URL_PARAMS appended after its query
        // with &.
        assertEquals(S + "wap/notice?id=3&lang=zh_CN", shadowOf(home).getNextStartedActivity().getStringExtra("webUrl"));
        // openedByScan is an ApiClient static; setting it back to 0 keeps a value this test's
        // scans may leave from reaching later tests.
        ApiClient.Companion.setOpenedByScan(0);
    }

    /** The app-config server is a host of its own in the app; a second stand-in instance with maintenance on plays it. */
    @Test
    public void maintenanceOnOpensTheDownTimePageAndClosesTheApp() throws Exception {
        java.nio.file.Path data = java.nio.file.Files.createTempFile("maintain", ".properties");
        // Maintenance on, with start and end dates and times that the down-time page must receive
        // unchanged.
        java.nio.file.Files.write(data, ("maintain.on=true\nmaintain.times=22:00\nmaintain.date=2030-01-01\n"
                + "maintain.entimes=06:00\nmaintain.endate=2030-01-02\n").getBytes("UTF-8"));
        // Starts a second server process on port 18091 from the source file with these properties,
        // writing its output to a temporary log; it needs java on the path and stubs/server under
        // the working directory.
        Process config = new ProcessBuilder("java", "stubs/server/Server.java", "18091", data.toString())
                .redirectErrorStream(true).redirectOutput(java.io.File.createTempFile("maintain", ".log")).start();
        // The usual config address is kept so the finally block can restore it for later tests.
        String normal = ApiClient.Companion.getAPP_CONFIG_URL();
        try {
            // Polls until the port accepts a connection, that is, until the server is listening.
            waitFor(() -> {
                try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", 18091)) { return true; } catch (Exception e) { return false; }
            });
            ApiClient.Companion.setAPP_CONFIG_URL("http://127.0.0.1:18091/appconfig/");
            HomeActivity home = start();
            // Maintenance on makes the home screen start DownTimeActvity with the dates and times
            // and then finish.
            waitFor(home::isFinishing);
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(DownTimeActvity.class.getName(), next.getComponent().getClassName());
            assertEquals("2030-01-01", next.getStringExtra("date"));
            assertEquals("22:00", next.getStringExtra("times"));
            assertEquals("2030-01-02", next.getStringExtra("endate"));
            assertTrue(home.isFinishing());
        } finally {
            // Restored even when an assertion fails, so later tests go back to the usual config
            // server.
            ApiClient.Companion.setAPP_CONFIG_URL(normal);
            // Stops the server process in every outcome so port 18091 is freed.
            config.destroy();
        }
    }
}
