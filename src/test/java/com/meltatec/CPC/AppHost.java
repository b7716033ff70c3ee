/*
 * Starts the app the way the launcher does, follows each activity started from there, then prints
 * the reached screen's class, visible texts and any open dialog, and saves a PNG of it. launch
 * resolves the launcher intent through the package manager and builds each activity with
 * Robolectric. describe and screenshot both read the activity's window and the latest showing
 * dialog, so they report the same screen.
 */
package com.meltatec.CPC;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: does what Android does when the user taps the app's icon (starts the manifest's launcher activity,
 * then each activity that one starts), and prints the screen it reaches. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = launch(intent);
        System.out.println(describe(activity));
        screenshot(activity, "target/screen.png");
    }

    /** Starts the activity the intent resolves to, then follows the activities it starts, as the system does. */
    public static Activity launch(Intent intent) {
        Activity activity = null;
        // At most 8 activities are built, which bounds a chain of redirects; the loop stops early
        // once an activity starts nothing.
        for (int hop = 0; intent != null && hop < 8; hop++) {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            // An explicit component wins; otherwise the first resolved activity is used, and an
            // intent matching nothing fails with IndexOutOfBoundsException.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : found.get(0).activityInfo.name;
            try {
                // setup runs the activity through create, start and resume, as when the system
                // shows it.
                activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Runs tasks already posted to the main looper, so an activity started from posted
            // work is recorded before the check below.
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // followed only once.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** The activity, its visible texts, and the dialog showing over it with its texts and buttons. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Activity: ").append(activity.getClass().getName()).append('\n');
        out.append("Texts: ").append(texts(activity.getWindow().getDecorView())).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        return out.toString();
    }

    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        // A view that is not VISIBLE hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextViews with empty text add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    /** Draws the activity and the dialog over it, as the screen shows them, into a PNG. */
    public static void screenshot(Activity activity, String path) throws Exception {
        // A fixed 480x800 canvas, whatever the device configuration.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Dims the activity with black at alpha 0x80, about half opacity, before the dialog is
            // drawn over it.
            canvas.drawARGB(0x80, 0, 0, 0);
            draw(dialog.getWindow().getDecorView(), canvas, 40);
        }
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }

    private static void draw(View root, Canvas canvas, int inset) {
        // The inset is taken from both sides: inset 40 gives a width of 400.
        int width = 480 - 2 * inset;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                inset == 0 ? View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(800 - 2 * inset, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, width, root.getMeasuredHeight());
        // save and restore keep the translation from shifting anything drawn later.
        canvas.save();
        // Centers a dialog vertically: with a measured height of 300, (800 - 300) / 2 = 250 from
        // the top.
        canvas.translate(inset, inset == 0 ? 0 : (800 - root.getMeasuredHeight()) / 2f);
        root.draw(canvas);
        canvas.restore();
    }
}
