/*
 * Exercises the log activity under Robolectric. Rows are written through dbHelper.addLog before
 * the activity opens, and then the list, its count label, the sort spinner, the search dialog, the
 * row context menu and the options menu entries are driven and checked. Import, export and share
 * work on DroidPsk/log.adi and log.zip under external storage, which is mounted before each test
 * and removed in one of them. The checks poll with Ui.waitFor until the expected text appears.
 * Each open replaces controller and activity, so a test that reopens destroys the previous
 * controller itself, and close tears down only the last one.
 */
package com.drasavio.psk31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

/** The logbook screen: list, sort, search, row menu, delete all, and ADIF import, export and share. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private final dbHelper db = new dbHelper(RuntimeEnvironment.getApplication());
    private ActivityController<log> controller;
    private log activity;
    /**
     * Captured before the export test sets Locale.GERMANY, and restored in close.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        Locale.setDefault(locale);
    }

    /**
     * Each row gets RST 599 and 579, an end one minute after its start, and a name, QTH and
     * comment built from the call. The band is always "20m", whatever mhz is. Start values such as
     * 1000 are milliseconds, so only their order matters.
     */
    private void add(String call, float mhz, long start) {
        db.addLog(call, "599", "Op " + call, mhz, "579", "QTH " + call, start, start + 60000, "c " + call,
                "PSK31", "20m", "5W", "JO30", "Y", "N");
    }

    private void open() {
        controller = Robolectric.buildActivity(log.class).setup();
        activity = controller.get();
        // Tests read the count label only after it has text.
        Ui.waitFor("the count", 10, () -> !count().isEmpty());
    }

    private void expect(String calls, String count) {
        // Polls until both the list's calls and the count label match, so order and count are
        // checked together.
        Ui.waitFor(calls, 10, () -> calls.equals(calls()) && count.equals(count()));
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.dbamount)).getText().toString();
    }

    /**
     * The adapter items are maps; their "call" values are joined with single spaces in list order,
     * which gives "" for an empty list.
     */
    private String calls() {
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        StringBuilder calls = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            calls.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("call")).append(' ');
        }
        return calls.toString().trim();
    }

    @Test
    public void listShowsTheCountAndSorts() {
        open();
        // The count label has three forms: "The logbook is empty", "1 qso in the log" and "n qso's
        // in the log".
        assertEquals("The logbook is empty", count());
        controller.pause().stop().destroy();
        add("DL1BBB", 7.040f, 3000);
        open();
        assertEquals("1 qso in the log", count());
        controller.pause().stop().destroy();
        add("DL1AAA", 14.070f, 2000);
        add("DL1CCC", 3.580f, 1000);
        open();
        // The default order is by start time: DL1CCC at 1000, DL1AAA at 2000 and DL1BBB at 3000.
        expect("DL1CCC DL1AAA DL1BBB", "3 qso's in the log");
        Spinner sort = (Spinner) activity.findViewById(R.id.spinner1);
        // Entry 1 sorts alphabetically by call.
        sort.setSelection(1);
        expect("DL1AAA DL1BBB DL1CCC", "3 qso's in the log");
        // Entry 2 sorts by ascending frequency: 3.580, 7.040, 14.070.
        sort.setSelection(2);
        expect("DL1CCC DL1BBB DL1AAA", "3 qso's in the log");
    }

    private void search(String call) {
        activity.findViewById(R.id.button1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editCall)).setText(call);
        dialog.findViewById(R.id.searchButton).performClick();
        // The dialog must be gone after the search button is pressed.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void searchFiltersByCallAndEmptyClears() {
        add("DL1AAA", 14.070f, 1000);
        add("DL1BBB", 7.040f, 2000);
        add("DL1AAA", 3.580f, 3000);
        open();
        // Lower-case input still matches the two rows stored as DL1AAA.
        search("dl1aaa");
        expect("DL1AAA DL1AAA", "2 qso's in the log");
        // An empty search brings back the full list.
        search("");
        expect("DL1AAA DL1BBB DL1AAA", "3 qso's in the log");
    }

    /** Long-presses a row and picks an entry of the menu that opens. */
    private void rowMenu(int row, String entry) {
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        // getChildAt indexes the list's child views, so row 0 is the first row shown.
        list.showContextMenuForChild(list.getChildAt(row));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // The menu order is fixed, with Edit first and Delete second; any entry other than "Edit"
        // clicks Delete.
        assertEquals("Edit", ((MenuItem) items.getItem(0)).getTitle().toString());
        assertEquals("Delete", ((MenuItem) items.getItem(1)).getTitle().toString());
        shadowOf(menu).clickOnItem(entry.equals("Edit") ? 0 : 1);
    }

    @Test
    public void rowMenuEditsAndDeletes() {
        add("DL1AAA", 14.070f, 1000);
        add("DL1BBB", 7.040f, 2000);
        open();
        expect("DL1AAA DL1BBB", "2 qso's in the log");
        // Runs before rowMenu reads the list's child views.
        Ui.idle();
        // Row 1 is DL1BBB. Edit starts logedit with the row's key in the "ID" extra, and
        // getLogbyID resolves that key back to the same call.
        rowMenu(1, "Edit");
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(logedit.class.getName(), edit.getComponent().getClassName());
        Cursor row = db.getLogbyID(edit.getStringExtra("ID"));
        row.moveToFirst();
        assertEquals("DL1BBB", row.getString(0));
        rowMenu(0, "Delete");
        // Delete on row 0 removes DL1AAA with no question answered.
        expect("DL1BBB", "1 qso in the log");
    }

    /** Picks an options menu entry and answers Yes; returns the dialog that follows, if any. */
    private Dialog menuYes(int item) {
        shadowOf(activity).clickMenuItem(item);
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.buttonYes).performClick();
        // For import and export, the returned dialog is the progress dialog whose textView1 and
        // progressBar1 the tests read.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for an import or export to end: its progress bar is hidden then. */
    private static void finish(Dialog dialog) {
        // Polls until the progress bar is GONE.
        Ui.waitFor("the task", 10, () -> dialog.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
    }

    private static String progress(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textView1)).getText().toString();
    }

    private static File adif() {
        // Messages name this file as "sdcard/DroidPsk/log.adi".
        return new File(Environment.getExternalStorageDirectory(), "DroidPsk/log.adi");
    }

    @Test
    public void deleteAllAfterConfirmation() {
        add("DL1AAA", 14.070f, 1000);
        open();
        expect("DL1AAA", "1 qso in the log");
        shadowOf(activity).clickMenuItem(R.id.delete);
        // Answering No leaves the row in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNo).performClick();
        expect("DL1AAA", "1 qso in the log");
        menuYes(R.id.delete);
        expect("", "The logbook is empty");
    }

    @Test
    public void importReadsTheCardFileWithProgressAndErrors() throws Exception {
        // The parent folder is created before the file is written.
        adif().getParentFile().mkdirs();
        // Three records in different forms: upper-case tags; lower-case tags with a line break
        // inside the record and a six-digit time_on; and tags carrying type letters (":S", ":N",
        // ":D") with an empty TIME_OFF of length 0. All three must be imported.
        Files.write(adif().toPath(), ("<ADIF_VERS:3>2.2 <EOH>\r\n"
                + "<CALL:6>DL1AAA <FREQ:6>14.070 <QSO_DATE:8>20110305 <TIME_ON:4>1405 <MODE:5>PSK31 <RST_SENT:3>599 <RST_RCVD:3>579 <EOR>\r\n"
                + "<call:6>DL1BBB\r\n<freq:5>7.040 <qso_date:8>20110306 <time_on:6>090700 <EOR>\r\n"
                + "<CALL:6:S>DL1CCC <FREQ:5:N>3.580 <QSO_DATE:8:D>20110307 <TIME_ON:4>1405 <TIME_OFF:0> <EOR>\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        open();
        Dialog dialog = menuYes(R.id.import1);
        // The progress text reports the count: "3 qso's imported".
        Ui.waitFor("import", 10, () -> progress(dialog).equals("3 qso's imported"));
        // Imported start dates of 5, 6 and 7 March give the order AAA, BBB, CCC.
        expect("DL1AAA DL1BBB DL1CCC", "3 qso's in the log");
        Ui.idle();
        rowMenu(0, "Edit");
        // The started intent is built into a real logedit screen so the imported RST values can be
        // read.
        logedit edit = Robolectric.buildActivity(logedit.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("599", ((TextView) edit.findViewById(R.id.edit_sent)).getText().toString());
        assertEquals("579", ((TextView) edit.findViewById(R.id.edit_rcvd)).getText().toString());

        adif().delete();
        Dialog missing = menuYes(R.id.import1);
        // A missing file and a removed card each report their message in the progress dialog and
        // leave the three rows untouched.
        Ui.waitFor("missing file", 10, () -> progress(missing).startsWith("file sdcard/DroidPsk/log.adi does not exist"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Dialog noCard = menuYes(R.id.import1);
        Ui.waitFor("no card", 10, () -> progress(noCard).startsWith("can't read/write to SD card"));
        expect("DL1AAA DL1BBB DL1CCC", "3 qso's in the log");
    }

    @Test
    public void exportWritesTheCardFile() throws Exception {
        add("DL1AAA", 14.070f, 1000);
        add("DL1BBB", 7.040f, 2000);
        // Under the German locale the exported frequency still uses a dot, and the length in
        // "<freq:8>" counts the 8 characters of "14.07000".
        Locale.setDefault(Locale.GERMANY);
        open();
        Dialog dialog = menuYes(R.id.export1);
        finish(dialog);
        assertEquals("2 qso's exported", progress(dialog));
        String file = new String(Files.readAllBytes(adif().toPath()), StandardCharsets.US_ASCII);
        assertTrue(file.contains("<call:6>DL1AAA "));
        assertTrue(file.contains("<call:6>DL1BBB "));
        assertTrue(file.contains("<freq:8>14.07000 "));
        // The header ends with <EOH> before the first record.
        assertTrue(file.indexOf("<EOH>") > 0 && file.indexOf("<EOH>") < file.indexOf("<call:"));
        assertTrue(file.contains("<rst_sent:3>599 "));
        assertTrue(file.contains("<rst_rcvd:3>579 "));
        // Splitting on <EOR> gives one piece more than there are records, so 3 pieces mean 2
        // records.
        assertEquals(2, file.split("<EOR>").length - 1);
    }

    @Test
    public void shareZipsTheLogbookAndOffersIt() throws Exception {
        add("DL1AAA", 14.070f, 1000);
        open();
        // Share asks no question, so the dialog it opens is already the progress one.
        shadowOf(activity).clickMenuItem(R.id.share);
        Dialog nothing = ShadowDialog.getLatestDialog();
        finish(nothing);
        // Before any export there is no .adi file, so share reports it missing and starts nothing.
        assertTrue(progress(nothing).startsWith("file sdcard/DroidPsk/log.adi does not exist"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        finish(menuYes(R.id.export1));
        shadowOf(activity).clickMenuItem(R.id.share);
        // After an export, share starts a chooser wrapping an ACTION_SEND of type application/zip.
        Ui.waitFor("the share chooser", 10, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        try (ZipFile zip = new ZipFile(new File(Environment.getExternalStorageDirectory(), "DroidPsk/log.zip"))) {
            // The zip's log.adi entry has the uncompressed size of the exported file.
            assertEquals(adif().length(), zip.getEntry("log.adi").getSize());
        }
    }

    @Test
    public void adifExportThenImportKeepsEveryField() {
        Calendar start = Calendar.getInstance();
        start.set(2011, Calendar.MARCH, 5, 14, 5, 0);
        // Integer division drops the milliseconds left by Calendar.getInstance; for example,
        // 14:05:00.437 becomes 14:05:00.000.
        long on = start.getTimeInMillis() / 60000 * 60000;
        db.addLog("DL1AAA", "599", "Hans", 14.070f, "579", "Bonn", on, on + 30 * 60000, "nice", "PSK31", "20m",
                "5W", "JO30", "Y", "N");
        open();
        Cursor before = db.getLog(0, "");
        // moveToFirst runs before the delete, so the row is read while it still exists.
        before.moveToFirst();
        finish(menuYes(R.id.export1));
        menuYes(R.id.delete);
        expect("", "The logbook is empty");
        // The import dialog needs no wait here, because expect polls until the row is back.
        menuYes(R.id.import1);
        expect("DL1AAA", "1 qso in the log");
        Cursor after = db.getLog(0, "");
        after.moveToFirst();
        // Column 0 is not compared; every other column must survive the round trip.
        for (int column = 1; column < before.getColumnCount(); column++) {
            String name = before.getColumnName(column);
            // Columns 7 and 8 hold times in milliseconds and are compared in whole minutes.
            if (column == 7 || column == 8) {
                assertEquals(name, before.getLong(column) / 60000, after.getLong(column) / 60000);
            } else {
                assertEquals(name, before.getString(column), after.getString(column));
            }
        }
    }
}
