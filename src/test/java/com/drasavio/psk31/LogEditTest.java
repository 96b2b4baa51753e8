/*
 * Drives the logedit screen under Robolectric against a row stored through dbHelper. The screen is
 * opened with an "ID" extra, its filled fields are read, and the date and time pickers and the
 * validation dialogs are exercised. The stored row is then read back to check what the log button
 * saved and what cancel left alone. Helpers share the screen field, which each open call replaces,
 * so every later lookup targets the newest screen.
 */
package com.drasavio.psk31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogEditTest {
    /**
     * Built on the application context; row() reads back through it what the screen saved.
     */
    private final dbHelper db = new dbHelper(RuntimeEnvironment.getApplication());
    private logedit screen;
    /**
     * Captured when the test object is built, before the test switches to Locale.GERMANY, so
     * restoreLocale can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private void open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), logedit.class).putExtra("ID", id);
        screen = Robolectric.buildActivity(logedit.class, intent).setup().get();
    }

    private TextView field(int id) {
        return (TextView) screen.findViewById(id);
    }

    private Cursor row() {
        Cursor row = db.getLogbyID("1");
        row.moveToFirst();
        return row;
    }

    /**
     * A new error dialog is detected by identity. If the latest dialog is the one that was latest
     * before the click, no dialog opened and "" is returned; otherwise the dialog is closed with
     * its searchButton and its textView1 message is returned.
     */
    private String errorOnLog() {
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.logbutton).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        if (error == before) return "";
        error.findViewById(R.id.searchButton).performClick();
        return ((TextView) error.findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void editFillsPicksValidatesSavesAndCancels() {
        // Under the German locale the screen still shows the date as month/day/year with a
        // trailing space ("3/5/2011 ") and the frequency with a dot ("14.07000"), so neither
        // format follows the default locale.
        Locale.setDefault(Locale.GERMANY);
        Calendar start = Calendar.getInstance();
        start.set(2011, Calendar.MARCH, 5, 14, 5, 0);
        // The end time is the start plus 30 minutes, so 14:05 gives the "14:35" shown as time off.
        db.addLog("dl1aaa", "599", "Hans", 14.070f, "579", "Bonn", start.getTimeInMillis(),
                start.getTimeInMillis() + 30 * 60000, "nice", "PSK31", "20m", "5W", "JO30", "Y", "N");
        open("1");
        // The call was stored in lower case and is shown upper-cased.
        assertEquals("DL1AAA", field(R.id.edit_call).getText().toString());
        assertEquals("599", field(R.id.edit_sent).getText().toString());
        assertEquals("579", field(R.id.edit_rcvd).getText().toString());
        assertEquals("14.07000", field(R.id.edit_freq).getText().toString());
        assertEquals("3/5/2011 ", field(R.id.edit_dateon).getText().toString());
        assertEquals("14:35", field(R.id.Edit_timeoff).getText().toString());
        assertEquals("JO30", field(R.id.edit_gridsquare).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.qslrcvd)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.qslsent)).isChecked());

        screen.findViewById(R.id.edit_dateon).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so JANUARY and day 2 appear as "1/2/2012 ".
        date.updateDate(2012, Calendar.JANUARY, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("1/2/2012 ", field(R.id.edit_dateon).getText().toString());
        screen.findViewById(R.id.Edit_timeoff).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 9 is shown zero-padded, as "09:07".
        time.updateTime(9, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("09:07", field(R.id.Edit_timeoff).getText().toString());

        field(R.id.edit_freq).setText("");
        // Only the start of the frequency message is checked.
        assertTrue(errorOnLog().startsWith("please enter a valid frequency"));
        field(R.id.edit_freq).setText("7.040");
        field(R.id.edit_call).setText("D");
        assertEquals("please enter a call", errorOnLog());
        // A failed check leaves the screen open.
        assertFalse(screen.isFinishing());
        field(R.id.edit_call).setText("DL1AAA");
        ((CheckBox) screen.findViewById(R.id.qslsent)).setChecked(true);
        // No dialog and a finishing screen together mean the edit was stored.
        assertEquals("", errorOnLog());
        assertTrue(screen.isFinishing());

        Cursor row = row();
        assertEquals(7.04f, row.getFloat(3), 0.0001f);
        // The band is derived again from the new frequency: 7.040 MHz gives "40m" where the row
        // had "20m".
        assertEquals("40m", row.getString(10));
        Calendar on = Calendar.getInstance();
        on.setTimeInMillis(row.getLong(6));
        assertEquals(2012, on.get(Calendar.YEAR));
        assertEquals(2, on.get(Calendar.DAY_OF_MONTH));
        // Only the date was picked for the start, so the hour stays 14 from the original time.
        assertEquals(14, on.get(Calendar.HOUR_OF_DAY));
        Calendar off = Calendar.getInstance();
        off.setTimeInMillis(row.getLong(7));
        assertEquals(9, off.get(Calendar.HOUR_OF_DAY));
        assertEquals(7, off.get(Calendar.MINUTE));
        // Both QSL columns read "Y" once qslsent is checked.
        assertEquals("Y", row.getString(13));
        assertEquals("Y", row.getString(14));

        // A second screen on the same row checks that cancel discards the edited name.
        open("1");
        field(R.id.edit_name).setText("Otto");
        screen.findViewById(R.id.cancelbutton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Hans", row().getString(2));
        // Logging an unchanged row passes validation and closes the screen.
        open("1");
        assertEquals("", errorOnLog());
        assertTrue(screen.isFinishing());
    }
}
