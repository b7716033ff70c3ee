package com.meltatec.CPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import app.bootstrap.AppStarter;
import app.bootstrap.PrefKeys;
import app.bootstrap.SpStore;
import app.bootstrap.SpUtils;
import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.JPushInterface;
import com.meltatec.CPC.activity.HomeActivity;
import com.meltatec.CPC.activity.LoginActivity;
import com.meltatec.CPC.activity.OpenClickActivity;
import com.meltatec.CPC.activity.SelectOrganizationActivity;
import com.meltatec.CPC.activity.WebViewActivity;
import com.meltatec.CPC.model.LoginModel;
import com.meltatec.CPC.service.AdvanceLoadX5Service;
import com.meltatec.CPC.service.GTRegisterTokenService;
import com.meltatec.CPC.service.MyJPushMessageReceiver;
import com.meltatec.CPC.utlis.RequestWorksUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Push: the alias on login and logout, notification clicks, the vendor token, and the token refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() {
        SpStore.instances.clear();
    }

    private static boolean logged(String text) {
        // Alias results are read back from the "NotificationHelper" log tag instead of from the
        // push SDK itself.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NotificationHelper")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /** The activities started since the last call, in the order they were started. */
    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Each call returns the most recently started activity, so inserting at index 0 restores
        // start order. Running until null also empties the list for the next call.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) intents.add(0, i);
        return intents;
    }

    @Test
    public void loginSetsThePushAliasAndLogoutDeletesIt() {
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        // Push is stopped first so that the isPushStopped check below shows that login resumed it.
        JPushInterface.stopPush(login);
        AppStarter.Setup.navigateAfterLogin(login, "at-push", "rt-push", "u-push", "push", "local", null, "zh_CN");
        // The alias result is delivered through the main looper, so it has to be idled before the
        // log can be checked.
        ShadowLooper.idleMainLooper();
        assertFalse(JPushInterface.isPushStopped(login));
        assertTrue(logged("alias action 2 succeeded: u-push"));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SelectOrganizationActivity.class.getName(), next.getComponent().getClassName());
        // The next screen's url carries the user id that was passed to navigateAfterLogin.
        assertTrue(next.getStringExtra("webUrl").contains("user_id=u-push"));

        SpUtils.putString(PrefKeys.USER_ID, "u-push");
        // Logout is expected to keep this cached value under the user id as its key, which is
        // checked a few lines down.
        SpUtils.putString(PrefKeys.SAVE_URL_CACHE_VALUE, "{\"orgId\":\"org1\"}");
        AppStarter.Setup.logout(login);
        ShadowLooper.idleMainLooper();
        assertTrue(logged("alias action 3 succeeded"));
        assertTrue(JPushInterface.isPushStopped(login));
        // The default is true, so reading false proves that logout wrote the flag.
        assertFalse(SpUtils.getBoolean(PrefKeys.IS_LOGIN, true));
        assertEquals("{\"orgId\":\"org1\"}", SpUtils.getString("u-push"));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationClicksOpenTheLinkOverHomeOrJustHome() {
        SpUtils.putString(PrefKeys.ACCESS_TOKEN, "at-n");
        SpUtils.putString(PrefKeys.USER_ID, "u-n");
        // Limiting the broadcast to the app's package lets it reach the app's own receiver.
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"click2url\":\"http://127.0.0.1:8089/wap/notice?id=7\"}");
        app.sendBroadcast(opened);
        ShadowLooper.idleMainLooper();
        List<Intent> intents = started();
        assertEquals(HomeActivity.class.getName(), intents.get(0).getComponent().getClassName());
        assertEquals(WebViewActivity.class.getName(), intents.get(1).getComponent().getClassName());
        // A link on the app's own host gets access_token and user_id from preferences, then
        // closeWb=1 and hideHeader=1.
        assertEquals("http://127.0.0.1:8089/wap/notice?id=7&access_token=at-n&user_id=u-n&closeWb=1&hideHeader=1",
                intents.get(1).getStringExtra("webUrl"));

        // A link to another host opens without the token and user id.
        app.sendBroadcast(new Intent(opened).putExtra(JPushInterface.EXTRA_EXTRA, "{\"click2url\":\"https://example.org/n?id=7\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.org/n?id=7&closeWb=1&hideHeader=1", started().get(1).getStringExtra("webUrl"));

        // putExtra changes opened itself, so from here on it has only a title and no click2url.
        app.sendBroadcast(opened.putExtra(JPushInterface.EXTRA_EXTRA, "{\"title\":\"x\"}"));
        ShadowLooper.idleMainLooper();
        intents = started();
        // Without a link, only HomeActivity is started.
        assertEquals(1, intents.size());
        assertEquals(HomeActivity.class.getName(), intents.get(0).getComponent().getClassName());

        // With the app in front, a click without a link only brings the app forward.
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        // A task with HomeActivity at both base and top makes the app look as if it is in front.
        task.baseActivity = task.topActivity = new android.content.ComponentName(app, HomeActivity.class);
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
        // opened still holds the title-only extra from above, so this is a click without a link
        // while the app is in front.
        app.sendBroadcast(opened);
        ShadowLooper.idleMainLooper();
        assertEquals(com.meltatec.CPC.activity.NoLayoutActivity.class.getName(), started().get(0).getComponent().getClassName());
        // The task list is emptied again so the clicks below see the app in the background.
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.emptyList());

        // A vendor-channel click lands on OpenClickActivity, which reports it and opens the link the same way.
        Intent click = new Intent(app, OpenClickActivity.class).putExtra("JMessageExtra",
                "{\"msg_id\":\"m1\",\"rom_type\":2,\"n_title\":\"t\",\"n_content\":\"c\",\"n_extras\":\"http://127.0.0.1:8089/wap/notice?id=8\"}");
        OpenClickActivity landing = Robolectric.buildActivity(OpenClickActivity.class, click).setup().get();
        // OpenClickActivity finishes itself once it has handled the click.
        assertTrue(landing.isFinishing());
        intents = started();
        // As with broadcast clicks, HomeActivity comes first and the WebViewActivity second.
        assertEquals(WebViewActivity.class.getName(), intents.get(1).getComponent().getClassName());
        assertTrue(intents.get(1).getStringExtra("webUrl").startsWith("http://127.0.0.1:8089/wap/notice?id=8&access_token=at-n"));

        // A link to another site does not get the token: the click just opens the app.
        click.putExtra("JMessageExtra", "{\"msg_id\":\"m2\",\"n_extras\":\"https://example.org/news?id=8\"}");
        assertTrue(Robolectric.buildActivity(OpenClickActivity.class, click).setup().get().isFinishing());
        intents = started();
        assertEquals(1, intents.size());
        assertEquals(HomeActivity.class.getName(), intents.get(0).getComponent().getClassName());
    }

    @Test
    public void aNotificationWithoutTitleOrExtrasIsCountedOnTheBadge() {
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_ALERT, "hello"));
        ShadowLooper.idleMainLooper();
        // The most recent broadcast the app sent is the badge update.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        // The count defaults to 0 here, so any positive value shows the notification was counted.
        assertTrue(badge.getIntExtra("badge_count", 0) > 0);
    }

    @Test
    public void vendorTokenGoesToTheTokenServiceAndX5Preloads() {
        // The app's start asks for the X5 preload first.
        assertEquals(AdvanceLoadX5Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        CmdMessage cmd = new CmdMessage();
        cmd.cmd = 10000;
        cmd.extra = new Bundle();
        cmd.extra.putString("token", "tok1");
        // With platform 2, the receiver forwards the token with an "HW_" prefix, giving "HW_tok1"
        // as checked below.
        cmd.extra.putInt("platform", 2);
        new MyJPushMessageReceiver().onCommandResult(app, cmd);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GTRegisterTokenService.class.getName(), service.getComponent().getClassName());
        assertEquals("HW_tok1", service.getStringExtra("token"));
        // The token service is run through create and startCommand so that its start handling
        // executes.
        Robolectric.buildService(GTRegisterTokenService.class, service).create().startCommand(0, 1);
        Robolectric.buildService(AdvanceLoadX5Service.class).create().destroy();
    }

    private String[] refresh(boolean passwordLogin) {
        // answer[0] gets the new access token and answer[1] the error text, with a null error
        // stored as "".
        String[] answer = new String[2];
        RequestWorksUtils.INSTANCE.refreshToken(app, new CompositeDisposable(), passwordLogin,
                new RequestWorksUtils.ResultCallback<LoginModel>() {
                    @Override public void onSuccess(LoginModel model) { answer[0] = model.access_token; }
                    @Override public void onError(String error) { answer[1] = error == null ? "" : error; }
                });
        // The loop polls for at most 500 * 20 ms, about 10 seconds, and idles the main looper each
        // time so callbacks posted there can run.
        for (int i = 0; i < 500 && answer[0] == null && answer[1] == null; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return answer;
    }

    @Test
    public void tokenRefreshFailsOnABadTokenAndTheEnterprisePasswordLoginRenewsIt() {
        // A refresh token the server does not know makes a plain refresh end in onError.
        SpUtils.putString(PrefKeys.REFRESH_TOKEN, "no-such-refresh-token");
        String[] bad = refresh(false);
        assertNull(bad[0]);
        assertTrue(bad[1] != null);

        // With these enterprise credentials stored, a refresh with passwordLogin true logs in
        // again by password.
        SpUtils.putString(PrefKeys.LOGIN_TYPE, "enterprise");
        SpUtils.putString(PrefKeys.ENTERPRISE_ACCOUNT, "admin");
        SpUtils.putString(PrefKeys.ENTERPRISE_CODE, "CPC001");
        SpUtils.putString(PrefKeys.ENTERPRISE_PASSWORD, "Admin123");
        String[] relogin = refresh(true);
        assertTrue(relogin[0] != null && !relogin[0].isEmpty());
        assertEquals(relogin[0], SpUtils.getString(PrefKeys.ACCESS_TOKEN));

        // A plain refresh now succeeds and replaces the stored token with a different one.
        String[] renewed = refresh(false);
        assertTrue(renewed[0] != null && !renewed[0].equals(relogin[0]));
        assertEquals(renewed[0], SpUtils.getString(PrefKeys.ACCESS_TOKEN));
    }
}
