/*
 * Drives StartActivity and LoginActivity under Robolectric and checks where each one navigates and
 * what it saves through SpUtils. Before each test the SpStore instances are cleared and the
 * ApiClient companion fields the screens write are reset. Network answers arrive on the main
 * looper, so waitFor idles that looper in a polling loop, and waitForNext and nextClass build on
 * it to catch the next started activity. token and saveSession fetch a token from the server and
 * write it as a finished sign-in would, so the StartActivity tests can begin already signed in.
 * OrgTest and MapTest reuse these static helpers.
 */
package com.meltatec.CPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import app.api.ApiClient;
import app.bootstrap.PrefKeys;
import app.bootstrap.SpStore;
import app.bootstrap.SpUtils;
import com.meltatec.CPC.activity.LoginActivity;
import com.meltatec.CPC.activity.MobileNumberSelectionActivity;
import com.meltatec.CPC.activity.MoreLanguageActivity;
import com.meltatec.CPC.activity.SelectOrganizationActivity;
import com.meltatec.CPC.activity.StartActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The splash router (StartActivity) and the sign-in screen (LoginActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Base address of the local server on port 8089. token() posts straight to it, and OrgTest
     * builds its scanned URLs from it.
     */
    static final String SERVER = "http://127.0.0.1:8089/";

    @Before
    public void freshInstall() {
        // Clearing the cached stores and zeroing the open URL, login source and pending downtime
        // keeps values one test writes from reaching the next.
        SpStore.instances.clear();
        ApiClient.Companion.setOpenAppUrl("");
        ApiClient.Companion.setLoginFrom("");
        ApiClient.Companion.setDownTimePending(0);
    }

    /** Idles the main looper (network answers arrive on it) until done holds, at most 10 s. */
    static void waitFor(BooleanSupplier done) {
        // Each round idles the looper and sleeps 20 ms, for 500 rounds. When the rounds run out it
        // returns without failing, so the caller's own assert is what reports a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs even when done already held, to flush work posted by the step that
        // satisfied it.
        ShadowLooper.idleMainLooper();
    }

    static Intent waitForNext(Activity activity) {
        // A one-element array is used because a lambda can only capture effectively final locals.
        // getNextStartedActivity removes the intent it returns, so the supplier must store it the
        // moment it is seen.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Null when nothing was started within the wait.
        return next[0];
    }

    static String nextClass(Activity activity) {
        Intent next = waitForNext(activity);
        // Null is passed through, so a missing navigation fails the caller's assertEquals instead
        // of throwing here.
        return next == null ? null : next.getComponent().getClassName();
    }

    static String toast() {
        // Null when no toast has been shown since the test began.
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** oauth/token password grant straight to the server: a token as an earlier session would have saved it. */
    static JSONObject token(String username, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "oauth/token").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Both values are URL-encoded, so the colon in "local:lisi" is sent as %3A.
        String body = "grant_type=password&username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The whole body is read as UTF-8 JSON. On a 4xx or 5xx status getInputStream throws,
        // which fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The token JSON must carry login_type, user_id, login_name, access_token and refresh_token,
     * or getString throws before every key is written.
     */
    static void saveSession(JSONObject token, String password) throws Exception {
        SpUtils.put(PrefKeys.IS_LOGIN, true);
        SpUtils.put(PrefKeys.LOGIN_TYPE, token.getString("login_type"));
        SpUtils.put(PrefKeys.USER_ID, token.getString("user_id"));
        SpUtils.put(PrefKeys.LOCAL_ACCOUNT, token.getString("login_name"));
        SpUtils.put(PrefKeys.PASSWORD, password);
        SpUtils.put(PrefKeys.ACCESS_TOKEN, token.getString("access_token"));
        SpUtils.put(PrefKeys.REFRESH_TOKEN, token.getString("refresh_token"));
    }

    @Test
    public void startSendsAFreshInstallToLoginAndKeepsTheDeepLink() {
        // With nothing saved, the link's query is still kept: it is rebuilt under getWapUrl() +
        // "/#?" with "&access_token=" appended.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mpmjfz://?page=notice&id=7"));
        StartActivity start = Robolectric.buildActivity(StartActivity.class, link).setup().get();
        assertEquals(LoginActivity.class.getName(), nextClass(start));
        assertTrue(ApiClient.Companion.getOpenAppUrl().startsWith(ApiClient.Companion.getWapUrl() + "/#?page=notice&id=7&access_token="));
    }

    @Test
    public void theDeepLinkCarriesTheStoredOrgsLastFieldWhole() {
        // The cached value is key=JSON, and memberNo is its last field. The asserts check that
        // M007 is stored in MEMBER_NO intact and is placed with orgId between the link's query and
        // the token.
        SpUtils.putString(PrefKeys.SAVE_URL_CACHE_VALUE, "userInfo={\"orgId\":\"org1\",\"memberName\":\"张三\",\"memberNo\":\"M007\"}");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mpmjfz://?page=notice"))).setup().get();
        assertEquals(LoginActivity.class.getName(), nextClass(start));
        assertEquals("M007", SpUtils.getString(PrefKeys.MEMBER_NO));
        assertTrue(ApiClient.Companion.getOpenAppUrl().contains("&memberNo=M007&orgId=org1&"));
    }

    @Test
    public void startChecksASavedTokenAndGoesOnToTheOrgChoice() throws Exception {
        JSONObject token = token("local:lisi", "Passw0rd2");
        saveSession(token, "Passw0rd2");
        // A push notification's click2url extra. Because this URL already has a query (?id=3), the
        // token is appended with &.
        Intent push = new Intent().putExtra("click2url", SERVER + "wap/notice?id=3");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, push).setup().get();
        Intent next = waitForNext(start);
        assertEquals(SelectOrganizationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ApiClient.Companion.getOpenAppUrl().startsWith(SERVER + "wap/notice?id=3&access_token=" + token.getString("access_token")));
        // the saved token is still the one in use: check_token accepted it
        assertEquals(token.getString("access_token"), SpUtils.getString(PrefKeys.ACCESS_TOKEN));
    }

    @Test
    public void startRenewsARejectedTokenThenFallsBackToThePasswordThenToLogin() throws Exception {
        JSONObject token = token("local:lisi", "Passw0rd2");
        saveSession(token, "Passw0rd2");
        // Only the access token is spoiled, so the first run has to renew it with the refresh
        // token. The webUrl checked below carries that refresh_token.
        SpUtils.put(PrefKeys.ACCESS_TOKEN, "expired-token");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = waitForNext(start);
        assertEquals(SelectOrganizationActivity.class.getName(), next.getComponent().getClassName());
        String webUrl = next.getStringExtra("webUrl");
        // The first argument is the failure message, so a mismatch shows the actual URL.
        assertTrue(webUrl, webUrl.startsWith(ApiClient.Companion.getORG_HOST_URL() + "?access_token="));
        assertTrue(webUrl.contains("&refresh_token=" + token.getString("refresh_token")));

        // refresh token unknown too: the saved password still signs in
        SpUtils.put(PrefKeys.REFRESH_TOKEN, "unknown-refresh");
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(SelectOrganizationActivity.class.getName(), nextClass(start));

        // and with a wrong saved password the user has to sign in
        SpUtils.put(PrefKeys.REFRESH_TOKEN, "unknown-refresh");
        // Both tokens are set back, since the runs above may have saved new ones. That way only
        // the wrong saved password decides this run.
        SpUtils.put(PrefKeys.ACCESS_TOKEN, "expired-token");
        SpUtils.put(PrefKeys.PASSWORD, "stale");
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextClass(start));
    }

    @Test
    public void localLoginSavesTheSessionAndOpensTheOrgChoice() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.iv_user, "zhangsan");
        type(login, R.id.et_password, "Passw0rd1");
        // The agreement must be ticked before stb_login is clicked, or login stops at a toast, as
        // the refusal test shows.
        login.findViewById(R.id.tv_login_agree_select).performClick();
        login.findViewById(R.id.stb_login).performClick();
        Intent next = waitForNext(login);
        assertEquals(SelectOrganizationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SpUtils.getBoolean(PrefKeys.IS_LOGIN, false));
        assertEquals("u1001", SpUtils.getString(PrefKeys.USER_ID));
        assertEquals("zhangsan", SpUtils.getString(PrefKeys.LOCAL_ACCOUNT));
        assertEquals("Passw0rd1", SpUtils.getString(PrefKeys.PASSWORD));
        String access = SpUtils.getString(PrefKeys.ACCESS_TOKEN);
        // Only the part before the first & is compared because more parameters follow. The full
        // URL is checked against WEB_URL on the next line.
        assertEquals(ApiClient.Companion.getChooseOrgUrl() + "?access_token=" + access,
                next.getStringExtra("webUrl").substring(0, next.getStringExtra("webUrl").indexOf("&")));
        assertEquals(next.getStringExtra("webUrl"), SpUtils.getString(PrefKeys.WEB_URL));
        assertTrue(login.isFinishing());

        // the saved session passes StartActivity's token check
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(SelectOrganizationActivity.class.getName(), nextClass(start));
    }

    @Test
    public void enterpriseLoginOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // tv_account_switch reveals the enterprise code field. isShown also requires every parent
        // of the field to be visible.
        login.findViewById(R.id.tv_account_switch).performClick();
        assertTrue(login.findViewById(R.id.et_login_enterprise_code).isShown());
        type(login, R.id.et_login_enterprise_code, "CPC001");
        type(login, R.id.iv_user, "admin");
        type(login, R.id.et_password, "Admin123");
        login.findViewById(R.id.tv_login_agree_select).performClick();
        login.findViewById(R.id.stb_login).performClick();
        assertEquals(MainActivity.class.getName(), nextClass(login));
        // Enterprise sign-in records its own login type and company code, and WEB_URL ends with
        // company_code=CPC001.
        assertEquals("enterprise", SpUtils.getString(PrefKeys.LOGIN_TYPE));
        assertEquals("CPC001", SpUtils.getString(PrefKeys.ENTERPRISE_CODE));
        assertTrue(SpUtils.getString(PrefKeys.WEB_URL).endsWith("&company_code=CPC001"));
    }

    @Test
    public void loginRefusesWithoutAgreementAndWithAWrongPasswordOrExpiredCompany() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.iv_user, "zhangsan");
        type(login, R.id.et_password, "wrong-password");
        // Without the agreement the refusal comes before any request, so the toast is there at
        // once with no waiting.
        login.findViewById(R.id.stb_login).performClick();
        assertEquals("请阅读并同意相关协议", toast());

        login.findViewById(R.id.tv_login_agree_select).performClick();
        login.findViewById(R.id.stb_login).performClick();
        // The password error only arrives after the server round trip, hence the wait.
        waitFor(() -> text(R.string.login_user_password_error).equals(toast()));
        assertEquals(text(R.string.login_user_password_error), toast());
        assertFalse(SpUtils.getBoolean(PrefKeys.IS_LOGIN, false));

        // The agreement stays ticked from the step above, so only the enterprise fields change.
        // The server answers EXP001 as an expired company.
        login.findViewById(R.id.tv_account_switch).performClick();
        type(login, R.id.et_login_enterprise_code, "EXP001");
        type(login, R.id.iv_user, "admin");
        type(login, R.id.et_password, "Admin123");
        login.findViewById(R.id.stb_login).performClick();
        waitFor(() -> text(R.string.software_has_expired).equals(toast()));
        assertEquals(text(R.string.software_has_expired), toast());
        // None of the refusals started an activity.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void languageAndCountryCodeEntries() {
        SpUtils.put(PrefKeys.IS_FIRST_RUN, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.more_language).performClick();
        assertEquals(MoreLanguageActivity.class.getName(), nextClass(login));
        // Country codes load in the background, so the picker is opened only once all four are
        // there.
        waitFor(() -> login.getCountryCodes().size() == 4);
        login.findViewById(R.id.select_phone_number).performClick();
        Intent pick = waitForNext(login);
        assertEquals(MobileNumberSelectionActivity.class.getName(), pick.getComponent().getClassName());
        // The second entry is +60, which shows the codes reach MobileNumberSelectionActivity in
        // list order beside a non-empty list of names.
        assertEquals("+60", pick.getStringArrayListExtra("countryCodeSum").get(1));
        assertNotEquals(0, pick.getStringArrayListExtra("countryNameSum").size());
    }
}
