/*
 * Drives the settings screen through its list rows, the way a user taps them, and reads the
 * results back from the app's default preferences. The first test checks the keys and defaults the
 * app reads and that tapping checkbox rows toggles them. The second writes one preference and one
 * log row, backs them up to external storage, changes both and restores them. It then checks the
 * logbook, and finally shows that both actions refuse with a toast once storage is removed.
 */
package com.drasavio.psk31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same default preferences the screen writes, so a tap can be checked straight away.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private settings screen;

    private void open() {
        screen = Robolectric.buildActivity(settings.class).setup().get();
        Ui.idle();
    }

    /** Taps the entry with the given key, as a user taps a row of the settings list. */
    private void tap(String key) {
        // Rows come from the screen's adapter; each item is expected to be a Preference.
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                // Called with a null view and the index as both position and id; this is enough
                // for the list's click handler to act on the row.
                list.performItemClick(null, i, i);
                Ui.idle();
                return;
            }
        }
        // A renamed or missing key fails here instead of tapping the wrong row.
        throw new AssertionError("no entry " + key);
    }

    private void tapYes(String key) {
        tap(key);
        // The newest dialog is taken to be the confirmation opened by this tap.
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.buttonYes).performClick();
        Ui.idle();
    }

    @Test
    public void settingsHoldTheKeysTheAppReads() {
        open();
        ListPreference size = (ListPreference) screen.findPreference("FSIZE");
        // Font size offers exactly five values and defaults to 3.
        assertEquals("[1, 2, 3, 4, 5]", java.util.Arrays.toString(size.getEntryValues()));
        assertEquals("3", size.getValue());
        assertTrue(screen.findPreference("SCREEN") instanceof CheckBoxPreference);
        assertTrue(screen.findPreference("BLUETOOTH") instanceof CheckBoxPreference);
        // UTC is on before any tap, so one tap must turn it off.
        assertTrue(prefs.getBoolean("UTC", false));
        tap("UTC");
        assertFalse(prefs.getBoolean("UTC", true));
        // Bluetooth starts off, so one tap turns it on.
        tap("BLUETOOTH");
        assertTrue(prefs.getBoolean("BLUETOOTH", false));
    }

    @Test
    public void backupAndRestoreThroughTheCard() {
        // A mounted card is needed for backup to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs.edit().putString("M_CALL", "N0CALL").commit();
        dbHelper db = new dbHelper(RuntimeEnvironment.getApplication());
        // One logbook entry, so the restored count can be checked as exactly 1.
        db.addLog("DL1AAA", "599", "", 14.07f, "579", "", 1000, 2000, "", "PSK31", "20m", "", "", "N", "N");
        // Closed so the settings screen's backup works on a closed database.
        db.close();
        open();
        tapYes("backup");
        assertEquals("settings and macros saved to sdcard/droidpsk/backup.xml", ShadowToast.getTextOfLatestToast());
        // Both files sit in a DroidPsk folder on external storage and must be non-empty.
        File card = new File(Environment.getExternalStorageDirectory(), "DroidPsk");
        assertTrue(new File(card, "backup.xml").length() > 0);
        assertTrue(new File(card, "logbackup.dat").length() > 0);

        // Both the call and the log are changed so the restore visibly brings them back.
        prefs.edit().putString("M_CALL", "X").commit();
        db.deleteAll();
        db.close();
        tapYes("restore");
        assertEquals("settings and macros restored", ShadowToast.getTextOfLatestToast());
        assertEquals("N0CALL", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("M_CALL", ""));
        ActivityController<log> logbook = Robolectric.buildActivity(log.class).setup();
        android.widget.TextView count = (android.widget.TextView) logbook.get().findViewById(R.id.dbamount);
        // The logbook counts on its own, so the wait polls its label until the restored row shows.
        Ui.waitFor("the restored log", 10, () -> count.getText().toString().equals("1 qso in the log"));
        logbook.pause().stop().destroy();

        // With the card removed, both backup and restore must refuse with the same toast prefix.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tapYes("backup");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("can't access SD Card"));
        tapYes("restore");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("can't access SD Card"));
    }
}
