/*
 * Checks the myinfo screen's three exits, the help screen loading asset pages, and the manifest
 * headset receiver. The myinfo test builds three fresh screens in turn against the app's default
 * preferences: button1 saves, button2 leaves the stored value as it was, and Back saves. It then
 * launches the main activity to check that a macro uses the saved call. The help test checks both
 * the URL the WebView loads and that the asset really exists.
 */
package com.drasavio.psk31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** My info, the help pages and the headset receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class ScreensTest {
    /**
     * The app context whose default preferences every screen here reads and writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static EditText box(ActivityController<myinfo> screen, int id) {
        return (EditText) screen.get().findViewById(id);
    }

    @Test
    public void myInfoSavesOnOkAndBackDiscardsOnCancelAndFillsTheMacros() {
        // setup() runs create, start and resume, so the boxes already hold the stored values.
        ActivityController<myinfo> screen = Robolectric.buildActivity(myinfo.class).setup();
        box(screen, R.id.Editcall).setText("N0CALL");
        box(screen, R.id.Editname).setText("Jane");
        // button1 stores the fields, including the call under M_CALL.
        screen.get().findViewById(R.id.button1).performClick();
        // Destroyed before reading, so the check also covers whatever the screen does on its way
        // out.
        screen.pause().stop().destroy();
        assertEquals("N0CALL", PreferenceManager.getDefaultSharedPreferences(app).getString("M_CALL", ""));

        screen = Robolectric.buildActivity(myinfo.class).setup();
        // A new screen shows the saved name, so the boxes are filled from preferences on launch.
        assertEquals("Jane", box(screen, R.id.Editname).getText().toString());
        box(screen, R.id.Editname).setText("Otto");
        // button2 closes without storing, so the earlier name stays.
        screen.get().findViewById(R.id.button2).performClick();
        screen.pause().stop().destroy();
        assertEquals("Jane", PreferenceManager.getDefaultSharedPreferences(app).getString("M_NAME", ""));

        screen = Robolectric.buildActivity(myinfo.class).setup();
        box(screen, R.id.Editqth).setText("Bonn");
        // The pause and resume cycle comes first, so Back is pressed on a screen that has been
        // resumed again.
        screen.pause().resume();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        assertEquals("Bonn", PreferenceManager.getDefaultSharedPreferences(app).getString("M_QTH", ""));

        // The main activity opens audio, so it needs the quiet microphone and speaker before
        // launch.
        Ui.silence();
        ActivityController<psk> main = Ui.launch();
        // Switched to transmit first, since macros only fill the input while transmitting.
        main.get().findViewById(R.id.rxtxbutton).performClick();
        main.get().findViewById(R.id.m6).performClick();
        assertEquals("qrz? de N0CALL", ((EditText) main.get().findViewById(R.id.textinput)).getText().toString());
        main.get().findViewById(R.id.rxtxbutton).performClick();
        // Waits for receive so the transmit thread has ended before the close.
        Ui.waitFor("receive", 30, () -> ((Button) main.get().findViewById(R.id.rxtxbutton)).getText().toString().equals("Start TX"));
        Ui.close(main);
    }

    private String load(String url) {
        Intent intent = new Intent(app, help.class).putExtra("URL", url);
        help page = Robolectric.buildActivity(help.class, intent).setup().get();
        // The WebView shadow records the last URL handed to it.
        return shadowOf((WebView) page.findViewById(R.id.help1)).getLastLoadedUrl();
    }

    @Test
    public void helpLoadsItsPagesFromTheAssets() throws Exception {
        for (String page : new String[] {"home.html", "otherapps/index.html"}) {
            String url = "file:///android_asset/" + page;
            assertEquals(url, load(url));
            // Opens the page from the assets, proving the file exists and holds HTML.
            try (InputStream in = app.getAssets().open(page)) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<body>"));
            }
        }
    }

    @Test
    public void headsetPlugIsDeliveredToTheManifestReceiver() {
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "h").putExtra("microphone", 1);
        // Resolved from the manifest; the first match must be the headset receiver class.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(plug, 0);
        assertEquals(BroadcastHandler.class.getName(), receivers.get(0).activityInfo.name);
        app.sendBroadcast(plug);
        Ui.idle();
        // After the broadcast, the receiver registered for this intent is an instance of that
        // class.
        assertTrue(shadowOf(app).getReceiversForIntent(plug).get(0) instanceof BroadcastHandler);
    }
}
