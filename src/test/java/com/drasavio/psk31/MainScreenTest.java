/*
 * Checks the psk main screen under Robolectric. Each test starts from Ui.silence and Ui.launch
 * with the Speaker shadow, and the current controller is closed afterwards. The tests cover the
 * layout and news dialog, the log button's validation, band and UTC storage, the log fields across
 * leaving and relaunching, pasting a tapped word, sharing the pane, the options menu, and settings
 * applied on resume. Stored QSOs are read back through a fresh dbHelper.
 */
package com.drasavio.psk31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class MainScreenTest {
    /**
     * Tests that relaunch replace controller, so stop closes the newest one.
     */
    private ActivityController<psk> controller;
    private psk activity;

    @Before
    public void start() {
        Ui.silence();
        controller = Ui.launch();
        activity = controller.get();
        Ui.idle();
    }

    @After
    public void stop() {
        Ui.close(controller);
    }

    @Test
    public void startShowsTheMainScreen() {
        assertTrue(activity.findViewById(R.id.View03) instanceof Waterfall);
        assertTrue(activity.findViewById(R.id.rxlayout) instanceof LinearLayout);
        assertTrue(activity.findViewById(R.id.scrollView2) instanceof ScrollView);
        assertTrue(activity.findViewById(R.id.TextView1) instanceof TextView);
        assertTrue(activity.findViewById(R.id.editcall) instanceof EditText);
        assertEquals("Start TX", ((Button) activity.findViewById(R.id.rxtxbutton)).getText().toString());
        int[] macros = {R.id.m1, R.id.m2, R.id.m3, R.id.m4, R.id.m5, R.id.m6, R.id.m7, R.id.m8, R.id.m9};
        // m1 is labelled "cq" by default, and all nine macro buttons are visible.
        assertEquals("cq", ((Button) activity.findViewById(macros[0])).getText().toString());
        for (int id : macros) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // The news dialog shows on first launch, with a title starting "New in".
        Dialog news = ShadowDialog.getLatestDialog();
        assertTrue(news.isShowing());
        assertTrue(shadowOf(news).getTitle().toString().startsWith("New in"));
        news.cancel();
        Ui.close(controller);
        controller = Ui.launch();
        Ui.idle();
        // After cancel and relaunch the latest dialog is still the same object, so no new news
        // dialog opened.
        assertEquals(news, ShadowDialog.getLatestDialog());
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Cursor log() {
        return new dbHelper(activity).getLog(0, "");
    }

    /** Logs with the given frequency and call; returns the error dialog's text, or "" when stored. */
    private String logQso(String mhz, String call) {
        Dialog before = ShadowDialog.getLatestDialog();
        field(R.id.editfreq).setText(mhz);
        field(R.id.editcall).setText(call);
        activity.findViewById(R.id.logbutton).performClick();
        Dialog after = ShadowDialog.getLatestDialog();
        // An unchanged latest dialog means no error was shown and the QSO was stored.
        if (after == before) return "";
        // The message is read before searchButton closes the dialog.
        String message = ((TextView) after.findViewById(R.id.textView1)).getText().toString();
        after.findViewById(R.id.searchButton).performClick();
        return message;
    }

    @Test
    public void logButtonStoresTheQsoInUtcAndClearsTheFields() {
        TimeZone zone = TimeZone.getDefault();
        // With the zone at GMT+05:00, the stored start is now minus five hours, within one minute,
        // so read in the local zone it shows UTC clock time. At 12:00 local, which is 07:00 UTC,
        // the value reads 07:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            field(R.id.editrsts).setText("599");
            field(R.id.editrstr).setText("579");
            field(R.id.editname).setText("Hans");
            field(R.id.editqth).setText("Bonn");
            field(R.id.editcomment).setText("first");
            field(R.id.Editlocator).setText("JO30");
            long now = System.currentTimeMillis();
            assertEquals("", logQso("14.070", "dl1abc"));
            Cursor row = log();
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // The call is upper-cased when stored.
            assertEquals("DL1ABC", row.getString(1));
            assertEquals("599", row.getString(2));
            assertEquals("Hans", row.getString(3));
            assertEquals(14.07f, row.getFloat(4), 0.0001f);
            assertEquals("579", row.getString(5));
            assertEquals("Bonn", row.getString(6));
            assertEquals(now - 5 * 3600000L, row.getLong(7), 60000);
            assertEquals("first", row.getString(9));
            assertEquals("PSK31", row.getString(10));
            // 14.070 MHz gives "20m".
            assertEquals("20m", row.getString(11));
            assertEquals("JO30", row.getString(13));
            for (int id : new int[] {R.id.editcall, R.id.editfreq, R.id.editrsts, R.id.editrstr, R.id.editname,
                    R.id.editqth, R.id.editcomment, R.id.Editlocator}) {
                // Every log field is emptied after a QSO is stored.
                assertEquals("", text(id));
            }
        } finally {
            // Restored in finally, so a failed assert does not leave GMT+05:00 in place for later
            // tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bandRuleTakesEveryEdgeAndRejectsJustOutside() {
        // Both ends of each band count: 1.800 and 2.000 are 160m, 24.893 and 24.993 are 12m, and
        // 10500 is 3cm.
        String[][] edges = {{"1.800", "160m"}, {"2.000", "160m"}, {"7.300", "40m"}, {"14.350", "20m"},
                {"21.450", "15m"}, {"24.893", "12m"}, {"24.993", "12m"}, {"29.700", "10m"}, {"10500", "3cm"}};
        for (String[] edge : edges) assertEquals(edge[0], "", logQso(edge[0], "DL1ABC"));
        Cursor rows = log();
        for (String[] edge : edges) {
            // Rows come back in the order they were logged, matching edges.
            rows.moveToNext();
            assertEquals(edge[0], edge[1], rows.getString(11));
        }
        // Values just past an edge (1.799, 2.001, 14.351, 10500.1), below every band (0.5), empty,
        // or written with a comma ("14,070") are refused.
        for (String outside : new String[] {"1.799", "2.001", "14.351", "10500.1", "0.5", "", "14,070"}) {
            assertTrue(outside, logQso(outside, "DL1ABC").startsWith("please enter a valid frequency"));
        }
        // Refused attempts add no rows.
        assertEquals(edges.length, log().getCount());
    }

    @Test
    public void callNeedsTwoCharacters() {
        // A call needs at least two characters: "D" and "" are refused, and "DL" is stored.
        assertEquals("please enter a call", logQso("14.070", "D"));
        assertEquals("please enter a call", logQso("14.070", ""));
        assertEquals(0, log().getCount());
        assertEquals("", logQso("14.070", "DL"));
        assertEquals(1, log().getCount());
    }

    @Test
    public void logFieldsAreKeptWhenLeavingAndClearedWhenDestroyed() {
        int[] ids = {R.id.editcall, R.id.editrsts, R.id.editrstr, R.id.editname, R.id.editfreq,
                R.id.editqth, R.id.editcomment, R.id.Editlocator};
        // Each field gets a distinct value, so any swap between fields would show.
        for (int id : ids) field(id).setText("v" + id);
        activity.findViewById(R.id.button4).performClick();
        // button4 opens the logbook for a result.
        Intent logbook = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(log.class.getName(), logbook.getComponent().getClassName());
        // Pausing, stopping, delivering a cancelled result and restarting stands for a return from
        // the logbook; the fields keep their text through it.
        Ui.pause(controller);
        controller.stop();
        shadowOf(activity).receiveResult(logbook, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        Ui.idle();
        for (int id : ids) assertEquals("v" + id, text(id));

        Ui.close(controller);
        // A relaunch after close starts with every field empty.
        controller = Ui.launch();
        activity = controller.get();
        for (int id : ids) assertEquals("", text(id));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappedWordIsPastedByLongPressOnALogField() {
        TextView pane = (TextView) activity.findViewById(R.id.TextView1);
        pane.setText("cq de dl1abc pse k");
        Ui.idle();
        // Offset 8 is the "1" inside "dl1abc", and y is two pixels above the first line's
        // baseline.
        float x = pane.getLayout().getPrimaryHorizontal(8);
        float y = pane.getLayout().getLineBaseline(0) - 2;
        // Only an ACTION_DOWN is sent; the touched word becomes what long presses paste.
        pane.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.findViewById(R.id.editcall).performLongClick();
        assertEquals("dl1abc", text(R.id.editcall));
        // The same word is pasted into a second field, so it remains available after the first
        // paste.
        activity.findViewById(R.id.editqth).performLongClick();
        assertEquals("dl1abc", text(R.id.editqth));
    }

    @Test
    public void longPressSharesThePaneAndClearEmptiesIt() {
        TextView pane = (TextView) activity.findViewById(R.id.TextView1);
        pane.setText("hello world");
        // Long-pressing the receive layout offers the pane text through a chooser wrapping
        // ACTION_SEND.
        activity.findViewById(R.id.rxlayout).performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hello world", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // button1 empties the pane.
        activity.findViewById(R.id.button1).performClick();
        assertEquals("", pane.getText().toString());
    }

    /**
     * Returns the next started intent, or null when the entry starts no activity.
     */
    private Intent menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void optionsMenuOpensEachScreenAndBackShowsTheToast() {
        assertEquals(myinfo.class.getName(), menu(R.id.myinfo).getComponent().getClassName());
        assertEquals(settings.class.getName(), menu(R.id.einstellungen).getComponent().getClassName());
        Intent helpPage = menu(R.id.help);
        assertEquals(help.class.getName(), helpPage.getComponent().getClassName());
        assertEquals("file:///android_asset/home.html", helpPage.getStringExtra("URL"));
        assertEquals("file:///android_asset/otherapps/index.html", menu(R.id.other).getStringExtra("URL"));
        // About starts no activity and shows a dialog whose title begins "About".
        assertEquals(null, menu(R.id.about));
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString().startsWith("About"));

        // Back does not close the screen; it shows a toast, and only exit finishes the activity.
        activity.onBackPressed();
        assertEquals("please use menu -> exit to close program", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        menu(R.id.exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fontSizeAndScreenSettingsApplyOnReturn() {
        // commit writes synchronously, so the values are in place before the pause and resume
        // cycle. FSIZE "4" gives a text size of 20 for both the pane and the input field.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("FSIZE", "4").putBoolean("SCREEN", true).commit();
        Ui.pause(controller);
        controller.resume();
        assertEquals(20f, ((TextView) activity.findViewById(R.id.TextView1)).getTextSize(), 0.01f);
        assertEquals(20f, field(R.id.textinput).getTextSize(), 0.01f);
        // The wake lock's flags are read by reflection and masked with WAKE_LOCK_LEVEL_MASK to get
        // its level.
        int level = ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags");
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, level & PowerManager.WAKE_LOCK_LEVEL_MASK);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
