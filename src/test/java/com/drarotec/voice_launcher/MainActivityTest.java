/*
 * Covers MainActivity from its own launch to the launch of another app. The tests check the
 * visible controls, which apps get stored rows, the recognizer prompt and the speech match. They
 * also cover a cancelled recognizer, the store page opened when no recognizer exists, and asking
 * again with the microphone button. Apps are installed before each launch, since the list is
 * loaded during launch.
 */
package com.drarotec.voice_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheScreenStoresLaunchableAppsAndAsksTheRecognizer() throws Exception {
        Device.installApp("Maps", "com.example.maps", true);
        Device.installApp("Maps Service", "com.example.service", false);
        MainActivity activity = Device.launch();

        for (int id : new int[]{R.id.button_voice_recognition, R.id.button_nickname_setting,
                R.id.button_language_setting, R.id.ad_view}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // A launchable app gets a row with a null nickname, while the non-launchable one gets no
        // row, which storedNickname reports as "no row".
        assertNull(Device.storedNickname("com.example.maps"));
        assertEquals("no row", Device.storedNickname("com.example.service"));
        Intent request = Device.nextRecognizerRequest(activity);
        assertEquals("Say the name of the app to launch", request.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        App app = (App) activity.getApplication();
        // The application's tracker is made once and returned again on later calls.
        assertSame(app.getDefaultTracker(), app.getDefaultTracker());
    }

    @Test
    public void speechLaunchesTheAppNamedExactlyOrMisheardByALetter() throws Exception {
        Device.installApp("Maps", "com.example.maps", true);
        Device.installApp("Mail", "com.example.mail", true);
        MainActivity activity = Device.launch();

        assertEquals("com.example.mail", Device.speak(activity, "Mail").getComponent().getPackageName());
        activity.findViewById(R.id.button_voice_recognition).performClick();
        // The click queues a new recognizer request for speak to answer; "mapz" differs from
        // "Maps" by one letter and in case, and the test expects Maps to be launched rather than
        // Mail.
        assertEquals("com.example.maps", Device.speak(activity, "mapz", "nap").getComponent().getPackageName());
    }

    @Test
    public void cancelledRecognizerLaunchesNothing() throws Exception {
        Device.installApp("Maps", "com.example.maps", true);
        MainActivity activity = Device.launch();

        // A cancelled result carries no data intent, and the activity must handle the null.
        shadowOf(activity).receiveResult(Device.nextRecognizerRequest(activity), Activity.RESULT_CANCELED, null);
        // The sleep and idle give any background work time to start something before the test
        // asserts that nothing was started.
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutARecognizerTheGoogleAppsStorePageOpens() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        // With checkActivities on, starting an intent that nothing resolves fails, so with no
        // recognizer installed only the browser's https filter can take a started view intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = Device.launch();

        // The first started activity is expected to be the store page's view intent.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox",
                opened.getDataString());
    }

    @Test
    public void microphoneButtonAsksTheRecognizerAgain() throws Exception {
        MainActivity activity = Device.launch();
        // The launch request is taken first, so the request checked next comes from the click.
        Device.nextRecognizerRequest(activity);

        activity.findViewById(R.id.button_voice_recognition).performClick();
        Device.nextRecognizerRequest(activity);
    }
}
