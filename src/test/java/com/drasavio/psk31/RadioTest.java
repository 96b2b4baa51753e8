/*
 * Drives the main psk activity under Robolectric, using its own transmitted audio as test input.
 * The Speaker shadow captures what the app plays, and Microphone.plug feeds it back into a freshly
 * launched activity so the decoder can be checked. Every test starts from the @Before silence()
 * and opens the screen with open(), which waits until recording runs; @After closes whatever
 * controller is left. Progress is measured in samples, 256 per PSK31 symbol at 8 kHz, while
 * Ui.waitFor keeps the main looper running. Other tests cover waterfall tuning and its
 * persistence, red marking of sent text, lead-in and tail reversals, Back during transmit, macros,
 * the audio failure alert and Bluetooth routing.
 */
package com.drasavio.psk31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** Receive, tune, transmit and macros on the main screen, with the audio stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class RadioTest {
    private ActivityController<psk> controller;
    private psk activity;

    @Before
    public void silence() {
        // Speed 0 lets transmissions write as fast as the app can, the empty clip gives receive
        // only silence, and the cleared Speaker makes samples() count from zero in each test.
        Ui.silence();
    }

    @After
    public void stop() {
        // Ui.close waits for the audio threads to stop before destroying, so no thread keeps
        // writing into the next test's Speaker buffer.
        if (controller != null) Ui.close(controller);
    }

    private void open() {
        controller = Ui.launch();
        activity = controller.get();
        // Lets UI work posted during launch run before the test reads views.
        Ui.idle();
    }

    private void reopen() {
        // Closing fully first lets whatever the activity stores on pause or stop reach the new
        // launch, which the tuning test depends on.
        Ui.close(controller);
        open();
    }

    private Button trx() {
        return (Button) activity.findViewById(R.id.rxtxbutton);
    }

    private EditText input() {
        return (EditText) activity.findViewById(R.id.textinput);
    }

    private String received() {
        return ((TextView) activity.findViewById(R.id.TextView1)).getText().toString();
    }

    private void backToReceive() {
        // The 30 s budget covers the tail, which is sent before the button label flips back.
        Ui.waitFor("receive", 30, () -> trx().getText().toString().equals("Start TX"));
    }

    /**
     * Transmits text after the idle carrier that a receiver needs to lock, then, 3 s later, deletes
     * its last character, which goes out as a backspace; returns the audio.
     */
    private short[] transmit(String text) {
        trx().performClick();
        // 320 symbols of 256 samples are 81920 samples, 10.24 s of audio at 8 kHz.
        Ui.waitFor("idle carrier", 30, () -> Speaker.samples().length >= 320 * 256);
        input().append(text);
        // The receive pane echoes typed text as it is sent, so this marks transmission of the
        // text, not its end.
        Ui.waitFor("echo", 30, () -> received().contains(text));
        // A character is echoed as it starts, so the deletion waits for the last one to go out.
        int echoed = Speaker.samples().length;
        // 100 symbols are 25600 samples, 3.2 s of audio, counted from the moment the whole text
        // had echoed.
        Ui.waitFor("last character", 30, () -> Speaker.samples().length >= echoed + 100 * 256);
        // Removing the final character after it has gone out is what requests the backspace;
        // deleting earlier would only shorten the text.
        input().getText().delete(text.length() - 1, text.length());
        // 30 more symbols past the 100 give the backspace time to be sent before Stop TX.
        Ui.waitFor("backspace", 30, () -> Speaker.samples().length >= echoed + 130 * 256);
        trx().performClick();
        backToReceive();
        // Holds everything since the clear in silence(): idle carrier, text, backspace and tail.
        return Speaker.samples();
    }

    @Test
    public void receiveDecodesTransmittedAudioIntoThePane() {
        open();
        short[] audio = transmit("cq de n0call");
        // Closed first because the audio source is read by the AudioRecord of the next launch.
        Ui.close(controller);
        // Speed 4 hands out samples at up to four times real time, and only once the main looper
        // is idle, so decoding runs faster without leaving the UI behind.
        Microphone.plug(audio, 4);
        open();
        Ui.waitFor("decoded text", 60, () -> received().contains("cq de n0call"));
        String title = activity.getTitle().toString();
        // Only the label of the detected frequency is checked, since its value depends on where
        // the decoder locked.
        assertTrue(title, title.startsWith("Slider Frequency: 631Hz") && title.contains("Detected Frequency: "));
        // Clear empties the pane before the backspace comes, which then has nothing to delete.
        activity.findViewById(R.id.button1).performClick();
        // Ui.waitFor serves as a 3 s sleep that keeps the looper running, letting more of the
        // clip, including the backspace, be decoded.
        long end = System.currentTimeMillis() + 3000;
        Ui.waitFor("the backspace", 10, () -> System.currentTimeMillis() > end);
        // Neither the clear nor the later backspace may leave the decoded text in the pane.
        assertFalse(received().contains("cq"));
    }

    private void touch(View view, int action, float x) {
        // Arguments are downTime, eventTime, action, x, y and metaState; y stays at 50 so only x
        // carries the tuning.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50, 0));
    }

    @Test
    public void dragAndLiftRetunesAndTheTuningComesBack() {
        open();
        Waterfall waterfall = (Waterfall) activity.findViewById(R.id.View03);
        // Robolectric never creates the surface, so surfaceChanged is called by hand to give the
        // waterfall the size its x-to-frequency mapping uses.
        waterfall.surfaceChanged(waterfall.getHolder(), 0, waterfall.getWidth(), waterfall.getHeight());
        // Half the width, 1000 of 2000, which this test expects to map to 1000 Hz.
        float x = 1000 * waterfall.getWidth() / 2000f;
        touch(waterfall, MotionEvent.ACTION_DOWN, x);
        touch(waterfall, MotionEvent.ACTION_MOVE, x);
        // The marker follows the finger on move, before any lift.
        assertEquals(1000, waterfall.frequency);
        // Lifting is what hands the new frequency to the decoder and the title.
        touch(waterfall, MotionEvent.ACTION_UP, x);
        // The retune shows the decoder's frequency, 1000; the periodic title shows it plus 15.
        Ui.waitFor("retune", 10, () -> activity.getTitle().toString().matches("Slider Frequency: 1031Hz        Detected Frequency: 10(00|15)Hz"));

        reopen();
        // A fresh activity showing 1000 proves the tuning was stored on close and read back on
        // launch.
        assertEquals(1000, ((Waterfall) activity.findViewById(R.id.View03)).frequency);
        // Matched exactly this time: after a relaunch only the periodic title, with its plus 15,
        // is expected.
        Ui.waitFor("decoder on the saved tuning", 10, () -> activity.getTitle().toString().equals("Slider Frequency: 1031Hz        Detected Frequency: 1015Hz"));
    }

    /**
     * True for a symbol whose 256 samples peak above 20000 yet sit below 2000 at the middle sample
     * 128, the amplitude dip of a phase reversal; a steady carrier stays loud throughout.
     */
    private static boolean reversal(short[] pcm, int symbol) {
        int peak = 0;
        // Reads pcm[symbol * 256 .. symbol * 256 + 255], so symbol must be below pcm.length / 256.
        for (int i = 0; i < 256; i++) peak = Math.max(peak, Math.abs(pcm[symbol * 256 + i]));
        return peak > 20000 && Math.abs(pcm[symbol * 256 + 128]) < 2000;
    }

    /** How many characters at the start of the input are red. */
    private int red() {
        for (ForegroundColorSpan span : input().getText().getSpans(0, input().length(), ForegroundColorSpan.class)) {
            // Returns the end of the first red span found, counted from the start of the input.
            if (span.getForegroundColor() == Color.RED) return input().getText().getSpanEnd(span);
        }
        // No red span: nothing is currently marked as sent.
        return 0;
    }

    @Test
    public void transmitSendsTypedTextBetweenLeadInAndTail() {
        open();
        View waterfall = activity.findViewById(R.id.View03);
        trx().performClick();
        assertEquals("Stop TX", trx().getText().toString());
        // Transmit hides the waterfall and makes the call field unfocusable, as the next two
        // asserts check.
        assertEquals(View.GONE, waterfall.getVisibility());
        assertFalse(activity.findViewById(R.id.editcall).isFocusable());
        // the euro sign has no PSK31 code and is left out of the audio
        input().append("hi\u20ac");
        // One red character means the h went out first.
        Ui.waitFor("the sent part in red", 30, () -> red() == 1);
        // Reaching 0 after three characters shows the euro sign did not hold the marking up.
        Ui.waitFor("all sent", 30, () -> red() == 0);
        // typed on at the cursor, as a keyboard does
        input().getText().insert(input().getSelectionStart(), " there");
        // The pane echoes the euro even though the audio leaves it out.
        Ui.waitFor("echo", 30, () -> received().contains("hi\u20ac there"));
        // Sample count when the last text had started; everything after it is the remainder of the
        // text plus the tail.
        int sent = Speaker.samples().length;
        trx().performClick();
        backToReceive();
        short[] pcm = Speaker.samples();
        int symbols = pcm.length / 256;
        // At least 32 symbols must follow, room for a full tail.
        assertTrue(symbols - sent / 256 >= 32);
        // The first 32 and the last 32 symbols must each be reversals: the lead-in and the tail.
        for (int s = 0; s < 32; s++) {
            assertTrue("lead-in " + s, reversal(pcm, s));
            assertTrue("tail " + s, reversal(pcm, symbols - 1 - s));
        }
        assertEquals(View.VISIBLE, waterfall.getVisibility());
        assertEquals(View.GONE, input().getVisibility());
        // Once back in receive, the title must show a detected frequency again rather than 0.
        assertFalse(activity.getTitle().toString().contains("Detected Frequency: 0Hz"));
    }

    @Test
    public void backWhileTransmittingStopsWithoutTail() {
        open();
        trx().performClick();
        // More than 10 symbols written means the lead-in is under way.
        Ui.waitFor("lead-in", 10, () -> Speaker.samples().length > 10 * 256);
        // The label changes at once, without waiting for the audio thread.
        activity.onBackPressed();
        assertEquals("Start TX", trx().getText().toString());
        int at = Speaker.samples().length;
        long end = System.currentTimeMillis() + 300;
        Ui.waitFor("a while", 5, () -> System.currentTimeMillis() > end);
        // With Speaker speed 0 a 32-symbol tail would be written almost at once, so at most 2
        // symbols (512 samples) after Back shows no tail was sent.
        assertTrue(Speaker.samples().length - at <= 2 * 256);
    }

    /**
     * Takes key and value pairs in turn; an odd count throws at pairs[i + 1]. commit() writes
     * synchronously, before the activity opens and reads them.
     */
    private void setPrefs(String... pairs) {
        Context context = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int i = 0; i < pairs.length; i += 2) editor.putString(pairs[i], pairs[i + 1]);
        editor.commit();
    }

    @Test
    public void macrosAppendWithTagsFilledAndStartAndStopTransmit() {
        // TEXT7 and TEXT8 are read by buttons m7 and m8; their tags are filled in from M_CALL and
        // the call field.
        setPrefs("M_CALL", "N0CALL", "TEXT7", "<start>hello <my:callsign><stop>", "TEXT8", "<my:software>");
        open();
        ((EditText) activity.findViewById(R.id.editcall)).setText("DL1ABC");
        // In receive, a plain macro must not start transmitting.
        activity.findViewById(R.id.m4).performClick();
        assertEquals("Start TX", trx().getText().toString());
        trx().performClick();
        // In transmit, m4 puts the call field and the stored own call into the input.
        activity.findViewById(R.id.m4).performClick();
        assertEquals("DL1ABC de N0CALL", input().getText().toString());
        // m2 appends to what m4 left, so the input ends with its text.
        activity.findViewById(R.id.m2).performClick();
        assertTrue(input().getText().toString().endsWith("= DL1ABC de N0CALL kn"));
        activity.findViewById(R.id.m8).performClick();
        // The software tag is replaced, not sent literally.
        assertFalse(input().getText().toString().contains("<my:software>"));
        trx().performClick();
        backToReceive();

        // m7 needs no button press: its start tag switches to transmit and its stop tag ends it
        // after the text, so the next wait just sees receive return.
        activity.findViewById(R.id.m7).performClick();
        assertEquals("Stop TX", trx().getText().toString());
        Ui.waitFor("echo", 30, () -> received().contains("hello N0CALL"));
        backToReceive();

        // A long press opens the macro editor for that button, with its number passed as the id
        // extra.
        activity.findViewById(R.id.m1).performLongClick();
        android.content.Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(macro.class.getName(), editor.getComponent().getClassName());
        assertEquals("1", editor.getStringExtra("id"));
    }

    @Test
    public void audioFailureShowsTheAlertAndOkCloses() {
        // The first read throws, as when another app holds the microphone; later reads return size
        // after 1 ms, which keeps the record thread from spinning.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            boolean failed;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("microphone in use");
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        open();
        // The alert is posted from the audio thread, so it only shows once the looper runs.
        Ui.waitFor("alert", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERROR", shadowOf(alert).getTitle().toString());
        // The neutral button is the only one the alert offers, and pressing it must finish the
        // activity.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        assertTrue(activity.isFinishing());
    }

    /** Starts and stops a transmission; returns the stream its track played on. */
    private int transmitStream() {
        trx().performClick();
        // The track is created on the audio thread, so the field is polled until it is set.
        Ui.waitFor("a track", 10, () -> activity.audioTrack != null);
        // Read from the track's attributes, which reflect the stream the app chose.
        int stream = activity.audioTrack.getAudioAttributes().getVolumeControlStream();
        trx().performClick();
        backToReceive();
        return stream;
    }

    @Test
    public void bluetoothRoutesThroughScoAndTheVoiceCallStream() {
        // Both the preference and an enabled adapter are set before open, since routing is decided
        // at launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("BLUETOOTH", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(AudioManager.STREAM_VOICE_CALL, transmitStream());

        // With the adapter off but the preference still on, the relaunch must fall back to SCO off
        // and the music stream.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        reopen();
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.STREAM_MUSIC, transmitStream());
    }
}
