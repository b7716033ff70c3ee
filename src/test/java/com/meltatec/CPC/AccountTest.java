/*
 * Robolectric tests that drive the account screens against a running HTTP server reached at
 * LoginTest.SERVER, and then check the outcome by signing in over HTTP. Helpers here call the
 * server directly (call, signsIn, newAccount), read verification codes out of the server's log
 * file and solve the slider captcha through reflection. Each test uses a freshly drawn phone
 * number, because accounts persist on the server across runs. Stored preferences and ApiClient
 * state are reset before every test, and SMS codes are counted per phone, so a helper that already
 * requested a code shifts the index later steps must read.
 */
package com.meltatec.CPC;

import static com.meltatec.CPC.LoginTest.nextClass;
import static com.meltatec.CPC.LoginTest.text;
import static com.meltatec.CPC.LoginTest.toast;
import static com.meltatec.CPC.LoginTest.type;
import static com.meltatec.CPC.LoginTest.waitFor;
import static com.meltatec.CPC.LoginTest.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import app.api.ApiClient;
import app.bootstrap.PrefKeys;
import app.bootstrap.SpStore;
import app.bootstrap.SpUtils;
import com.luozm.captcha.Captcha;
import com.meltatec.CPC.activity.ChangeNewPasswordActivity;
import com.meltatec.CPC.activity.ChangePasswordActivity;
import com.meltatec.CPC.activity.ChangePhoneActivity;
import com.meltatec.CPC.activity.LoginActivity;
import com.meltatec.CPC.activity.MobileNumberSelectionActivity;
import com.meltatec.CPC.activity.RegisterActivity;
import com.meltatec.CPC.activity.ResetPasswordActivity;
import com.meltatec.CPC.activity.SelectOrganizationActivity;
import com.meltatec.CPC.activity.ValidatePasswordActivity;
import com.meltatec.CPC.activity.VerificationCodeAndPasswordActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration, password reset and change, phone change: each changes the account on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Runs before each test: clearing SpStore.instances and resetting ApiClient's loginFrom and
     * downTimePending keeps state left by one test from reaching the next.
     */
    @Before
    public void freshInstall() {
        SpStore.instances.clear();
        ApiClient.Companion.setLoginFrom("");
        ApiClient.Companion.setDownTimePending(0);
    }

    /** A phone number no account has (the server keeps its state between runs). */
    static String newPhone() {
        // Always 11 digits: "139" plus eight zero-padded random digits, e.g. nextInt 42 gives
        // "13900000042".
        return "139" + String.format("%08d", new Random().nextInt(100_000_000));
    }

    /** The (n+1)-th verification code the server logged for phone. */
    static String smsCode(String phone, int n) {
        // A one-element array, because a lambda cannot assign a captured local variable.
        String[] code = new String[1];
        // The lambda returns true once the wanted code is found; until then it returns false and
        // the search is repeated.
        waitFor(() -> {
            try {
                // The whole log is reread on each attempt because the server keeps appending; the
                // space after the phone stops a longer number starting with the same digits from
                // matching.
                Matcher m = Pattern.compile("SMS code (\\d{6}) for " + phone + " ")
                        .matcher(new String(Files.readAllBytes(Paths.get("target-server.log")), StandardCharsets.UTF_8));
                // Walks the first n+1 matches and keeps the last one, so n is 0-based: n = 1 skips
                // the first code and takes the second. With fewer matches the result stays null
                // and the polling goes on.
                for (int i = 0; i <= n && m.find(); i++) {
                    if (i == n) code[0] = m.group(1);
                }
            } catch (Exception ignored) {
            }
            // A read failure, such as a log file that does not exist yet, also counts as not found
            // yet.
            return code[0] != null;
        });
        return code[0];
    }

    static int call(String method, String path, String contentType, String body, JSONObject[] answer) throws Exception {
        // The path is appended straight to LoginTest.SERVER, so callers pass it without a leading
        // slash.
        HttpURLConnection c = (HttpURLConnection) new URL(LoginTest.SERVER + path).openConnection();
        c.setRequestMethod(method);
        // A body is written only when one is given; GET calls pass null for both body and content
        // type.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // For status 400 and above HttpURLConnection's getInputStream throws, so the error body is
        // read from getErrorStream instead.
        String text = new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        // answer is an out-parameter: a caller passing null skips JSON parsing, so a non-JSON body
        // only fails when an answer is wanted.
        if (answer != null) answer[0] = new JSONObject(text);
        return status;
    }

    static boolean signsIn(String username, String password) throws Exception {
        // An OAuth password grant sent as a form; only status 200 counts as signed in, and
        // usernames are passed as "local:" plus the phone.
        return call("POST", "oauth/token", "application/x-www-form-urlencoded", "grant_type=password&username="
                + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"), null) == 200;
    }

    /** Registers phone with password straight on the server (one code used); returns the new user id. */
    static String newAccount(String phone, String password) throws Exception {
        // Asks the server to send a code, which becomes this phone's first logged code, index 0,
        // read just below.
        call("GET", "odms/common/member/phonecodeNew?areaCode=86&mobile=" + phone, null, null, null);
        JSONObject[] answer = new JSONObject[1];
        call("POST", "odms/common/member/activate/saveNew", "application/json", new JSONObject().put("areaCode", "86")
                .put("phone", phone).put("pwd", password).put("code", smsCode(phone, 0)).toString(), answer);
        // The user id is read from the "datas" object of the activation response.
        return answer[0].getJSONObject("datas").getString("userId");
    }

    /** Solves the latest captcha dialog: the slider is let go where the gap is. */
    static void passCaptcha() throws Exception {
        // Expects the latest dialog to be the captcha opened by the preceding send-SMS click.
        Captcha captcha = ShadowDialog.getLatestDialog().findViewById(R.id.captCha);
        // Reads the private fields puzzle and gapPosition through reflection, since the captcha
        // view does not expose where its gap is.
        Field puzzle = Captcha.class.getDeclaredField("puzzle");
        puzzle.setAccessible(true);
        Object view = puzzle.get(captcha);
        Field target = view.getClass().getDeclaredField("gapPosition");
        target.setAccessible(true);
        SeekBar bar = (SeekBar) captcha.getChildAt(1);
        // gapPosition is scaled by the bar's maximum, e.g. 0.37 with a maximum of 100 gives
        // progress 37.
        bar.setProgress(Math.round(target.getFloat(view) * bar.getMax()));
        // setProgress does not report a release, so onStopTrackingTouch is called by hand to make
        // the captcha check the position.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static void click(Activity activity, int id) {
        // performClick runs the click listener at once, and a missing id fails with
        // NullPointerException.
        activity.findViewById(id).performClick();
    }

    @Test
    public void registerChecksThePhoneThenActivatesWithTheSmsCodeAndSignsIn() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // This number is expected to already have an account on the server, so the next click must
        // be refused with the login_phone_exist toast.
        type(register, R.id.rs_iv_user, "13800000001");
        click(register, R.id.rs_stb_next);
        waitFor(() -> text(R.string.login_phone_exist).equals(toast()));
        assertEquals(text(R.string.login_phone_exist), toast());

        String phone = newPhone();
        type(register, R.id.rs_iv_user, phone);
        click(register, R.id.rs_stb_next);
        Intent next = waitForNext(register);
        assertEquals(VerificationCodeAndPasswordActivity.class.getName(), next.getComponent().getClassName());
        // A new number moves on to the verification screen with area code "86".
        assertEquals("86", next.getStringExtra("areaCode"));

        Activity verify = Robolectric.buildActivity(VerificationCodeAndPasswordActivity.class, next).setup().get();
        click(verify, R.id.stb_send_sms);
        passCaptcha();
        String code = smsCode(phone, 0);
        waitFor(() -> text(R.string.errcode_success).equals(toast()));
        assertEquals(text(R.string.errcode_success), toast());
        // Clears the success toast so the later wait sees only the toast from the failed attempt.
        ShadowToast.reset();
        // Types a code that is sure to differ from the real one, "111111" if the real one is
        // "000000", so the first login attempt must fail without starting an activity.
        type(verify, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        type(verify, R.id.et_password, "Reg12345");
        click(verify, R.id.stb_login);
        waitFor(() -> toast() != null);
        assertNull(shadowOf(verify).getNextStartedActivity());

        type(verify, R.id.et_code, code);
        click(verify, R.id.stb_login);
        Intent home = waitForNext(verify);
        assertEquals(SelectOrganizationActivity.class.getName(), home.getComponent().getClassName());
        // The organization page gets the choose-organization URL with the access token appended as
        // a query parameter.
        assertTrue(home.getStringExtra("webUrl").startsWith(ApiClient.Companion.getChooseOrgUrl() + "?access_token="));
        assertTrue(SpUtils.getBoolean(PrefKeys.IS_LOGIN, false));
        assertEquals(phone, SpUtils.getString(PrefKeys.LOCAL_ACCOUNT));
        assertTrue(signsIn("local:" + phone, "Reg12345"));
    }

    @Test
    public void forgottenPasswordIsResetBySms() throws Exception {
        String phone = newPhone();
        newAccount(phone, "Old12345");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.et_phone, phone);
        click(reset, R.id.stb_send_sms);
        passCaptcha();
        // Index 1, because newAccount already used this phone's first code.
        type(reset, R.id.et_sms_code, smsCode(phone, 1));
        type(reset, R.id.et_set_new_password, "short");
        click(reset, R.id.stb_login);
        // Asserted right after the click without waiting, so the too-short password is rejected
        // before any server call completes.
        assertEquals(text(R.string.login_toast_new_password), toast());

        type(reset, R.id.et_set_new_password, "New12345");
        click(reset, R.id.stb_login);
        waitFor(reset::isFinishing);
        assertEquals(text(R.string.login_reset_password_success), toast());
        assertTrue(signsIn("local:" + phone, "New12345"));
        // The old password must stop working once the reset succeeds.
        assertFalse(signsIn("local:" + phone, "Old12345"));
    }

    @Test
    public void changePasswordBySmsTellsLoginToForgetTheAccount() throws Exception {
        String phone = newPhone();
        newAccount(phone, "Old12345");
        Intent intent = new Intent().putExtra("phone", phone);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        // No captcha is solved on this screen; the code requested is the phone's second, hence
        // index 1.
        click(change, R.id.stb_send_sms);
        type(change, R.id.et_sms_code, smsCode(phone, 1));
        type(change, R.id.et_set_new_password, "Chg12345");
        click(change, R.id.stb_login);
        waitFor(change::isFinishing);
        assertTrue(change.isFinishing());
        assertTrue(signsIn("local:" + phone, "Chg12345"));
    }

    @Test
    public void newPasswordMustBeTypedTwiceAlike() throws Exception {
        String phone = newPhone();
        // The stored user id points at the freshly created account before the screen is built.
        SpUtils.put(PrefKeys.USER_ID, newAccount(phone, "Old12345"));
        Activity change = Robolectric.buildActivity(ChangeNewPasswordActivity.class).setup().get();
        type(change, R.id.new_pass_et, "Abc12345");
        // Differs only in its last character, which must still give the mismatch toast.
        type(change, R.id.new_pass_et_con, "Abc12346");
        click(change, R.id.stb_done);
        assertEquals(text(R.string.login_password_not_equal), toast());

        type(change, R.id.new_pass_et_con, "Abc12345");
        click(change, R.id.stb_done);
        waitFor(change::isFinishing);
        // A successful change also stores the new password in preferences.
        assertEquals("Abc12345", SpUtils.getString(PrefKeys.PASSWORD));
        assertTrue(signsIn("local:" + phone, "Abc12345"));
    }

    @Test
    public void phoneChangeAsksThePasswordThenTheNewPhonesCodeAndSignsInAgain() throws Exception {
        String phone = newPhone();
        SpUtils.put(PrefKeys.USER_ID, newAccount(phone, "Val12345"));
        Activity validate = Robolectric.buildActivity(ValidatePasswordActivity.class).setup().get();
        type(validate, R.id.vp_et_password, "Wrong123");
        click(validate, R.id.vp_next);
        waitFor(() -> toast() != null);
        // A wrong password leaves the user on this screen.
        assertNull(shadowOf(validate).getNextStartedActivity());
        type(validate, R.id.vp_et_password, "Val12345");
        click(validate, R.id.vp_next);
        Intent next = waitForNext(validate);
        assertEquals(ChangePhoneActivity.class.getName(), next.getComponent().getClassName());

        Activity change = Robolectric.buildActivity(ChangePhoneActivity.class, next).setup().get();
        // The country-code control opens MobileNumberSelectionActivity.
        click(change, R.id.rp_select_pic);
        assertEquals(MobileNumberSelectionActivity.class.getName(), nextClass(change));
        String newPhone = newPhone();
        type(change, R.id.et_phone, newPhone);
        click(change, R.id.stb_send_sms);
        passCaptcha();
        // The new phone has not received a code before, so its code is index 0.
        type(change, R.id.et_sms_code, smsCode(newPhone, 0));
        click(change, R.id.stb_login);
        String next2 = nextClass(change);
        // The toast text is the failure message, so a refused change shows why.
        assertEquals(toast(), LoginActivity.class.getName(), next2);
        assertEquals("login", ApiClient.Companion.getLoginFrom());

        // the login screen signs in again by itself with the new phone
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(SelectOrganizationActivity.class.getName(), nextClass(login));
        assertEquals(newPhone, SpUtils.getString(PrefKeys.LOCAL_ACCOUNT));
        // After the change the old phone no longer signs in with the same password.
        assertFalse(signsIn("local:" + phone, "Val12345"));
    }

    @Test
    public void phoneChangeCodeGoesToTheChosenCountryCode() throws Exception {
        // Stored with a plus sign, while the log must show "area code 60", so the code request
        // sends the digits without it.
        SpUtils.put(PrefKeys.MOBILE_AREA_CODE, "+60");
        Activity change = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
        String newPhone = newPhone();
        type(change, R.id.et_phone, newPhone);
        click(change, R.id.stb_send_sms);
        passCaptcha();
        // Called only to wait until the code has been logged before reading the log.
        smsCode(newPhone, 0);
        String log = new String(Files.readAllBytes(Paths.get("target-server.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains(" for " + newPhone + " (change phone, area code 60,"));
    }
}
