/*
 * Exercises the nickname screen through its list rows and dialog. The first test opens it from
 * MainActivity's menu and button, checks an app's label and nickname, and stores a new nickname.
 * It then passes the screen's result back so MainActivity reloads, and checks that speech matches
 * the nickname. The second test clears a nickname and checks that speech matches the app's own
 * name again. Rows are found by the package text they show rather than by position, so the helpers
 * work in any list order.
 */
package com.drarotec.voice_launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NicknameSettingActivityTest {
    @Test
    public void buttonAndMenuOpenTheListAndASetNicknameIsShownStoredAndSpoken() throws Exception {
        Device.installApp("Maps", "com.example.maps", true);
        Device.installApp("Mail", "com.example.mail", true);
        MainActivity main = Device.launch();
        // The request from launch is taken so the menu's start is next in the queue.
        Device.nextRecognizerRequest(main);

        shadowOf(main).clickMenuItem(R.id.nickname_settings);
        assertEquals(NicknameSettingActivity.class.getName(), nextNicknameRequest(main).getComponent().getClassName());
        main.findViewById(R.id.button_nickname_setting).performClick();
        // The button's intent is the one the screen is built with and the one its result is later
        // returned for.
        Intent request = nextNicknameRequest(main);
        NicknameSettingActivity screen = Robolectric.buildActivity(NicknameSettingActivity.class, request).setup().get();

        TextView[] row = rowTexts(screen, "com.example.maps");
        assertEquals("Maps", row[0].getText().toString());
        // An app with no nickname shows "(empty)" in its nickname text.
        assertEquals("Nickname: (empty)", row[1].getText().toString());
        setNickname(screen, "com.example.maps", "navi");
        assertEquals("Nickname: navi", row[1].getText().toString());
        // The stored value is polled rather than read once, so a write that finishes after OK is
        // still seen.
        waitForStoredNickname("com.example.maps", "navi");

        // The code the screen set is handed to MainActivity by hand; with RESULT_OK it reloads and
        // shows the loading dialog again, which waitForLoading then waits out.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), null);
        Device.waitForLoading();
        main.findViewById(R.id.button_voice_recognition).performClick();
        assertEquals("com.example.maps", Device.speak(main, "navi").getComponent().getPackageName());
    }

    @Test
    public void anEmptyNicknameIsMatchedByTheAppsNormalizedNameAgain() throws Exception {
        // The later spoken "google maps" differs from the label "Google Maps" only in case, which
        // the normalized name is expected to absorb.
        Device.installApp("Google Maps", "com.example.maps", true);
        Device.installApp("Mail", "com.example.mail", true);
        // Built without MainActivity's intent, since only the list and the stored nickname are
        // under test here.
        NicknameSettingActivity screen = Robolectric.buildActivity(NicknameSettingActivity.class).setup().get();
        setNickname(screen, "com.example.maps", "navi");
        waitForStoredNickname("com.example.maps", "navi");
        // A second screen is built, so the clearing goes through a newly loaded list.
        screen = Robolectric.buildActivity(NicknameSettingActivity.class).setup().get();
        setNickname(screen, "com.example.maps", "");
        // The cleared nickname must be stored as an empty string: equals on "" does not match a
        // null read back.
        waitForStoredNickname("com.example.maps", "");

        MainActivity main = Device.launch();
        assertEquals("com.example.maps", Device.speak(main, "google maps").getComponent().getPackageName());
    }

    private static Intent nextNicknameRequest(MainActivity main) {
        ShadowActivity.IntentForResult request = Device.nextStarted(main);
        // 4096 marks the nickname screen's request, apart from the recognizer's 2048.
        assertEquals(4096, request.requestCode);
        return request.intent;
    }

    /** Shows the list's rows and returns the position of the row that shows the package. */
    private static int rowOf(NicknameSettingActivity screen, String packageName) {
        ListView list = screen.findViewById(R.id.app_list);
        // populateItems lays out the rows so getChildAt can reach them; a package with no row
        // fails the test below.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView packageView = list.getChildAt(i).findViewById(R.id.app_package);
            if (packageView.getText().toString().equals(packageName)) {
                return i;
            }
        }
        throw new AssertionError(packageName + " is not listed");
    }

    /** The label and nickname texts of the row that shows the package. */
    private static TextView[] rowTexts(NicknameSettingActivity screen, String packageName) {
        View row = ((ListView) screen.findViewById(R.id.app_list)).getChildAt(rowOf(screen, packageName));
        // Index 0 holds the label text and index 1 the nickname text; both are the row's own
        // views, so later reads see updates.
        return new TextView[]{row.findViewById(R.id.app_name), row.findViewById(R.id.custom_app_name)};
    }

    /** Chooses the app's row, types the nickname and confirms it. */
    private static void setNickname(NicknameSettingActivity screen, String packageName, String nickname) {
        ListView list = screen.findViewById(R.id.app_list);
        // Clicking the row opens the nickname dialog, whose view is the EditText cast below.
        shadowOf(list).performItemClick(rowOf(screen, packageName));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(nickname);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the click before the result code is checked.
        shadowOf(screen.getMainLooper()).idle();
        // The result must be RESULT_OK after each confirm, since MainActivity reloads only on that
        // code.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private static void waitForStoredNickname(final String packageName, final String nickname) throws Exception {
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // storedNickname opens and closes the database on each call, so every poll reads
                // the current row.
                return nickname.equals(Device.storedNickname(packageName));
            }
        });
    }
}
