/*
 * Drives the app on Robolectric's simulated device for the tests. installApp registers packages
 * with the shadow package manager, and launch starts the app the way a home screen would, then
 * waits for its loading dialog to close. speak answers the pending recognizer request with chosen
 * candidates, and storedNickname reads the database directly. Several helpers take entries from
 * the activity's queues of started activities, so a test must take each request in the order the
 * activity made it.
 */
package com.drarotec.voice_launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.RecognizerIntent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Test helper: the Robolectric device's apps, the app started as the launcher starts it, and speech. */
class Device {
    /**
     * Each package gets a label and, when launchable, an activity with a MAIN/LAUNCHER filter; the
     * tests use the non-launchable case to check that such apps are left out.
     */
    static void installApp(String label, String packageName, boolean launchable) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        if (launchable) {
            // The activity name is the package plus ".Main", for example com.example.maps.Main.
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** Starts the manifest's launcher activity and waits until the app list has loaded. */
    static MainActivity launch() throws Exception {
        // Resolving the launch intent also checks the manifest: the class it names must exist and
        // be an Activity, and the cast fails unless it is MainActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.drarotec.voice_launcher");
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so the first recognizer request is already queued
        // when this returns.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(activityClass, launcher).setup().get();
        waitForLoading();
        return activity;
    }

    static void waitForLoading() throws Exception {
        // The latest dialog is taken to be the loading dialog shown during setup; if a test has
        // opened another dialog since, this waits on that one instead.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second deadline is checked only after a failed condition, so a condition that is
        // already true returns without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs posted callbacks, such as results handed back from
            // background work, before the condition is tested again; the short sleep lets other
            // threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Answers the pending recognizer request with the candidates and returns the app launched. */
    static Intent speak(MainActivity activity, String... candidates) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(candidates)));
        // The result answers the request taken here, so any activity starts queued earlier must
        // already have been taken, or nextRecognizerRequest fails.
        shadow.receiveResult(nextRecognizerRequest(activity), MainActivity.RESULT_OK, data);
        final Intent[] launched = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polled until the activity starts something after the answer; the one-element
                // array lets the anonymous Callable hand the intent back.
                launched[0] = shadow.getNextStartedActivity();
                return launched[0] != null;
            }
        });
        return launched[0];
    }

    /** Takes the next activity that the activity started from both of Robolectric's lists. */
    static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A start for a result shows up in both lists; taking it from both keeps them in step, and
        // the identity check fails if they disagree.
        assertTrue(shadowOf(activity).getNextStartedActivity() == started.intent);
        return started;
    }

    /** Takes the next started activity, which must be the recognizer asked for result 2048. */
    static Intent nextRecognizerRequest(MainActivity activity) {
        ShadowActivity.IntentForResult request = nextStarted(activity);
        // 2048 marks the recognizer request; the nickname screen is asked for with 4096, as
        // NicknameSettingActivityTest checks.
        assertTrue(request.intent.getAction().equals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH) && request.requestCode == 2048);
        return request.intent;
    }

    static String storedNickname(String packageName) {
        // Opens its own helper on the application, separate from the activity's, and closes the
        // database after the one query.
        SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT custom_app_name FROM installed_app_info WHERE package_name = ?",
                new String[]{packageName})) {
            // "no row" tells a package with no stored row apart from one whose nickname column is
            // null.
            return cursor.moveToFirst() ? cursor.getString(0) : "no row";
        } finally {
            db.close();
        }
    }
}
