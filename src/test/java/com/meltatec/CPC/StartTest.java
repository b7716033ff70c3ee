/*
 * Robolectric tests of the app's first screen check that the manifest's launcher is
 * ShowAgreementActivity, which shows the agreement dialog. Agreeing starts StartActivity, stores
 * SHOW_AGREEMENT as false and finishes. Declining opens a second dialog, and that dialog's
 * positive button brings the agreement back. Once agreed, the launcher opens no dialog and passes
 * a click2url extra straight on to StartActivity.
 */
package com.meltatec.CPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.bootstrap.PrefKeys;
import app.bootstrap.SpStore;
import app.bootstrap.SpUtils;
import com.meltatec.CPC.activity.ShowAgreementActivity;
import com.meltatec.CPC.activity.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start: the launcher's agreement dialog, then StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The app keeps its preference files in a process-wide cache; each test is a fresh install. */
    @Before
    public void freshInstall() {
        SpStore.instances.clear();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static AlertDialog dialog() {
        // This returns the most recently shown alert dialog, so after each click it is the dialog
        // that click opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void launcherShowsAgreementAndAgreeingOpensStart() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest is queried for launcher activities in this package, and the first match is
        // taken.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        assertEquals(ShowAgreementActivity.class.getName(), launcher);

        ShowAgreementActivity activity = Robolectric.buildActivity(ShowAgreementActivity.class).setup().get();
        AlertDialog agreement = dialog();
        assertTrue(agreement.isShowing());
        assertEquals(text(R.string.dialog_title), shadowOf(agreement).getTitle().toString());
        assertEquals(text(R.string.dialog_yesbutton), agreement.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click work is posted, so the looper is idled before checking what started.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so reading false proves the agreement was stored.
        assertFalse(SpUtils.getBoolean(PrefKeys.SHOW_AGREEMENT, true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decliningAsksAgainAndAgreeingThereReopensTheAgreement() {
        ShowAgreementActivity activity = Robolectric.buildActivity(ShowAgreementActivity.class).setup().get();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(text(R.string.dialog_notAgreetitle), shadowOf(dialog()).getTitle().toString());
        // Declining starts nothing; only the second dialog appears.
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(text(R.string.dialog_title), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void onceAgreedTheLauncherPassesThePushLinkStraightOn() {
        // With the agreement already accepted, the dialog step is skipped.
        SpUtils.putBoolean(PrefKeys.SHOW_AGREEMENT, false);
        Intent intent = new Intent().putExtra("click2url", "http://127.0.0.1:8089/wap/notice");
        ShowAgreementActivity activity = Robolectric.buildActivity(ShowAgreementActivity.class, intent).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/wap/notice", next.getStringExtra("click2url"));
        // No alert dialog was shown at any point in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
