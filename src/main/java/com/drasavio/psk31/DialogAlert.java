/*
 * Shows a cancelable dialog from a fixed layout, sized as a percentage of the screen width and
 * height given to the constructor, with a message whose links respond to taps and one button that
 * cancels the dialog.
 */
package com.drasavio.psk31;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogAlert {
    private static final String TAG = "MyActivity";
    Dialog dialogalert;
	Context context;
	int width;
	int heigth;

	
	public DialogAlert(Context context,int width,int height){
    	dialogalert  = new Dialog(context);
    	this.context=context;
    	this.width=width;
    	this.heigth=height;
    }

    
	public boolean dialog(int xsize, int ysize ,float textsize,int color,String title,Spanned msg,String button){
    	dialogalert.setContentView(R.layout.dialog);	//set Dialog Layout to a XML
    	// Integer percentage of the stored size, e.g. width 1080 and xsize 80 give 864 pixels; any
    	// fraction is truncated.
    	int x = width*xsize/100;
    	int y = heigth*ysize/100;
    	dialogalert.getWindow().setLayout(x, y);	//size Dialog to the given percentage of screensize
    	TextView txt = (TextView) dialogalert.findViewById(R.id.textView1);

        txt.setTextSize(textsize);
        txt.setText(msg);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        txt.setTextColor(color);
    	dialogalert.setTitle(title);
    	dialogalert.setCancelable(true);
    	dialogalert.show();
    	// The button is looked up after show(), and a click on it only cancels the dialog.
    	Button buttonno = (Button) dialogalert.findViewById(R.id.buttonNo);
    	buttonno.setText(button);
    	buttonno.setOnClickListener(new android.view.View.OnClickListener() {
    		public void onClick(View v) {
    			dialogalert.cancel();
    		}
    	});
    	
    	
    	
    	// Returns true on every path.
    	return true;
    }

}
