/*
 * Edits one numbered macro slot, made of a header label and a body that may hold tags such as
 * <my:callsign>. The slot number arrives as an intent extra; onResume loads every slot from the
 * default shared preferences into the macro and header fields and shows the chosen one, while the
 * tag buttons insert tags at the body's cursor. onPause copies the screen back into that slot's
 * fields unless Cancel was pressed, then writes all slots at once, so both OK and simply leaving
 * the screen store the edit.
 */
package com.drasavio.psk31;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

/**
 * Launched with the slot number in an intent extra and ended by OK or Cancel; it sets no result
 * for its caller.
 */
public class macro extends Activity
{
	
	private static final String TAG = "MyActivity";
	private static final String TAG1 = "MyActivity1";

	int cursor;
	HorizontalScrollView sx;
	
	private Button okButton;
	private Button cancelButton;
	private Button clearButton;
		
	private Button a_hiscall;
	private Button a_hisname;
	private Button a_hisrcvd;
	private Button a_hissent;

	private Button a_mycall;
	private Button a_myname;
	private Button a_myage;
	private Button a_myemail;
	private Button a_myweather;
	private Button a_mytemperature;
	private Button a_myqth;
	private Button a_mylocator;
	private Button a_myhomepage;
	private Button a_myantenna;
	private Button a_myradio;
	private Button a_mypower;
	private Button a_mycomputer;
	private Button a_myinterface;
	private Button a_start;
	private Button a_stop;

	/**
	 * Body of the slot, shown in editText2; the tag buttons and Clear edit it, and saveprefs
	 * stores it as macroN.
	 */
	EditText typed;
	/**
	 * Header label of the slot, shown in editText3 and stored as headerN.
	 */
	EditText edittext;
	/**
	 * Slot number from the intent; onResume and saveprefs map only 1 to 9 onto the fields.
	 */
	int id;
	
	/**
	 * Scratch holder for the tag being inserted; each tag listener sets it just before use, so it
	 * carries nothing between clicks.
	 */
	String s;

	/**
	 * Body and header of every slot, mirroring the TEXTn and HEADERn preferences. All twenty must
	 * hold loaded values before updatePreferences runs, because it writes each of them, not only
	 * the slot on screen.
	 */
	String macro1;
	String macro2;
	String macro3;
	String macro4;
	String macro5;
	String macro6;
	String macro7;
	String macro8;
	String macro9;
	String macro10;
	String header1;
	String header2;
	String header3;
	String header4;
	String header5;
	String header6;
	String header7;
	String header8;
	String header9;
	String header10;
	
	String text;
	/**
	 * Set by the Cancel button, so onPause does not store the edits.
	 */
	boolean cancel = false;
	
    StringBuilder sb1 = new StringBuilder(100); 

    //------------------------------------------------------------------
      protected void onCreate(Bundle savedInstanceState)
    //------------------------------------------------------------------
	{
		super.onCreate(savedInstanceState);

		final Context context = this.getApplicationContext();
		// The layout must provide every view id looked up below; findViewById returns null for a
		// missing one, and the setOnClickListener call on it would then throw.
		setContentView(R.layout.macro);

	    Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The caller must put the slot number as a decimal string under "id": Integer.parseInt
		// throws NumberFormatException on a missing or non-numeric value, and an intent with no
		// extras fails on getString.
		String text = extras.getString("id");
		id = Integer.parseInt(text);
		
		edittext = (EditText) findViewById(R.id.editText3);	
		typed = (EditText) findViewById(R.id.editText2);	

		okButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		clearButton = (Button) findViewById(R.id.clearButton);
		
		a_hiscall = (Button) findViewById(R.id.b_hiscall);
		a_hisname = (Button) findViewById(R.id.b_hisname);
		a_hisrcvd = (Button) findViewById(R.id.b_hisrcvd);
		a_hissent = (Button) findViewById(R.id.b_hissent);

		a_mycall = (Button) findViewById(R.id.b_mycall);
		a_myname = (Button) findViewById(R.id.b_myname);
		a_myage = (Button) findViewById(R.id.b_myage);
		a_myemail = (Button) findViewById(R.id.b_myemail);
		a_myqth = (Button) findViewById(R.id.b_myqth);
		a_mylocator = (Button) findViewById(R.id.b_mylocator);
		a_myhomepage = (Button) findViewById(R.id.b_myhomepage);
		a_myradio = (Button) findViewById(R.id.b_myradio);
		a_mypower = (Button) findViewById(R.id.b_mypower);
		a_mycomputer = (Button) findViewById(R.id.b_mycomputer);
		a_myinterface	= (Button) findViewById(R.id.b_myinterface);
		a_myantenna = (Button) findViewById(R.id.b_myantenna);
		a_myweather = (Button) findViewById(R.id.b_myweather);
		a_mytemperature = (Button) findViewById(R.id.b_mytemperature);

		a_stop = (Button) findViewById(R.id.b_stop);
		a_start = (Button) findViewById(R.id.b_start);
		
		sb1.append(typed.getText());
		
		// Each tag button only edits the body view; nothing reaches the fields until saveprefs
		// copies the screen.
		a_hiscall.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<his:callsign>";
	   	    	   // A replace over the empty range at the selection start inserts the tag without
	   	    	   // removing any selected text; body "de " with the cursor at 3 becomes "de
	   	    	   // <his:callsign>". Every tag button below does the same with its own tag.
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
		
		a_hisname.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<his:name>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
	
		a_hisrcvd.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<his:rcvd>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});

		a_hissent.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<his:sent>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
	
		a_mycall.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:callsign>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
		
		a_myname.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:name>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
			
		a_myage.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:age>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
			
		a_myqth.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:qth>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});

		a_mylocator.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:locator>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
	
		a_myemail.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:email>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});

		a_myhomepage.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:homepage>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});

		a_myradio.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:radio>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});

		a_mypower.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:power>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});

		a_myantenna.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:antenna>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
 
		a_mycomputer.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:computer>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});

		a_myinterface.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:interface>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
	
		a_myweather.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:weather>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
	
		a_mytemperature.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<my:temperature>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
		
		a_stop.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<stop>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
		
		// The <start> and <stop> markers are inserted the same way as the station tags.
		a_start.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   s = "<start>";
	   	    	   typed.getText().replace(typed.getSelectionStart(),typed.getSelectionStart(), s,0,s.length());

	    	   }	
		});
		
	
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Copies the screen into the slot; finish then brings onPause, which copies again
				// and writes every slot to preferences.
				saveprefs(id);

				finish();
			}
		});
			
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel = true;
				finish();
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			   // Empties only the body; the header stays, and the empty body is stored on the next
			   // pause unless Cancel follows.
			   typed.setText("");
		   }	
		});

	}

	//------------------------------------------------------------------
	public void onPause() {
		// The screen must be copied into the slot before updatePreferences writes the fields, or
		// the last edit would not be stored. After Cancel the slot keeps what was loaded.
		if(!cancel) saveprefs(id);
		// Runs even after Cancel; it then writes the fields as loaded, so preferences are
		// unchanged except that defaults of never-saved slots become stored values.
		updatePreferences();
		super.onPause();
	}

	//------------------------------------------------------------------
	public void onResume() {
		saveprefs(id);
		// Reloads all slots from preferences, replacing whatever the fields held, so the chosen
		// slot's views start from the stored text or the built-in default.
		updateFromPreferences();
		// Because onPause stored the last edit, coming back to this screen after a pause shows
		// that edit rather than the text first loaded.
		switch(id)
		{
		case 1:
				typed.setText(macro1);
				edittext.setText(header1);
				break;
		case 2:
			typed.setText(macro2);
			edittext.setText(header2);
			break;
		case 3:
			typed.setText(macro3);
			edittext.setText(header3);
			break;
		case 4:
			typed.setText(macro4);
			edittext.setText(header4);
			break;
		case 5:
			typed.setText(macro5);
			edittext.setText(header5);
			break;
		case 6:
			typed.setText(macro6);
			edittext.setText(header6);
			break;
		case 7:
			typed.setText(macro7);
			edittext.setText(header7);
			break;
		case 8:
			typed.setText(macro8);
			edittext.setText(header8);
			break;
		case 9:
			typed.setText(macro9);
			edittext.setText(header9);
			break;
			
	    // Any other id, 10 included, lands here: the views keep what the layout gave them, and
	    // saveprefs likewise copies nothing.
	    default: 
		  break;

		}
		super.onResume();
	}

	//------------------------------------------------------------------
	private void saveprefs(int id) {
		final Context context = this.getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe; 
        spe = pref.edit();

        // Same id mapping as onResume, so the slot read into the views is the one written back.
        switch(id)
		{
		case 1:
			macro1 = typed.getText().toString();
			header1 = edittext.getText().toString();
			break;
		case 2:
			macro2 = typed.getText().toString();
			header2 = edittext.getText().toString();
			break;
		case 3:
			macro3 = typed.getText().toString();
			header3 = edittext.getText().toString();
			break;
		case 4:
			macro4 = typed.getText().toString();
			header4 = edittext.getText().toString();
			break;
		case 5:
			macro5 = typed.getText().toString();
			header5 = edittext.getText().toString();
			break;
		case 6:
			macro6 = typed.getText().toString();
			header6 = edittext.getText().toString();
			break;
		case 7:
			macro7 = typed.getText().toString();
			header7 = edittext.getText().toString();
			break;
		case 8:
			macro8 = typed.getText().toString();
			header8 = edittext.getText().toString();
			break;
		case 9:
			macro9 = typed.getText().toString();
			header9 = edittext.getText().toString();
			break;
			
	    default: 
		  break;

		}
	
	}
	
	//------------------------------------------------------------------
	private void updateFromPreferences() {
		Context context = this.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Slots never saved fall back to these defaults: ready-made bodies with tags for slots 1
		// to 6 and empty strings for 7 to 10. The \r\n pairs give slot 3 a multi-line body.
		macro1	=	prefs.getString("TEXT1", "cq cq cq cq cq cq de <my:callsign> <my:callsign> <my:callsign> pse k ");
		macro2	=	prefs.getString("TEXT2", "ga dear <his:name> = ur rst rst is <his:sent> <his:sent> my name is <my:name> <my:name> and my qth is <my:qth> <my:qth> so btu dear <his:name> = <his:callsign> de <my:callsign> kn");
		macro3	=	prefs.getString("TEXT3", "my station:\r\nTrx      : <my:radio> <my:power>\r\nAntenna  : <my:antenna>\r\nComputer : <my:computer>\r\nSoftware : DroidPSK V2.0\r\nAge      : <my:age>\r\nLicensed : 1987\r\nWebsite  : <my:homepage>");
		macro4	=	prefs.getString("TEXT4", "<his:callsign> de <my:callsign>");
		macro5	=	prefs.getString("TEXT5", "<his:callsign> <his:callsign> de <my:callsign> <my:callsign>");
		macro6	=	prefs.getString("TEXT6", "qrz? de <my:callsign>");
		macro7	= 	prefs.getString("TEXT7", "");
		macro8	=	prefs.getString("TEXT8", "");
		macro9	=	prefs.getString("TEXT9", "");
		macro10	=	prefs.getString("TEXT10", "");	
		
		
		// Headers follow the same pattern, with short labels for slots 1 to 6 and empty strings
		// after that.
		header1	=	prefs.getString("HEADER1", "cq");
		header2	=	prefs.getString("HEADER2", "name & qth");
		header3	=	prefs.getString("HEADER3", "info");
		header4	=	prefs.getString("HEADER4", "de");
		header5	=	prefs.getString("HEADER5", "de 2x");
		header6	=	prefs.getString("HEADER6", "qrz?");
		header7	=	prefs.getString("HEADER7", "");
		header8	=	prefs.getString("HEADER8", "");
		header9	=	prefs.getString("HEADER9", "");
		header10=	prefs.getString("HEADER10", "");
	}
	
	//------------------------------------------------------------------
	private void updatePreferences()
	//------------------------------------------------------------------
	{
	final Context context = this.getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Writes every slot, so the slots not on screen carry the values loaded in onResume back
		// unchanged.
		SharedPreferences.Editor prefEditor = pref.edit();

		// Keys must match those read in updateFromPreferences exactly, or a saved edit would not
		// be found on the next load and the default would show instead.
		prefEditor.putString("HEADER1",	header1);
		prefEditor.putString("HEADER2",	header2);
		prefEditor.putString("HEADER3",	header3);
		prefEditor.putString("HEADER4",	header4);
		prefEditor.putString("HEADER5",	header5);
		prefEditor.putString("HEADER6",	header6);
		prefEditor.putString("HEADER7",	header7);
		prefEditor.putString("HEADER8",	header8);
		prefEditor.putString("HEADER9",	header9);
		prefEditor.putString("HEADER10",header10);

		prefEditor.putString("TEXT1",	macro1);
		prefEditor.putString("TEXT2",	macro2);
		prefEditor.putString("TEXT3",	macro3);
		prefEditor.putString("TEXT4",	macro4);
		prefEditor.putString("TEXT5",	macro5);
		prefEditor.putString("TEXT6",	macro6);
		prefEditor.putString("TEXT7",	macro7);
		prefEditor.putString("TEXT8",	macro8);
		prefEditor.putString("TEXT9",	macro9);
		prefEditor.putString("TEXT10",	macro10);

		// commit writes synchronously, so the values are stored by the time onPause returns and
		// the screen goes away.
		prefEditor.commit();
	}

}
