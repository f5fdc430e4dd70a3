/*
 * Helpers that start activities the way the launcher and SetupActivity do, put a game folder in
 * place, and read what was logged under the tag game. waitForUnpack ties the background unpack to
 * the test thread: it joins the thread and then drains the main looper.
 */
package com.elmeren.jsrfunleashed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the app as the launcher starts it, its game folder, the game's log. */
final class TestApp {
    private TestApp() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static File gameDir() {
        // The folder the app checks for the game: game under external files.
        return new File(app().getExternalFilesDir(null), "game");
    }

    /** Puts a game folder in place, its default.xbe starting with head. */
    static void putGame(String head) throws Exception {
        // An empty Media folder and a default.xbe holding only head.
        new File(gameDir(), "Media").mkdirs();
        Files.write(new File(gameDir(), "default.xbe").toPath(), head.getBytes(UTF_8));
    }

    /** The launcher activity that the manifest names, started as the launcher starts it. */
    static SetupActivity launch() throws Exception {
        return (SetupActivity) open(app().getPackageManager()
            .getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Starts the activity that the intent names, as Android does. */
    static Activity open(Intent i) throws Exception {
        // setup() takes the activity through create, start and resume; the class comes from the
        // intent's component name.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
            .asSubclass(Activity.class), i).setup().get();
    }

    /** JsrfActivity, started as SetupActivity starts it with a game in place. */
    static ActivityController<JsrfActivity> startGame() throws Exception {
        putGame("XBEH");
        // The intent SetupActivity started with a game present, so JsrfActivity receives the
        // intent the app itself built.
        Intent i = shadowOf(launch()).getNextStartedActivity();
        return Robolectric.buildActivity(JsrfActivity.class, i).setup();
    }

    /** What the stand-in game was told, in order. */
    static List<String> game() {
        // Each call copies the log into a new list, so a list returned earlier does not change.
        return ShadowLog.getLogsForTag("game").stream().map(l -> l.msg)
            .collect(Collectors.toList());
    }

    static String lastGame() {
        List<String> g = game();
        // Throws when nothing was logged.
        return g.get(g.size() - 1);
    }

    /** Joins the unpack thread, then runs what it handed to the UI thread. */
    static void waitForUnpack() throws InterruptedException {
        // If no unpack thread is running, nothing is joined.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("jsrf-unpack")) {
                t.join();
            }
        }
        // Runs the tasks the thread posted to the main looper, which update the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view whose text is that, or null. */
    static View find(View v, String text) {
        // Depth first; the first match in child order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
