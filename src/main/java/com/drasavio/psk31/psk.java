/*
 * Runs a PSK31 transceiver screen with a contact logger and text macros. A receive thread reads
 * the microphone at 8000 Hz in 256-sample blocks, feeds the waterfall and the decoder, and prints
 * decoded characters. A transmit thread polls the encoder, which the text input feeds, and writes
 * phase-modulated symbols to an AudioTrack. The shared flags receivingstarted and
 * transmittingstarted keep each loop alive, and tx() and rx() switch between the two. Worker
 * threads reach the UI only through handler message codes and printChar posts. onResume loads
 * preferences and starts receiving, and onPause saves the log drafts and clears both flags so the
 * loops end.
 */
package com.drasavio.psk31;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;

public class psk extends Activity
{
private final int SHOW_PREFERENCES = 100;
private static final int REQUEST_MACRO = 100;
/**
 * Reusable styled dialog, sized from the display in onCreate and used for the per-version notice
 * and the about box.
 */
DialogAlert dialogAlert;
private static final int HELP = 101;
/**
 * Request code for the log and my-info screens; onActivityResult also snapshots the log drafts
 * when a screen started with it returns.
 */
private static final int TX = 102;
private static final int OTHER = 103;
private static final String TAG = "MyActivity";
private pskDecode decoder;
private pskEncode encoder;
private Dialog dialogerror;
private Button logentryfull;
private EditText a_rstr;
private EditText a_rsts;
private EditText a_name;
private EditText a_freq;
private EditText a_call;
private EditText a_qth;
private EditText a_locator;
private EditText a_comment;
/**
 * Built in the constructor, so it handles messages on the thread that creates the activity; both
 * worker threads post to it.
 */
private volatile Handler handler;
private Waterfall waterfall;
/**
 * Decoder tuning in slider units. It is loaded from and saved to FREQUENCY, and the receive thread
 * sets it to freq1 when the waterfall reports a change.
 */
private int frequency=600;
/**
 * Tuning last returned by waterfall.setSample, written by the receive thread and shown in the
 * title with 31 added.
 */
private int freq1 = 600;
private Button logbutton;
private TextView output1;
private float freq = 622;
private EditText txt;
private AudioManager audioManager;
private PowerManager powerManager;
private Button showlogButton;
private Button clearbutton;
private Button trxbutton;
private Button macroButton1;
private Button macroButton2;
private Button macroButton3;
private Button macroButton4;
private Button macroButton5;
private Button macroButton6;
private Button macroButton7;
private Button macroButton8;
private Button macroButton9;
private Button macroButton10;
private Button myinfo;
private int versioncheck = 0;
/**
 * Number of extra phase-reversal symbols sent after transmittingstarted drops; the transmit thread
 * sets it back to 32 when it ends.
 */
private int finishcounter=32;
/**
 * Lead-in symbols counted down before the encoder is first polled; it is reset to 32 when the
 * transmit thread ends.
 */
private int startcounter=32;
/**
 * Lock state from the previous block, so waterfall.setLocked is called only when the decoder's
 * lock state changes.
 */
private int oldlocked = 0;
private int locked =  0;
private boolean logentryfullvisible =true;
private long oldtime;
private boolean test = false;
private ScrollView scrollview;
private boolean utc = true;
/**
 * True from tx() until rx(), so it stays set through the transmit tail; macro taps use it to
 * decide between appending and starting.
 */
private boolean istransmitting = false; 
/**
 * Keeps the transmit loop running; clearing it starts the 32-symbol tail instead of stopping at
 * once.
 */
private boolean transmittingstarted = false;
private boolean screen = false;
private boolean graph = false;
/**
 * Keeps the receive loop running; rx() starts a new receive thread only when this is false.
 */
private boolean receivingstarted = false;
private PowerManager.WakeLock wakeLock;
private volatile boolean wakelock;
private LinearLayout loglayout;
private LinearLayout rxlayout;
private LinearLayout waterfalllayout;
private boolean lock = false;
private dbHelper database;
/**
 * Word picked by the last touch on the received text; a long press on any log field pastes it
 * there.
 */
private CharSequence selectedstring = "";
AudioTrack audioTrack;
private AudioRecord audioRecord;
private String fsize = "3";
/**
 * Drafts of the log fields, loaded from the T_ keys and written back into the fields on resume.
 */
private String t_call;
private String t_rsts;
private String t_name;
private String t_freq;
private String t_rstr;
private String t_qth;
private String t_locator;
private String t_comment;
/**
 * Other-station values for macro placeholders, loaded from the same saved T_ drafts as the log
 * fields.
 */
private String h_call ="";
private String h_rcvd ="";
private String h_sent  ="";
private String h_name = "";
/**
 * Own-station values for macro placeholders, loaded from the M_ keys.
 */
private String m_call;
private String m_qth;
private String m_name;
private String m_locator;
private String m_age;
private String m_email;
private String m_homepage;
private String m_radio;
private String m_antenna;
private String m_power;
private String m_computer;
private String m_interf;
private String m_weather;
private String m_temperature;
private boolean bluetooth = false;
private String Version = "DroidPSK V2.14";
private int version = 214;
private String m_version = Version;
/**
 * Text position the encoder has reached; the transmit thread sets it and message 4 compares it
 * with oldpos to redraw the sent colouring.
 */
private int pos;
private int oldpos;
/**
 * Macro texts after placeholder expansion; a leading character 1 comes from a <start> tag.
 */
private String macro1;
private String macro2;
private String macro3;
private String macro4;
private String macro5;
private String macro6;
private String macro7;
private String macro8;
private String macro9;
private String macro10;
private String header1;
private String header2;
private String header3;
private String header4;
private String header5;
private String header6;
private String header7;
private String header8;   
private String header9;
private String header10;
BluetoothAdapter mBluetoothAdapter;
Display display;
 private SignalGenerator signalGenerator =  new SignalGenerator();
 private SignalGenerator signalGenerator1 =  new SignalGenerator();
 InputMethodManager imm;
 DisplayMetrics displayMetrics = new DisplayMetrics();

 public psk()

 {
	 // The encoder and decoder are created with the activity and reused by every transmit and
	 // receive thread.
	 encoder = new pskEncode();
	 decoder = new pskDecode();

   handler = new Handler()
   {
  	    @Override   
        public void handleMessage(Message msg) 
  	        { 
  	            super.handleMessage(msg); 
  	            // Codes: 0 audio failure, 1 title update with the detected frequency in arg1, 2
  	            // end of encoder text, 4 redraw of the sent colouring, 5 transmit thread finished.
  	            switch(msg.what) 
  	            { 
  	          
  	            	case 1:
  	            		setTitle("Slider Frequency: "+Integer.toString(freq1+31)+"Hz        Detected Frequency: "+msg.arg1+"Hz");
  	            	  break;
  	            	case 2:
  	            	    
  	            		// Ends transmitting without calling rx(); the transmit loop sends its tail
  	            		// and then posts 5.
  	            		transmittingstarted = false;
  	            	  break;
  	            	case 4:
  	            	   // colour the already sent part of the input red
  	            	   if(oldpos!=pos)
  	            	   {
  	            		  	ForegroundColorSpan sp = new ForegroundColorSpan(Color.RED);
  	            		  	ForegroundColorSpan sp1 = new ForegroundColorSpan(Color.BLACK);
						    Spannable spannable = txt.getText();
						    int cursor = txt.getSelectionStart();
  	            		  	txt.getText().clearSpans();
							// For example, with pos 4 in "hello world" the red span covers "hell"
							// and the black span starts at index 5.
							if (spannable.length() > 0 && spannable.length() > pos )
							{
								 
								  spannable.setSpan(sp,0,pos , 0);
								  spannable.setSpan(sp1,pos+1,txt.length() , 0);
							}
							// clearSpans also took the cursor and the text watchers; setText
							// gives the watchers back, and the cursor is put back for typing on.
							txt.setText(spannable);
							txt.setSelection(cursor);
  	            	   }
  	            	   oldpos = pos;
  	            	  break;
   	            	case 5:
   	            		// Posted by the transmit thread after the AudioTrack is released, so the
   	            		// switch back to receive runs on the UI thread.
   	            		rx();	
  	            	  break;

  	            	case 0:
  	            		// The dialog's Ok button finishes the activity.
  	            		showAudioAlert("ERROR", "Audio device is used by another application. Please end the other application and restart DroidPSK.");
  	             	break;
  	            	} 

  	        } 
   };

 }
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.main);
  waterfall = (Waterfall)findViewById(R.id.View03);
  powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
  a_call = (EditText) findViewById(R.id.editcall);
  a_rsts = (EditText) findViewById(R.id.editrsts);
  a_name = (EditText) findViewById(R.id.editname);
  a_freq= (EditText) findViewById(R.id.editfreq);
  a_rstr= (EditText) findViewById(R.id.editrstr);
  a_qth = (EditText) findViewById(R.id.editqth);
  a_comment = (EditText) findViewById(R.id.editcomment);
  a_locator = (EditText) findViewById(R.id.Editlocator);
  loglayout = (LinearLayout) findViewById(R.id.loglayout);
  rxlayout  = (LinearLayout) findViewById(R.id.rxlayout);
  waterfalllayout = (LinearLayout) findViewById(R.id.waterfalllayout);
  scrollview =  (ScrollView) findViewById(R.id.scrollView2);
  display = getWindowManager().getDefaultDisplay();
  DisplayMetrics metrics = new DisplayMetrics();
  getWindowManager().getDefaultDisplay().getMetrics(metrics);
  dialogAlert = new DialogAlert(this,display.getWidth(),display.getHeight());
  output1   = (TextView) findViewById(R.id.TextView1);
  database = new dbHelper(this); 
  txt    = (EditText)findViewById(R.id.textinput);
  // Starts the input empty, so the encoder only gets text typed or appended afterwards.
  txt.setText("");
  imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
  
  // A long press on the received text offers it to any app that accepts plain text; the layout
  // around it does the same.
  output1.setOnLongClickListener(new OnLongClickListener() {
	  
		@Override
		public boolean onLongClick(View v) {

				Intent i = new Intent(android.content.Intent.ACTION_SEND);
		        i.setType("text/plain");

		        i.putExtra(android.content.Intent.EXTRA_TEXT, output1.getText());
		        startActivity(Intent.createChooser(i,"Share"));
		        return true;
		    }
	});  
  
  rxlayout.setOnLongClickListener(new OnLongClickListener() {
	  
		@Override
		public boolean onLongClick(View v) {
	
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
		        i.setType("text/plain");

		        i.putExtra(android.content.Intent.EXTRA_TEXT, output1.getText());
		        startActivity(Intent.createChooser(i,"Share"));
		        return true;
		    }
	});  

  txt.addTextChangedListener(new TextWatcher() {        
      public void afterTextChanged(Editable s) {
      }        
      public void beforeTextChanged(CharSequence s, 
      int start, int count, int after)
      {
      }        
      public void onTextChanged(CharSequence s, 
      int start, int before, int count)  
      {		
 			
			// Each edit of the input, including macro appends and the clearing in rx(), is passed
			// straight to the encoder with the changed range.
			encoder.setText(s, start, before, count);

      }    
  });   

  
  
  a_call.setOnLongClickListener(new OnLongClickListener() {
	  
		@Override
		public boolean onLongClick(View v) {

			// Pastes the word last picked by touching the received text; the other log fields
			// below do the same.
			a_call.setText(selectedstring);
		        return true;
		    }
	});  
   
  a_rstr.setOnLongClickListener(new OnLongClickListener() {
	  
		@Override
		public boolean onLongClick(View v) {

			a_rstr.setText(selectedstring);
		        return true;
		    }
	});  
  
  a_qth.setOnLongClickListener(new OnLongClickListener() {
	  
		@Override
		public boolean onLongClick(View v) {

			a_qth.setText(selectedstring);
		        return true;
		    }
	});  

  a_name.setOnLongClickListener(new OnLongClickListener() {
	  
		@Override
		public boolean onLongClick(View v) {

			a_name.setText(selectedstring);
		        return true;
		    }
	});
  

  a_rsts.setOnLongClickListener(new OnLongClickListener() {
	  
		@Override
		public boolean onLongClick(View v) {

			a_rsts.setText(selectedstring);
		        return true;
		    }
	});

  a_comment.setOnLongClickListener(new OnLongClickListener() {
	  
		@Override
		public boolean onLongClick(View v) {

			a_comment.setText(selectedstring);
		        return true;
		    }
	});

  a_locator.setOnLongClickListener(new OnLongClickListener() {
	  
		@Override
		public boolean onLongClick(View v) {

			a_locator.setText(selectedstring);
		        return true;
		    }
	});
  

  
  
  output1.setOnTouchListener(new OnTouchListener() {
	  
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			// Every touch also picks the word under the finger, whatever the gesture. For "de
			// AB1CD k" touched at index 5, the back scan stops at the space at 2 (length 3) and
			// the forward scan stops at the space at 8 (end 7), so "AB1CD" is selected and made
			// bold.
			oldtime = SystemClock.elapsedRealtime(); 
			SpannableStringBuilder spannable = new SpannableStringBuilder(output1.getText().toString());
			StyleSpan sp = new StyleSpan(Typeface.BOLD);
			StyleSpan sp1 = new StyleSpan(Typeface.NORMAL);
			StyleSpan sp2 = new StyleSpan(Typeface.NORMAL);
			// -1 and 0 stand for "not moved"; on a space both scans stop at once and the selection
			// becomes the single character at pos.
			int length = -1;
			int end = 0;
            final int sy = output1.getScrollY();
			   final Layout layout = ((TextView) v).getLayout(); 
		       final int x = (int) event.getX();
		       final int y = (int) event.getY();
		       // Adds the view's scroll offset so the touch maps to a line of the text, not of the
		       // visible window.
		       final int line = layout.getLineForVertical(y + sy );
			   final int pos = layout.getOffsetForHorizontal(line, x);
			   if (output1.getText().length() > 0 && spannable.length() > 0
						&& spannable.length() > pos) 
			   {

				   int i = pos;
				   // go backwards till space or max 20
				   while(i>=0 && spannable.charAt(i)!=' ' && i+20>pos)
				   {
					 length = i;  
					 i--;
				   }
				   if(length==-1)length=pos;
				   i=pos;
				   // go forward till space or max 20
				   while(i<spannable.length() && spannable.charAt(i)!=' ' && i-20<pos)
				   {
				     end = i;
				     i++;
				   }
				   if(end==0)end=pos;
				   
				   selectedstring = output1.getText();
				   selectedstring = selectedstring.subSequence(length, end+1);

				   spannable.setSpan(sp,length,end+1,0);
				   spannable.setSpan(sp1,end+1,spannable.length(),0);
				   spannable. setSpan(sp2,0,length,0);

				   // The builder was made from plain text, so this replaces any earlier bold with
				   // the new selection only.
				   output1.setText(spannable);
			   }
			   

				

			// Returns false so the view still handles the touch itself, including its long-press
			// share.
			return false;
		    }
	});
  
  
  
  trxbutton = (Button) findViewById(R.id.rxtxbutton);
  trxbutton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { 

    	  // A second tap while transmitting clears only the flag. The tail is still sent, and
    	  // message 5 then calls rx().
    	  if(!istransmitting)
          {  
              tx();
          }
          else
          {
          	transmittingstarted = false;
          }

      }
    });
  clearbutton = (Button) findViewById(R.id.button1);
  clearbutton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
    	  output1.setText("");   	  
       
      }
    });
  
  showlogButton = (Button) findViewById(R.id.button4);
  showlogButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        Intent myIntent = new Intent(psk.this, log.class);
        // Returning with the TX code snapshots and saves the log drafts in onActivityResult.
        psk.this.startActivityForResult(myIntent, TX);

      }
    });

  logbutton = (Button) findViewById(R.id.logbutton); 
  logbutton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

          Calendar c = Calendar.getInstance();
          long time = c.getTimeInMillis();

          // Converts local time to UTC by subtracting the zone offset; in a zone two hours ahead,
          // 7,200,000 ms is subtracted.
          if(utc)
          {
           time = time - c.getTimeZone().getOffset(c.getTimeInMillis());
           c.setTimeInMillis(time);

          }          
      	   String band = "";

      	   String freqstring =  a_freq.getText().toString();
      	   // An empty field counts as 0 MHz, which matches no band and shows the frequency error.
      	   if(freqstring.compareTo("")==0)freqstring="0";
      	   // Read as a double, so edges such as 14.350 are not pushed past the limits by float rounding.
      	   double freq;
      	   try {
      		   freq = Double.valueOf(freqstring);
      	   } catch (NumberFormatException e) {
      		   // unparsable input, such as a comma, matches no band, so the error dialog is shown
      		   freq = 0;
      	   }

      	   // The frequency is in MHz and both ends of each band are inclusive. No two ranges
      	   // overlap, so at most one band matches; for example, 14.070 gives "20m".
      	   if(freq>=1.800& freq<=2.000)band = "160m"; 
      	   if(freq>=3.500& freq<=4.000)band = "80m"; 
      	   if(freq>=7.000& freq<=7.300)band = "40m"; 
      	   if(freq>=10.100& freq<=10.150)band = "30m"; 
      	   if(freq>=14.000& freq<=14.350)band = "20m"; 
      	   if(freq>=18.068& freq<=18.168)band = "17m"; 
      	   if(freq>=21.000& freq<=21.450)band = "15m"; 
      	   if(freq>=24.893& freq<=24.993)band = "12m"; 
      	   if(freq>=28.000& freq<=29.700)band = "10m"; 
      	   if(freq>=50.000& freq<=54.000)band = "6m"; 
      	   if(freq>=144.000& freq<=148.000)band = "2m"; 
      	   if(freq>=218.000& freq<=224.000)band = "1.25m"; 
      	   if(freq>=420.000& freq<=450.000)band = "70cm"; 
      	   if(freq>=902.000& freq<=928.000)band = "33cm"; 
      	   if(freq>=1240.000& freq<=1300.000)band = "23cm"; 
      	   if(freq>=2300.000& freq<=2450.000)band = "13cm"; 
      	   if(freq>=3300.000& freq<=3500.000)band = "9cm"; 
      	   if(freq>=5650.000& freq<=5925.000)band = "6cm"; 
      	   if(freq>=10000.000& freq<=10500.000)band = "3cm"; 
      	   
      	   // Band is checked before the call, so a bad frequency is reported first.
      	   if(band.length()<1)
      	   { 
      		   errorDialog("please enter a valid frequency. Separate MHz and KHz with a dot . For example 14.070");
      	   }
      	   else if(a_call.getText().toString().length()<2)
      	   {
      		   errorDialog("please enter a call");

      	   } 
        	  else
          {
     		  // The call is stored in upper case, and the same time value fills both time
     		  // parameters.
     		  database.addLog(a_call.getText().toString().toUpperCase(), a_rsts.getText().toString(), 
     	      	 a_name.getText().toString(), (float) freq, a_rstr.getText().toString(),a_qth.getText().toString(), time,
     	      	 time, a_comment.getText().toString(), "PSK31", band, "", a_locator.getText().toString(), "","");

     		  // Fields are cleared only after a successful save; on an error they keep the input.
     		  a_call.setText(""); 
          	a_rsts.setText("");
            a_name.setText(""); 
          	a_freq.setText("");
          	a_rstr.setText(""); 
          	a_qth.setText(""); 
          	a_comment.setText(""); 
          	a_locator.setText(""); 
          }

      
      }
    });
  macroButton1 = (Button) findViewById(R.id.m1); 
  macroButton1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
    	  
    	  // While transmitting, the macro is appended as it is, and the encoder takes it through
    	  // the text watcher.
    	  if(istransmitting)txt.append(macro1);
    	  else if(macro1.length()>0 && macro1.charAt(0)==1)
    	  {
              tx();
    	      txt.append(macro1.subSequence(1, macro1.length()));
    	  }
      }
    });
  macroButton1.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
		    	  // Opens the editor for macro 1. REQUEST_MACRO makes onActivityResult stop the
		    	  // receive loop, and onResume restarts it through rx().
		    	  Intent intent = new Intent().setClass(psk.this, macro.class);
		    	  intent.putExtra("id", "1");
		    	  startActivityForResult(intent, REQUEST_MACRO);
		    	  return true;

		    }
	});
  macroButton2 = (Button) findViewById(R.id.m2); 
  macroButton2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
    	  if(istransmitting)txt.append(macro2);
    	  else if(macro2.length()>0 && macro2.charAt(0)==1)
    	  {
              tx();
    	      txt.append(macro2.subSequence(1, macro2.length()));
    	  }
        
      }
    });
  macroButton2.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
		    	  Intent intent = new Intent().setClass(psk.this, macro.class);
		    	  intent.putExtra("id", "2");
		    	  startActivityForResult(intent, REQUEST_MACRO);
		    	  return true;

		    }
	});
  
  macroButton3 = (Button) findViewById(R.id.m3); 
  macroButton3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
    	  if(istransmitting)txt.append(macro3);
    	  else if(macro3.length()>0 && macro3.charAt(0)==1)
    	  {
              tx();
    	      txt.append(macro3.subSequence(1, macro3.length()));
    	  }        
    	  
      }
    });
  macroButton3.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
		    	  Intent intent = new Intent().setClass(psk.this, macro.class);
		    	  intent.putExtra("id", "3");
		    	  startActivityForResult(intent, REQUEST_MACRO);
		    	  return true;

		    }
	});
  macroButton4 = (Button) findViewById(R.id.m4); 
  macroButton4.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
    	  if(istransmitting)txt.append(macro4);
    	  else if(macro4.length()>0 && macro4.charAt(0)==1)
    	  {
              tx();
    	      txt.append(macro4.subSequence(1, macro4.length()));
    	  }
      	  
    	  
      }
    });
  macroButton4.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
		    	  Intent intent = new Intent().setClass(psk.this, macro.class);
		    	  intent.putExtra("id", "4");
		    	  startActivityForResult(intent, REQUEST_MACRO);
		    	  return true;

		    }
	});
  
  
  macroButton5 = (Button) findViewById(R.id.m5); 
  macroButton5.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        
    	  if(istransmitting)txt.append(macro5);
    	  else if(macro5.length()>0 && macro5.charAt(0)==1)
    	  {
              tx();
    	      txt.append(macro5.subSequence(1, macro5.length()));
    	  }
      }
    });
  macroButton5.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
		    	  Intent intent = new Intent().setClass(psk.this, macro.class);
		    	  intent.putExtra("id", "5");
		    	  startActivityForResult(intent, REQUEST_MACRO);
		    	  return true;

		    }
	});
  macroButton6 = (Button) findViewById(R.id.m6); 
  macroButton6.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          
    	  if(istransmitting)txt.append(macro6);
    	  else if(macro6.length()>0 && macro6.charAt(0)==1)
    	  {
    		  tx();
    		  txt.append(macro6.subSequence(1, macro6.length()));
    	  }
      }
    });
  macroButton6.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
		    	  Intent intent = new Intent().setClass(psk.this, macro.class);
		    	  intent.putExtra("id", "6");
		    	  startActivityForResult(intent, REQUEST_MACRO);
		    	  return true;

		    }
	});
  
  macroButton7 = (Button) findViewById(R.id.m7); 
  macroButton7.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          
    	  if(istransmitting)txt.append(macro7);
    	  else if(macro7.length()>0 && macro7.charAt(0)==1)
    	  {
              tx();
    	      txt.append(macro7.subSequence(1, macro7.length()));
    	  }        
      }
    });
  macroButton7.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
		    	  Intent intent = new Intent().setClass(psk.this, macro.class);
		    	  intent.putExtra("id", "7");
		    	  startActivityForResult(intent, REQUEST_MACRO);
		    	  return true;

		    }
	});
   macroButton8 = (Button) findViewById(R.id.m8); 
  macroButton8.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
    	  if(istransmitting)txt.append(macro8);
    	  else if(macro8.length()>0 && macro8.charAt(0)==1)
    	  {
              tx();
    	      txt.append(macro8.subSequence(1, macro8.length()));
    	  }        
      }
    });
  macroButton8.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
		    	  Intent intent = new Intent().setClass(psk.this, macro.class);
		    	  intent.putExtra("id", "8");
		    	  startActivityForResult(intent, REQUEST_MACRO);
		    	  return true;

		    }
	});
  
  macroButton9 = (Button) findViewById(R.id.m9); 
  macroButton9.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
    	  if(istransmitting)txt.append(macro9);
    	  else if(macro9.length()>0 && macro9.charAt(0)==1)
    	  {
              tx();
    	      txt.append(macro9.subSequence(1, macro9.length()));
    	  }        
      }
    });
  macroButton9.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
		    	  Intent intent = new Intent().setClass(psk.this, macro.class);
		    	  intent.putExtra("id", "9");
		    	  startActivityForResult(intent, REQUEST_MACRO);
		    	  return true;

		    }
	});

 }

 @Override
public void onBackPressed() {
	// During a transmission, Back skips the tail: finishcounter 0 with a cleared flag ends the
	// loop after the current symbol.
	if(transmittingstarted)
	{
		finishcounter =0;
		rx();
	}
	else
	{
		
	   // While idle, Back only shows a hint and does not close the activity.
	   final Toast msg = Toast.makeText(this, "please use menu -> exit to close program",
		        Toast.LENGTH_SHORT);
	   msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
	   msg.show();
	}

    
}

 @Override
protected void onStop() {
    super.onStop();     
}

 @Override
public void onResume()
 {
  super.onResume();
  // Must run first: it creates the wake lock acquired below and loads bluetooth, the drafts and
  // the macros.
  updateFromPreferences();
  if(versioncheck!=version)
  {
	  // Shown once per version: versioncheck is set to version and saved at once, so later resumes
	  // skip it.
	  dialogAlert.dialog(90, 90, 20, Color.BLACK, "New in "+Version,    Html.fromHtml("Audio can now be received and transmitted through Bluetooth. Please check the Bluetooth checkbox in settings. "+ 
	 "Bluetooth has to be enabled in Android settings and a Bluetooth module needs to be paired "+ 
	 "with the phone. This mode is still experimental."), "ok");
	  versioncheck=version;
	  updatePreferences();
  }
  audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
  mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  if (mBluetoothAdapter != null)
  {
		// Audio is routed over Bluetooth SCO only if the adapter is on and the setting is checked;
		// otherwise the flag is cleared and normal routing is restored.
		if(mBluetoothAdapter.isEnabled() && bluetooth)
		{
			  // Build.VERSION.SDK is the API level as a string; startBluetoothSco exists from
			  // level 8.
			  if(Double.valueOf(Build.VERSION.SDK) >= 8.0 )
			      audioManager.startBluetoothSco();
			  audioManager.setMode(AudioManager.MODE_CURRENT);
			  audioManager.setBluetoothScoOn(true);

		}
		else
		{
			bluetooth = false;
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setBluetoothScoOn(false);
			if(Double.valueOf(Build.VERSION.SDK) >= 8.0 )
			    audioManager.stopBluetoothSco();

		}
  }
  
  wakeLock.acquire();
  
  // Puts back the log drafts loaded from preferences, so a half-filled entry survives pausing.
  a_call.setText(t_call); 
  a_rsts.setText(t_rsts);
  a_name.setText(t_name); 
  a_freq.setText(t_freq);
  a_rstr.setText(t_rstr); 
  a_qth.setText(t_qth); 
  a_comment.setText(t_comment); 
  a_locator.setText(t_locator); 
  
  // Starts the receive thread; onPause cleared receivingstarted, so rx() sees it as stopped.
  rx();
 }

 @Override
public void onPause()
 {
  super.onPause();
  // Saves the tuning and the log fields as typed before the threads stop.
  updatePreferences();
  if((mBluetoothAdapter != null) && audioManager!=null)
  {
		if(mBluetoothAdapter.isEnabled())
		{
		  audioManager.setMode(AudioManager.MODE_NORMAL);
		  audioManager.setBluetoothScoOn(false);
		  if(Double.valueOf(Build.VERSION.SDK) >= 8.0 )
		      audioManager.stopBluetoothSco();
		}
  }
  
   // Both loops test these flags, so clearing them ends receiving and transmitting. The transmit
   // thread still sends its tail of finishcounter symbols.
   receivingstarted = false;
   transmittingstarted = false;   

  // Matches the acquire in onResume; the lock is made again on each resume.
  wakeLock.release();
  
 }

 public void onDestroy()
 {
  super.onDestroy();
  // The fields are emptied before updatePreferences, which reads the views, so the saved drafts
  // become empty and no entry is restored after destroy.
  a_call.setText(""); 
  a_rsts.setText("");
  a_name.setText(""); 
  a_freq.setText("");
  a_rstr.setText(""); 
  a_qth.setText(""); 
  a_comment.setText(""); 
  a_locator.setText(""); 
  output1.setText("");
  t_call = "";
  t_rsts = "";
  t_name = ""; 
  t_freq = "";
  t_rstr = ""; 
  t_qth = ""; 
  t_comment = ""; 
  t_locator = "";
  updatePreferences();
 }

 private void TransmitThread()
 {
	 

         new Thread()
         {
                 @Override
                 public void run()
                 {
                     // buffer2 is the per-sample amplitude envelope and buffer1 the 256 PCM
                     // samples of one symbol; 8000/256 gives 31.25 symbols per second.
                     float[] buffer2 = new float[256];
                     short[] buffer1 = new short[256];
                     audioManager = (AudioManager) psk.this.getSystemService(Context.AUDIO_SERVICE);
                     float phase = 0;
                     // phase increment per sample at 8000 Hz
                     float phasestep = (frequency+31.25f) * 6.2831855f / 8000;
                     int bufferSize = AudioTrack.getMinBufferSize(8000,
                                     AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                     AudioFormat.ENCODING_PCM_16BIT);
                     // Bluetooth sends audio on the voice-call stream, which SCO carries;
                     // otherwise the music stream is used.
                     if(bluetooth)
                     {
                         audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                                 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                 AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                                 AudioTrack.MODE_STREAM);
                     	
                     }
                     else
                     {
                         audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                 AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                                 AudioTrack.MODE_STREAM);                   	 
                     }
                     try
                     {
                     audioTrack.play();
                     }
                     catch (Throwable t)
                     {
                 		  // A failed start only reports code 0; the loop still runs.
                 		  handler.sendEmptyMessage(0);
                     }
                     // After the flag drops, finishcounter counts 32 down to 0, so 32 more symbols
                     // go out. Once the lead-in is over, startcounter stays at 0 there, so the
                     // encoder is not polled and every tail symbol is a reversal.
                     while (transmittingstarted || finishcounter>0)
                     {
                      char element = '0';

                  	  if(!transmittingstarted) 
                  		  finishcounter--;
                  	  else 
                  	  {
                  		  // startcounter counts down the lead-in. The encoder is not polled until
                  		  // it drops below 0, so the first 33 symbols keep element at '0' and go out
                  		  // as phase reversals.
                  		  startcounter--;
                  	  }
                  	if(startcounter<0)
                  	{
                  		// Reset to 0 so the next symbol decrements it to -1 again and the encoder
                  		// is polled on every symbol after the lead-in.
                  		startcounter=0;

                    	  element = encoder.getElement();
                      	  if (encoder.isnewchar())
                      	  {
                      		 // Echoes each character the encoder starts sending into the received
                      		 // text, so the sent text appears in the conversation.
                      		 printChar(encoder.newchar());
                      		 encoder.setisnewchar();
                      	  }

                 		}
                   // A NUL element from the encoder clears transmittingstarted through message 2
                   // and starts the tail.
                   if(element == 0)
                   {
                	   handler.sendEmptyMessage(2);
                   }
             		pos = encoder.getTextPosition();
                    handler.sendEmptyMessage(4);

             		// A '0' symbol uses the generator's envelope. Any other symbol keeps a
             		// constant amplitude of 1, and the generator is still called but its result is
             		// discarded.
             		if(element=='0')
             		buffer2 = signalGenerator1.generatecos(15.625f);
             		else 
             		{
             			signalGenerator1.generatecos(15.625f);
                        Arrays.fill(buffer2, 1f);
             		}
                    for (int i = 0; i < 256; i++)
                    {
                     // phase reversal in the middle of the symbol for '0'
                     if (element == '0' && i == 128) 
                     		    phase = (float) (phase + Math.PI);
                            phase += phasestep;
                     // Wrapping at 2π keeps the float phase small, so it keeps its precision over
                     // long transmissions.
                     if (phase >= 6.283185307179586) 
                    	        phase = (float) (phase - 6.283185307179586);
                     float sinnew = (float)Math.sin(phase);
                     float cosnew = (float)Math.cos(phase);
                     float newsin = sinnew * buffer2[i];
                     float newcos = cosnew * buffer2[i];
                     // sin + cos peaks at √2, so the largest sample is about 1.414 × 23000 ≈
                     // 32527, inside the 16-bit range.
                     float newsample = newsin + newcos;
                     buffer1[i] = (short) (newsample * 23000); 
                    }

                    try
                    {
                     audioTrack.write(buffer1, 0, 256);
                    }
                    catch (Throwable t)
                    {
                		  handler.sendEmptyMessage(0);
                    }
                  }
                  
                  
                  try
                  {
                   if (audioTrack != null)
                   {
                    audioTrack.stop(); 	     
                    audioTrack.release();    
                   
                    // Switches the UI back to receive only after the track is stopped and
                    // released.
                    handler.sendEmptyMessage(5);
                   }
                  }
                  catch (Throwable t)
                  {
              		  handler.sendEmptyMessage(0);
                  }
                  // Restores the counters for the next transmission, which gets the full lead-in
                  // and tail again.
                  finishcounter = 32;
                  startcounter = 32;

                 }
         }.start();
}

 
 private void ReceivingThread()
 {
         new Thread()
         {
                 @SuppressWarnings("deprecation")
				@Override
                 public void run()
                 {
                        // wu picks which half of the 512-sample waterfall buffer the next block
                        // fills; counter paces the periodic title refresh.
                        int wu = 0;
                        int counter;
                      short[] buffer = new short[256];
                      // waterfall buffer
                      short[] buffer1 = new short[512];                         
                      int samplefrequency = 8000, channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO, audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
                      audioManager = (AudioManager) psk.this.getSystemService(Context.AUDIO_SERVICE);
                      decoder.setlock(0);
                      // The decoder starts on the saved tuning; the loop below retunes it when
                      // the waterfall reports a new one.
                      decoder.newFreq(frequency + 31.0f);
                      counter = 0;
                      try
                      {
                       int bufferSize = AudioRecord.getMinBufferSize(samplefrequency,
                                       channelConfiguration, audioEncoding);
                       audioRecord = new AudioRecord(AudioSource.MIC, samplefrequency,
                                       channelConfiguration, audioEncoding, bufferSize * 20);
                       audioRecord.startRecording();
                      }
                      catch (Throwable t)
                      {
                  		  handler.sendEmptyMessage(0);
                  		  // no recorder, so the loop below does not run
                  		  receivingstarted = false;
                      }
                       while(receivingstarted)
                       {
                         try
                         {
                          audioRecord.read(buffer, 0, 256);
                         }
                         catch (Throwable t)
                         {
                     		  handler.sendEmptyMessage(0);
                         }
                         //waterfall data                       
                        System.arraycopy(buffer, 0, buffer1, 256*wu, 256);
                
                        // The waterfall gets a full 512-sample buffer every second block, about
                        // every 64 ms, and returns its current tuning.
                        if(wu==1)
                        {
                        	wu = 0;
                            freq1 = waterfall.setSample(buffer1);
                        }
                        else
                        {
                        	wu++;
                        }
                        // A new tuning from the waterfall retunes the decoder, shows the new value
                        // in the title and becomes the saved frequency.
                        if(freq1!=frequency)
                        {
                      	  freq = freq1;
                  		  decoder.newFreq(freq + 31.0f);
                          postMessage(1,decoder.getFreq());

                         	  frequency = freq1;
                        }
                        char decodedChar = decoder.decode(buffer);  
                         
                        locked = decoder.islocked();   
                        if(locked != oldlocked) waterfall.setLocked(locked);
                        
                        // counter runs from 0 to 100, so the title refreshes every 101 blocks of
                        // 32 ms, about every 3.2 s, with 15 added to the decoder frequency.
                        if(counter==100)
                        {
                        	counter=0;
                        	postMessage(1,decoder.getFreq()+15);
                        }
                        else
                        {
                        	counter++;
                        }

                        oldlocked = locked;
                        
                        // The decoder returns 0 when no character finished in this block.
                        if ( decodedChar != 0)
                        {
                         printChar(decodedChar);
                        }
                       }
                       try
                       {
                        audioRecord.stop();
                        audioRecord.release();
                       }
                       catch (Throwable t)
                       {
                   		  handler.sendEmptyMessage(0);
                       }
                 }
         }.start();

 }
 
 protected void showAudioAlert(final String title, final String mymessage)
 {
          new AlertDialog.Builder(this)
          .setMessage(mymessage)
          .setTitle(title)
          .setCancelable(false)
          .setNeutralButton("Ok",
              new DialogInterface.OnClickListener()
      {
           public void onClick(DialogInterface dialog, int whichButton)
           {
        	   psk.this.finish();
           }
          })
          .show();
 }


 /**
  * Wraps a code and one integer into a handler message; the receive thread uses it for title
  * updates.
  */
 private void postMessage( int what, int arg1)
 {
 	Message lmsg = new Message();
	lmsg.arg1=arg1;
 	lmsg.what=what;
	handler.sendMessage(lmsg);	
 }
 
 
  /**
   * Applies every given style to the single character at pos. When the text is empty or pos is
   * past its end, the text is returned unchanged.
   */
  public static CharSequence setSpan(final CharSequence text, final int pos,
	        final CharacterStyle... cs) {
	    if (text.length() > 0 && text.length() > pos) {
	        final SpannableStringBuilder ssb = new SpannableStringBuilder(
	                text);

	        for (CharacterStyle c : cs) 
	        {
	            ssb.setSpan(c, pos, pos + 1, 0);
	        }

	        return ssb;
	    }

	    return text;
	}

	/**
	 * Called from both worker threads; posting to the view makes the text change run on the UI
	 * thread.
	 */
	private void printChar(final char c)
    {
     // Each runnable shows the character it was posted with, however many wait for the UI thread.
     output1.post(new Runnable() {
      public void run() {

     
     // Character 8 deletes the last received character, if any, instead of being shown.
     if(c== 8){
      String textViewText = output1.getText().toString();
      if(output1.length() > 0) output1.setText(textViewText.substring(0, output1.length() - 1));
     }
     else
     {
      output1.append(Character.toString(c));
     }
	 // Distance in pixels from the bottom of the visible area to the end of the text. For a 1000
	 // px text in a 500 px view scrolled to 420, it is 80, so there is no autoscroll.
	 int scr = output1.getHeight()-(scrollview.getScrollY()+scrollview.getHeight());
     // keep scrolling only while the view is near the bottom
     if(scr<70 && scr>5)
     {
         // Scrolls after the append has been laid out, by posting behind it.
         scrollview.post(new Runnable() {
             public void run() {

                 scrollview.fullScroll( ScrollView.FOCUS_DOWN);
             }
         });                	 
     }
      }
     });
	
	     
    }

  private void updateFromPreferences()
  {
      Context context = getApplicationContext();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
       // The default tuning is 600 when nothing is saved.
       frequency =  prefs.getInt("FREQUENCY",600); 
       bluetooth = prefs.getBoolean("BLUETOOTH",false);
       // Shows freq1, the waterfall tuning, not the frequency just loaded.
       setTitle("Frequency: "+Integer.toString(freq1+31)+"Hz");
       waterfall.setFreq(frequency);
       versioncheck = prefs.getInt("VERSIONCHECK",0);
       screen = prefs.getBoolean("SCREEN",false);
       graph = prefs.getBoolean("GRAPH",false);
       utc = prefs.getBoolean("UTC",true);
       
       
       waterfall.sens(4);

       // A screen-bright lock keeps the display on; otherwise a partial lock keeps only the CPU
       // running. A new lock is made on each call, so acquire and release must pair within one
       // resume and pause.
       if(screen)wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
       else wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
       fsize =   prefs.getString("FSIZE", "3");
       
       // Only values "1" to "5" change the size; any other value leaves both views as they are.
       if(fsize.equals("1")){output1.setTextSize(10);txt.setTextSize(10);}
       else if(fsize.equals("2")){output1.setTextSize(13);txt.setTextSize(13);}
       else if(fsize.equals("3")){output1.setTextSize(16);txt.setTextSize(16);}
       else if(fsize.equals("4")){output1.setTextSize(20);txt.setTextSize(20);}
       else if(fsize.equals("5")){output1.setTextSize(25);txt.setTextSize(25);}
       
       // Runs after the main settings; it also loads the log drafts restored in onResume.
       updateMacroPreferences();



  }
  
  private void updateMacroPreferences()
  {
      Context context = getApplicationContext();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      t_call =  prefs.getString("T_CALL", "");
      t_rsts =  prefs.getString("T_RSTS", "");
      t_name =  prefs.getString("T_NAME", "");
      t_freq =  prefs.getString("T_FREQ", "");
      t_rstr   =  prefs.getString("T_RSTR", "");
      t_qth  =  prefs.getString("T_QTH", ""); 
      t_comment =  prefs.getString("T_COMMENT", "");
      t_locator =  prefs.getString("T_LOCATOR", "");

      // Macros are reloaded from preferences each time, so placeholders are expanded again from
      // the stored templates with current values.
      macro1 =  prefs.getString("TEXT1", "cq cq cq cq cq cq de <my:callsign> <my:callsign> <my:callsign> pse k ");
      macro2 =  prefs.getString("TEXT2", "ga dear <his:name> = ur rst rst is <his:sent> <his:sent> my name is <my:name> <my:name> and my qth is <my:qth> <my:qth> so btu dear <his:name> = <his:callsign> de <my:callsign> kn");
      macro3 = prefs.getString("TEXT3", "my station:\r\nTrx      : <my:radio> <my:power>\r\nAntenna  : <my:antenna>"+
    		  "\r\nComputer : <my:computer>\r\nSoftware : DroidPSK V2.0\r\nAge      : <my:age>\r\nLicensed : 1987"+
    		  "\r\nWebsite  : <my:homepage>");
      macro4 = prefs.getString("TEXT4", "<his:callsign> de <my:callsign>");
      macro5 = prefs.getString("TEXT5", "<his:callsign> <his:callsign> de <my:callsign> <my:callsign>");
      macro6 =  prefs.getString("TEXT6", "qrz? de <my:callsign>");
      macro7 = prefs.getString("TEXT7", "");
      macro8 = prefs.getString("TEXT8", "");
      macro9 = prefs.getString("TEXT9", "");
      macro10 = prefs.getString("TEXT10", "");
      header1  = prefs.getString("HEADER1", "cq");
      header2  = prefs.getString("HEADER2", "name & qth");
      header3  = prefs.getString("HEADER3", "info");
      header4  = prefs.getString("HEADER4", "de");
      header5  = prefs.getString("HEADER5", "de 2x");
      header6 =   prefs.getString("HEADER6", "qrz?");
      header7 =   prefs.getString("HEADER7", "");
      header8 =   prefs.getString("HEADER8", "");
      header9 = prefs.getString("HEADER9", "");
      header10 = prefs.getString("HEADER10", "");
      
      macroButton1.setText(header1);
      macroButton2.setText(header2);
      macroButton3.setText(header3);
      macroButton4.setText(header4);
      macroButton5.setText(header5);
      macroButton6.setText(header6);
      macroButton7.setText(header7);
      macroButton8.setText(header8);
      macroButton9.setText(header9);
      
      // The other station's values come from the saved log drafts. tx() saves the fields first, so
      // a call typed into the log appears in <his:callsign>.
      h_call =  prefs.getString("T_CALL", "");
      h_rcvd =  prefs.getString("T_RSTR", "");
      h_name =  prefs.getString("T_NAME", "");
      h_sent =  prefs.getString("T_RSTS", "");
      m_call =  prefs.getString("M_CALL", "");
      m_name =  prefs.getString("M_NAME", "");
      m_age =  prefs.getString("M_AGE", "");
      m_qth =  prefs.getString("M_QTH", "");
      m_locator =  prefs.getString("M_LOCATOR", "");
      m_email =  prefs.getString("M_EMAIL", "");
      m_homepage =  prefs.getString("M_HOMEPAGE", "");
      m_radio =  prefs.getString("M_RADIO", "");
      m_power =  prefs.getString("M_POWER", "");
      m_computer =  prefs.getString("M_COMPUTER", "");
      m_antenna =  prefs.getString("M_ANTENNA", "");
      m_interf=  prefs.getString("M_INTERFACE", "");
      m_weather =  prefs.getString("M_WEATHER", "");
      m_temperature =  prefs.getString("M_TEMPERATURE", "");
      
      // Must follow the loading of the h_ and m_ values, which findmacro substitutes.
      macro1 = findmacro(macro1);
      macro2 = findmacro(macro2);
      macro3 = findmacro(macro3);
      macro4 = findmacro(macro4);
      macro5 = findmacro(macro5);  
      macro6 = findmacro(macro6);
      macro7 = findmacro(macro7);
      macro8 = findmacro(macro8);
      macro9 = findmacro(macro9);
  }
  
  
  private void updatePreferences()
  {
      Context context = getApplicationContext();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // Stores the tuning and the current text of each log field; commit writes them before
      // returning.
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("VERSION", Version);
      editor.putInt("VERSIONCHECK", versioncheck);
      editor.putInt("FREQUENCY", frequency);
      editor.putString("T_CALL", a_call.getText().toString());
      editor.putString("T_RSTS", a_rsts.getText().toString());
      editor.putString("T_NAME", a_name.getText().toString());
      editor.putString("T_FREQ", a_freq.getText().toString());
      editor.putString("T_RSTR", a_rstr.getText().toString());
      editor.putString("T_QTH", a_qth.getText().toString());
      editor.putString("T_COMMENT", a_comment.getText().toString());
      editor.putString("T_LOCATOR", a_locator.getText().toString());
      
      
      editor.commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu, menu);
      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
      super.onOptionsItemSelected(item);

      // Handle item selection
      switch (item.getItemId())
      {
          case R.id.myinfo:
        	  Intent myIntent = new Intent(this, myinfo.class);
          // Uses the TX code, so the log drafts are snapshotted and saved when this screen
          // returns.
          startActivityForResult(myIntent, TX);

          return true;
          
          case R.id.einstellungen:
        	
              Intent i = new Intent(this, settings.class);
              // Settings returns with REQUEST_MACRO, so the receive loop stops and onResume
              // restarts it with the new preferences.
              startActivityForResult(i, REQUEST_MACRO);
          return true;
          case R.id.help:
  
          myIntent = new Intent(this, help.class);
          myIntent.putExtra("URL", "file:///android_asset/home.html");
          startActivityForResult(myIntent, HELP);

          return true;
          case R.id.about:
    	  // Both texts are shown in the shared DialogAlert; test picks which one.
    	  if(!test) dialogAlert.dialog(90, 90, 23, Color.BLACK, "About DroidPSK",    Html.fromHtml("Version "+Version+"<BR>(c) 2011-2012 Example Software LLC"+"<BR>"+
          "For feedback or suggestions info@vendor.example or visit the <a href='http://www.vendor.example/forums/forum/test-2'>forum</a>"+"<BR>"+
          " Please support us by giving us a positive feedback on Android Market or Amazon Appstore."+
        		  " Thank you!"), "ok");
    	  else dialogAlert.dialog(90, 90, 23, Color.BLACK, "About DroidPSK",
    			  Html.fromHtml("This Version is for Jane Doe N0XYZ only."+Version+"<BR>(c) 2011-2012 Example Software LLC"+"<BR>"+
          "For feedback or suggestions please email info@vendor.example or visit the <a href='http://www.vendor.example/forums/forum/test-2'>forum</a>"), "ok");
          return true;
          case R.id.other:
        	  
              myIntent = new Intent(this, help.class);
              myIntent.putExtra("URL", "file:///android_asset/otherapps/index.html");
              startActivityForResult(myIntent, HELP);

              return true;          
          
          case R.id.exit:
              finish();
          return true;
      }
      // Unknown items are reported as not handled.
      return false;      	
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      super.onActivityResult(requestCode, resultCode, data);
      if(requestCode==REQUEST_MACRO)
      {
    	  // Ends the receive loop; onResume, which follows the result, calls rx() to start a fresh
    	  // one.
    	  receivingstarted = false;
      }
      else if(requestCode==TX)
      {
    	  receivingstarted = false;
          // Copies the current field text into the drafts so the onResume that follows writes back
          // the same values.
          t_call = a_call.getText().toString();
          t_rsts = a_rsts.getText().toString();
          t_name = a_name.getText().toString();
          t_freq = a_freq.getText().toString();
          t_rstr = a_rstr.getText().toString();
          t_qth = a_qth.getText().toString();
          t_comment = a_comment.getText().toString();
          t_locator = a_locator.getText().toString();
          updatePreferences();
      }
  }
 
 private void errorDialog(String message)
 {
 Dialog dialog;
 dialog = new Dialog(this);

 dialog.setContentView(R.layout.errordialog);
 TextView messagetxt = (TextView) dialog.findViewById(R.id.textView1);
 messagetxt.setText(message);
 dialog.setTitle("Input Error");
 
 dialog.setCancelable(true);
 dialog.show();
 // Kept in a field so the Ok handler below can cancel the dialog it belongs to.
 dialogerror = dialog;

 Button okbutton = (Button) dialog.findViewById(R.id.searchButton);
 okbutton.setOnClickListener(new View.OnClickListener()
 {
         @Override
         public void onClick(View v)
         {
        dialogerror.cancel();
         }
 });


 }

 private String findmacro(String macro)
 {
		// A placeholder whose value is empty stays in the text unchanged. The patterns are regular
		// expressions, but the tags contain no special characters.
		if(h_call.length()>0)macro = macro.replaceAll("<his:callsign>", h_call);
		if(h_rcvd.length()>0)macro = macro.replaceAll("<his:rcvd>", h_rcvd);
		if(h_name.length()>0)macro = macro.replaceAll("<his:name>", h_name);
		if(h_sent.length()>0)macro = macro.replaceAll("<his:sent>", h_sent);
		if(m_call.length()>0)macro = macro.replaceAll("<my:callsign>", m_call);
		if(m_name.length()>0)macro = macro.replaceAll("<my:name>", m_name);
		if(m_age.length()>0)macro = macro.replaceAll("<my:age>", m_age);
		if(m_qth.length()>0)macro = macro.replaceAll("<my:qth>", m_qth);
		if(m_locator.length()>0)macro = macro.replaceAll("<my:locator>", m_locator);

		if(m_email.length()>0)macro = macro.replaceAll("<my:email>", m_email);
		if(m_homepage.length()>0)macro = macro.replaceAll("<my:homepage>", m_homepage);
		if(m_radio.length()>0)macro = macro.replaceAll("<my:radio>", m_radio);
		if(m_antenna.length()>0)macro = macro.replaceAll("<my:antenna>", m_antenna);
		if(m_power.length()>0)macro = macro.replaceAll("<my:power>", m_power);
		if(m_computer.length()>0)macro = macro.replaceAll("<my:computer>", m_computer);
		if(m_interf.length()>0)macro = macro.replaceAll("<my:interface>", m_interf);
		if(m_weather.length()>0)macro = macro.replaceAll("<my:weather>", m_weather);
		if(m_temperature.length()>0)macro = macro.replaceAll("<my:temperature>", m_temperature);
		// <stop> and <start> become control characters 4 and 1; a leading 1 is what lets a macro
		// button start transmitting.
		macro = macro.replaceAll("<stop>", Character.toString((char)4));
		macro = macro.replaceAll("<start>", Character.toString((char)1));
		macro = macro.replaceAll("<my:software>", m_version);
		return macro;

 }
 
 public void tx()
 {
     trxbutton.setText("Stop TX");
     trxbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.mystopbutton));
     // Resets the encoder before any text is appended, so a macro appended right after tx() is
     // sent from the start.
     encoder.init();
     txt.setVisibility(View.VISIBLE);
     txt.requestFocus();
     // Saves the log fields and then rebuilds the macros, so the current call and name fill the
     // his: placeholders.
     updatePreferences();
     updateMacroPreferences();
     // The log fields cannot take focus while transmitting; rx() makes them focusable again.
     a_call.setFocusable(false);
     a_call.setFocusableInTouchMode(false);
     a_rsts.setFocusable(false);
     a_rsts.setFocusableInTouchMode(false);
     a_name.setFocusable(false);
     a_name.setFocusableInTouchMode(false);
     a_freq.setFocusable(false);
     a_freq.setFocusableInTouchMode(false);
     a_rstr.setFocusable(false);
     a_rstr.setFocusableInTouchMode(false);
     a_qth.setFocusable(false);
     a_qth.setFocusableInTouchMode(false);
     a_comment.setFocusable(false);
     a_comment.setFocusableInTouchMode(false);
     a_locator.setFocusable(false);
     a_locator.setFocusableInTouchMode(false);
     output1.append("\r\n");


     scrollview.post(new Runnable() {
         @Override
         public void run() {
             scrollview.fullScroll( ScrollView.FOCUS_DOWN);
             oldtime = SystemClock.elapsedRealtime();
         }
     });
 
  
     istransmitting = true;       
     // Ends the receive loop so the recorder stops while the transmitter is on air.
     receivingstarted = false;
             
     waterfall.pause();
     waterfall.setVisibility(View.GONE);
     // Starts a thread only when no transmission flag is set, so repeated calls while on air do
     // not add threads.
     if(!transmittingstarted)
     {
         transmittingstarted = true;
    	  TransmitThread();
     }       
 }
 
 public void rx()
 {
  trxbutton.setText("Start TX");
  trxbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.mystartbutton));    
  a_call.setFocusable(true);
  a_call.setFocusableInTouchMode(true);
  a_rsts.setFocusable(true);
  a_rsts.setFocusableInTouchMode(true);
  a_name.setFocusable(true);
  a_name.setFocusableInTouchMode(true);
  a_freq.setFocusable(true);
  a_freq.setFocusableInTouchMode(true);
  a_rstr.setFocusable(true);
  a_rstr.setFocusableInTouchMode(true);
  a_qth.setFocusable(true);
  a_qth.setFocusableInTouchMode(true);
  a_comment.setFocusable(true);
  a_comment.setFocusableInTouchMode(true);
  a_locator.setFocusable(true);
  a_locator.setFocusableInTouchMode(true);
  
  output1.append("\r\n");
  scrollview.post(new Runnable() {
      @Override
      public void run() {
          scrollview.fullScroll( ScrollView.FOCUS_DOWN);
          oldtime = SystemClock.elapsedRealtime();
      }
  });
  
  
  transmittingstarted = false;
  txt.setVisibility(View.GONE);

  waterfall.setVisibility(View.VISIBLE);
  istransmitting = false;
  // Starts a receive thread only if none is running, so a second rx() call does not start another
  // recorder.
  if(!receivingstarted)
  {
   receivingstarted = true;
   ReceivingThread();
   
   waterfall.resume();
   
  }
  // Clearing the input also reaches the encoder through the text watcher.
  txt.setText("");
  imm.hideSoftInputFromWindow(txt.getWindowToken(),
	        InputMethodManager.HIDE_NOT_ALWAYS);
 }
 
}
