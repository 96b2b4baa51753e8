/*
 * Shows a small dialog for editing one text value kept in the default shared preferences under the
 * key CLIPBOARD. Each call sizes the dialog as percentages of the width and height stored at
 * construction. OK writes the edited text back, Cancel leaves the stored value as it was, and
 * Delete only empties the field.
 */
package com.drasavio.psk31;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

class ClipBoard {

    private final Dialog mDialogAlert;
    /**
     * Full reference size in pixels, which dialog() scales by a percentage.
     */
    private final int mWidth, mHeigth;
    private EditText mInputText;

    public ClipBoard(Context context, int width, int height) {
        mDialogAlert = new Dialog(context);
        mDialogAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWidth = width;
        mHeigth = height;
    }

    public void dialog(int width, int height, final Context context) {
        mDialogAlert.setContentView(R.layout.clipboard);
        // Integer percentages of the stored size: a stored width of 1080 with width 80 gives 864.
        width = mWidth * width / 100;
        height = mHeigth * height / 100;
        mDialogAlert.getWindow().setLayout(width, height);
        // Looked up again on each call because setContentView inflates a fresh layout.
        mInputText = (EditText)mDialogAlert.findViewById(R.id.input);

        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mInputText.setText(getPrefs.getString("CLIPBOARD",""));
        mDialogAlert.setTitle("Enter clipboard text");
        mDialogAlert.setCancelable(true);
        mDialogAlert.show();

        Button ok = (Button) mDialogAlert.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
                    public void onClick(View v) {
                SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor ed = getPrefs.edit();
                ed.putString("CLIPBOARD", mInputText.getText().toString());
                // commit() writes synchronously, so the value is saved before the dialog closes.
                ed.commit();
                mDialogAlert.dismiss();
            }
        });

        Button cancel = (Button) mDialogAlert.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
                    public void onClick(View v) {
                mDialogAlert.dismiss();
            }
        });
        Button delete = (Button) mDialogAlert.findViewById(R.id.deleteButton);
        delete.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // The stored value stays unchanged until OK saves the empty field.
            mInputText.setText("");
          }
        });
    }
}
