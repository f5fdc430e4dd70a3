/*
 * Follows the app from its launch intent through every activity it starts, one at a time. It
 * prints each visible view tree and routes Robolectric's log to standard output.
 */
package com.elmeren.jsrfunleashed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app as Android would, in Robolectric. It launches the launcher activity
 * that the manifest names, prints each screen's texts and the log, and goes on to each activity
 * that the app starts. With -Diso=FILE it answers the document picker with that file and waits
 * for the unpack. Not in the test suite: mvn test -Dtest=Start [-Diso=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Context app = TestApp.app();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String iso = System.getProperty("iso");
        // Each activity's first started intent is the next one to open; the loop ends when an
        // activity starts nothing.
        while (next != null) {
            Activity a = TestApp.open(next);
            ShadowActivity sa = shadowOf(a);
            View pick = TestApp.find(a.getWindow().getDecorView(),
                "Choose the disc image (.iso)");
            // The picker is answered at most once, since iso is cleared afterwards, and not on a
            // screen that has already finished.
            if (iso != null && pick != null && !a.isFinishing()) {
                pick.performClick();
                Intent picker = sa.getNextStartedActivity();
                System.out.println("== the document picker (" + picker.getAction()
                    + ") answers " + iso);
                sa.receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(iso))));
                iso = null;
                // Waits for the unpack, so the printed screen and the next started activity show
                // its result.
                TestApp.waitForUnpack();
            }
            System.out.println("== " + a.getClass().getSimpleName()
                + (a.isFinishing() ? " (finished)" : ""));
            print(a.getWindow().getDecorView(), "  ");
            next = sa.getNextStartedActivity();
        }
    }

    private static void print(View v, String indent) {
        // Hidden views and everything under them are left out.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        System.out.println(indent + v.getClass().getSimpleName()
            + (v instanceof TextView ? ": " + ((TextView) v).getText() : ""));
        // The loop condition also stops at plain views, which have no children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
