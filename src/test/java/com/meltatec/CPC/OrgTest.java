/*
 * Checks how SelectOrganizationActivity handles scan results, QRLoginActivity's confirm button and
 * DownTimeActvity's sign-out, reusing LoginTest's wait, toast and token helpers. Before each test
 * the stores are cleared, ApiClient's login status and auth mode are zeroed and the shared
 * ActivityStack is emptied. Scan results are delivered by calling the protected
 * Activity.onActivityResult through reflection with request code 1, RESULT_OK and the code in the
 * "result" extra.
 */
package com.meltatec.CPC;

import static com.meltatec.CPC.LoginTest.nextClass;
import static com.meltatec.CPC.LoginTest.text;
import static com.meltatec.CPC.LoginTest.toast;
import static com.meltatec.CPC.LoginTest.waitFor;
import static com.meltatec.CPC.LoginTest.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import android.app.Dialog;

import app.api.ApiClient;
import app.bootstrap.ActivityStack;
import app.bootstrap.PrefKeys;
import app.bootstrap.SpStore;
import app.bootstrap.SpUtils;
import com.meltatec.CPC.activity.DownTimeActvity;
import com.meltatec.CPC.activity.LoginActivity;
import com.meltatec.CPC.activity.QRLoginActivity;
import com.meltatec.CPC.activity.SelectOrganizationActivity;
import com.meltatec.CPC.activity.WebViewActivity;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The organisation page with its QR-scan handling, the QR login confirmation and the maintenance notice. */
@RunWith(RobolectricTestRunner.class)
public class OrgTest {
    @Before
    public void freshInstall() {
        SpStore.instances.clear();
        ApiClient.Companion.setLoginStatus(0);
        ApiClient.Companion.setAuthMode(0);
        // activities of earlier tests stay on the app's process-wide stack
        if (ActivityStack.Statics.get().getActivities() != null) ActivityStack.Statics.get().getActivities().clear();
    }

    static void scanned(Activity activity, String result) throws Exception {
        // onActivityResult is protected in Activity, so it is looked up there and opened with
        // setAccessible before being invoked on the subclass instance.
        Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(activity, 1, Activity.RESULT_OK, new Intent().putExtra("result", result));
    }

    @Test
    public void orgPageSendsScannedCodesOnByKind() throws Exception {
        SpUtils.put(PrefKeys.ORG_ID, "org2");
        Intent intent = new Intent().putExtra("webUrl", LoginTest.SERVER + "wap/chooseOrg?access_token=t");
        Activity org = Robolectric.buildActivity(SelectOrganizationActivity.class, intent).setup().get();

        // A qrlogin URL is handed unchanged to QRLoginActivity under QR_LOGIN_CODE.
        String qr = LoginTest.SERVER + "usercenter/qrlogin?uuid=u1&loginType=web";
        scanned(org, qr);
        Intent next = waitForNext(org);
        assertEquals(QRLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(qr, next.getStringExtra(PrefKeys.QR_LOGIN_CODE));

        // a web address: the saved page parameters are added to its own query
        SpUtils.put(PrefKeys.URL_PARAMS, "orgId=org2");
        scanned(org, LoginTest.SERVER + "wap/notice?id=7");
        next = waitForNext(org);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The saved parameters are joined to the scanned query with &: ...?id=7 becomes
        // ...?id=7&orgId=org2.
        assertEquals(LoginTest.SERVER + "wap/notice?id=7&orgId=org2", next.getStringExtra("webUrl"));

        // an organisation code: the server answers the organisation's page
        scanned(org, "CPC002");
        next = waitForNext(org);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("webUrl"), next.getStringExtra("webUrl").startsWith(LoginTest.SERVER + "wap/org/org2?"));

        // a ticket machine of another organisation: its refusal is shown
        scanned(org, "TM1001");
        // The refusal comes as a dialog after a server round trip. Only a shown dialog with a
        // non-empty message is required, not its wording.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertFalse(((TextView) refusal.findViewById(android.R.id.message)).getText().toString().isEmpty());
    }

    @Test
    public void qrLoginIsConfirmedWithTheSavedTokenOnly() throws Exception {
        Intent intent = new Intent().putExtra(PrefKeys.QR_LOGIN_CODE, LoginTest.SERVER + "usercenter/qrlogin?uuid=u2&loginType=web");
        Activity confirm = Robolectric.buildActivity(QRLoginActivity.class, intent).setup().get();
        // No access token is saved yet, so confirming ends in the login_failure toast.
        confirm.findViewById(R.id.qr_login_confirm).performClick();
        waitFor(() -> toast() != null);
        assertEquals(text(R.string.login_failure), toast());

        // A token the server issued is saved, and a fresh confirmation screen is built with the
        // same intent.
        SpUtils.put(PrefKeys.ACCESS_TOKEN, LoginTest.token("local:lisi", "Passw0rd2").getString("access_token"));
        confirm = Robolectric.buildActivity(QRLoginActivity.class, intent).setup().get();
        confirm.findViewById(R.id.qr_login_confirm).performClick();
        // confirm is reassigned above, so it is not effectively final; this copy is what the
        // method reference can capture.
        Activity done = confirm;
        waitFor(done::isFinishing);
        assertEquals(text(R.string.login_success), toast());
    }

    @Test
    public void maintenanceNoticeShowsTheTimeAndSignsOut() {
        SpUtils.put(PrefKeys.IS_LOGIN, true);
        SpUtils.put(PrefKeys.ACCESS_TOKEN, "token");
        SpUtils.put(PrefKeys.USER_ID, "u1002");
        // Two pairs of time and date are passed. The screen shows the endate value in timeTv and
        // puts the entimes value in contentTv.
        Intent intent = new Intent().putExtra("times", "22:00").putExtra("date", "2030-01-01")
                .putExtra("entimes", "10 pm").putExtra("endate", "Jan 1, 2030");
        Activity notice = Robolectric.buildActivity(DownTimeActvity.class, intent).setup().get();
        assertEquals("Jan 1, 2030", ((TextView) notice.findViewById(R.id.timeTv)).getText().toString());
        assertTrue(((TextView) notice.findViewById(R.id.contentTv)).getText().toString().contains("10 pm"));

        notice.findViewById(R.id.okBtn).performClick();
        assertEquals(LoginActivity.class.getName(), nextClass(notice));
        // Signing out sets the login flag to false and empties the token and user id, so the
        // default true in getBoolean would expose a missing write.
        assertFalse(SpUtils.getBoolean(PrefKeys.IS_LOGIN, true));
        assertEquals("", SpUtils.getString(PrefKeys.ACCESS_TOKEN));
        assertEquals("", SpUtils.getString(PrefKeys.USER_ID));
    }
}
