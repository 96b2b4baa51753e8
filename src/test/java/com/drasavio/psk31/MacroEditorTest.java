/*
 * Drives the macro editor for slot "2". The test checks the slot's default header and text,
 * inserts tags at the cursor, clears the text and saves with OK, then checks that cancel keeps the
 * saved values. The saved values live in the default SharedPreferences under TEXT2 and HEADER2,
 * and the main screen's m2 button shows the saved header.
 */
package com.drasavio.psk31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class MacroEditorTest {

    /**
     * The slot goes as a string in the "id" extra; setup runs create, start and resume.
     */
    private static ActivityController<macro> edit(String slot) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), macro.class).putExtra("id", slot);
        return Robolectric.buildActivity(macro.class, intent).setup();
    }

    private static void close(ActivityController<macro> editor) {
        editor.pause().stop().destroy();
    }

    @Test
    public void editorInsertsTagsClearsSavesTheLabelAndCancelKeepsTheSlot() {
        ActivityController<macro> editor = edit("2");
        macro screen = editor.get();
        EditText text = (EditText) screen.findViewById(R.id.editText2);
        EditText header = (EditText) screen.findViewById(R.id.editText3);
        assertEquals("name & qth", header.getText().toString());
        assertTrue(text.getText().toString().startsWith("ga dear <his:name>"));

        // The cursor sits after "ga ", so the tag lands between "ga " and "dear".
        text.setSelection(3);
        screen.findViewById(R.id.b_mycall).performClick();
        assertTrue(text.getText().toString().startsWith("ga <my:callsign>dear"));
        screen.findViewById(R.id.clearButton).performClick();
        assertEquals("", text.getText().toString());
        // After the clear the start tag comes first, and the appended text and the callsign tag
        // follow it, as the saved string shows.
        screen.findViewById(R.id.b_start).performClick();
        text.append("qrl? de ");
        screen.findViewById(R.id.b_mycall).performClick();
        header.setText("ask");
        screen.findViewById(R.id.okButton).performClick();
        assertTrue(screen.isFinishing());
        close(editor);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The keys take the slot number: slot "2" saves TEXT2 and HEADER2.
        assertEquals("<start>qrl? de <my:callsign>", prefs.getString("TEXT2", null));
        assertEquals("ask", prefs.getString("HEADER2", null));

        editor = edit("2");
        ((EditText) editor.get().findViewById(R.id.editText2)).setText("changed");
        ((EditText) editor.get().findViewById(R.id.editText3)).setText("changed");
        // Cancel leaves both keys at the values saved by OK.
        editor.get().findViewById(R.id.cancelButton).performClick();
        close(editor);
        assertEquals("<start>qrl? de <my:callsign>", prefs.getString("TEXT2", null));
        assertEquals("ask", prefs.getString("HEADER2", null));

        Ui.silence();
        ActivityController<psk> main = Ui.launch();
        // A fresh main screen labels m2 with the saved header.
        assertEquals("ask", ((Button) main.get().findViewById(R.id.m2)).getText().toString());
        Ui.close(main);
    }
}
