/*
 * Checks that the menu item and the button both open the language screen. It then picks each list
 * entry in turn and checks the language carried by the next recognizer request. The expected table
 * maps the entry's position to its language: position 0 gives the device's default locale string,
 * 1 gives ja_JP and 2 gives en.
 */
package com.drarotec.voice_launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageSettingActivityTest {
    @Test
    public void buttonAndMenuOpenTheScreenWhoseChoiceTheNextRecognizerRequestCarries() throws Exception {
        MainActivity main = Device.launch();
        // The request made at launch is taken first, so the next started activity is the one the
        // menu item opens.
        Device.nextRecognizerRequest(main);
        shadowOf(main).clickMenuItem(R.id.language_settings);
        assertEquals(LanguageSettingActivity.class.getName(), Device.nextStarted(main).intent.getComponent().getClassName());
        main.findViewById(R.id.button_language_setting).performClick();
        Intent request = Device.nextStarted(main).intent;
        assertEquals(LanguageSettingActivity.class.getName(), request.getComponent().getClassName());

        String[] expected = {Locale.getDefault().toString(), "ja_JP", "en"};
        // The order ends on 0, so both a change away from the default language and a return to it
        // are checked.
        for (int choice : new int[]{1, 2, 0}) {
            // A new screen each round, started with the intent the button sent.
            LanguageSettingActivity screen = Robolectric.buildActivity(LanguageSettingActivity.class, request).setup().get();
            shadowOf(screen.getListView()).populateItems();
            // Row 0 opens the language preference's dialog of choices.
            shadowOf(screen.getListView()).performItemClick(0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(choice);
            // The list preference closes its dialog through a post to the dialog's window, which
            // Robolectric does not run: closing it here stores the choice.
            dialog.dismiss();
            // Idling the screen's looper runs whatever the dismissal posted before MainActivity
            // reads the preference.
            shadowOf(screen.getMainLooper()).idle();

            main.findViewById(R.id.button_voice_recognition).performClick();
            assertEquals(expected[choice], Device.nextRecognizerRequest(main).getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        }
    }
}
