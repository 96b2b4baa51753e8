/*
 * Loads one logbook entry by the "ID" passed in the launching intent, fills the edit form from it,
 * and writes the edited values back through the database helper. onCreate reads the row's fields
 * by column index, keeps the on and off times in the Calendars date and date1, and wires the
 * buttons and the four date and time fields. The picker listeners change those Calendars and
 * refresh the matching text fields, so the save handler only needs to read their millisecond
 * values. Saving first derives the band from the frequency, then checks the call. An error dialog
 * is shown instead of saving when either check fails. The cursor and helper opened in onCreate
 * stay open until onDestroy closes them.
 */
package com.drasavio.psk31;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class logedit extends Activity {

	
	private EditText e_band;
	private EditText e_txpwr;
	private EditText e_gridsquare;
	private EditText e_mode;
	private EditText e_name;
	private EditText e_freq;
	private EditText e_sent;
	private EditText e_rcvd;
	private EditText e_qth;
	private EditText e_comment;
	private EditText e_call;
	private EditText e_dateon;
	private EditText e_timeon;
	private EditText e_dateoff;
	private EditText e_timeoff;
	private CheckBox c_rcvd;
	private CheckBox c_sent;
	SpecialAdapter aa;
	  ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
	
	  Button logbutton;
	  Button cancelbutton;
	  /**
	   * Row key from the intent extra "ID", passed unchanged to both getLogbyID and updatebyID so
	   * the same row is read and updated.
	   */
	  String id;
	  /**
	   * Stays open for the activity's whole life and is closed in onDestroy.
	   */
	  Cursor cursor;
	  ListView lv1;
	  
	  /**
	   * date holds the on time and date1 the off time; pickers overwrite only the fields they set,
	   * so seconds and milliseconds of the stored value carry over into the saved millis.
	   */
	  Calendar date;
      Calendar date1;
      Dialog dialogerror;
      DateFormat d;

	  dbHelper db;
	  
	// date and time
	 private int mYear;
	 private int mMonth;
	 private int mDay;
	 private int mHour;
	 private int mMinute;

	 private int mYear1;
	 private int mMonth1;
	 private int mDay1;
	 private int mHour1;
	 private int mMinute1;


	    /**
	     * Distinct ids handed to showDialog and matched in onCreateDialog; the ids ending in 1
	     * belong to the off time.
	     */
	    static final int DATE_DIALOG_ID = 0;
	    static final int TIME_DIALOG_ID = 1;
	    static final int DATE_DIALOG_ID1 = 2;
	    static final int TIME_DIALOG_ID1 = 3;

	    
	 @Override
	   public void onCreate(Bundle savedInstanceState){
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.logedit);
	  
       cancelbutton = (Button)findViewById(R.id.cancelbutton);
       cancelbutton.setVisibility(View.VISIBLE);
        
       
       e_call = (EditText) findViewById(R.id.edit_call);
       e_name = (EditText) findViewById(R.id.edit_name);
       e_qth = (EditText) findViewById(R.id.edit_qth);
       e_rcvd = (EditText) findViewById(R.id.edit_rcvd);
       e_sent = (EditText) findViewById(R.id.edit_sent);
       e_freq = (EditText) findViewById(R.id.edit_freq);
       e_mode = (EditText) findViewById(R.id.edit_mode);
       e_band = (EditText) findViewById(R.id.edit_band);
       e_txpwr = (EditText) findViewById(R.id.edit_txpwr);
       e_gridsquare = (EditText) findViewById(R.id.edit_gridsquare);
      
       e_dateon = (EditText) findViewById(R.id.edit_dateon);
       e_timeon = (EditText) findViewById(R.id.edit_timeon);
       e_dateoff = (EditText) findViewById(R.id.Edit_dateoff);
       e_timeoff = (EditText) findViewById(R.id.Edit_timeoff);   
       e_comment = (EditText) findViewById(R.id.edit_comment);   
        
       c_rcvd = (CheckBox) findViewById(R.id.qslrcvd);
       c_sent = (CheckBox) findViewById(R.id.qslsent);
       
       db = new dbHelper(this);
       
       
       Intent iin= getIntent();
		  Bundle b = iin.getExtras();
			 id = b.getString("ID");
        
      	cursor = db.getLogbyID(id); 
				// Positions on the last row returned, so the reads below take that row; the
				// boolean result is not checked.
				cursor.moveToLast();   
      
        	// Column indexes 0 to 14 are read in the same order that updatebyID later receives the
        	// values: call, sent, name, frequency, rcvd, qth, on, off, comment, mode, band, power,
        	// grid, and the two QSL flags.
        	e_call.setText(cursor.getString(0).toUpperCase());
        	e_sent.setText(cursor.getString(1));
        	e_name.setText(cursor.getString(2));
        	// Shown with five decimals and a dot in every locale. For example, 14.07 becomes "14.07000".
        	e_freq.setText(String.format(Locale.US, "%.5f", cursor.getFloat(3)));
        	e_rcvd.setText(cursor.getString(4));
        	e_qth.setText(cursor.getString(5));
        	
        	
        	//Date Format
            date = Calendar.getInstance();
        	// Column 6 is epoch milliseconds stored as text, parsed with Long.valueOf, so text
        	// that is not a whole number throws NumberFormatException here.
        	date.setTimeInMillis(Long.valueOf(cursor.getString(6)));
        	mYear = date.get(Calendar.YEAR);
		    // Calendar.MONTH counts from 0, which is why the text below adds 1: the third month is
		    // 2 here and shows as 3.
		    mMonth = date.get(Calendar.MONTH);
		    mDay = date.get(Calendar.DAY_OF_MONTH);
        	mHour = date.get(Calendar.HOUR_OF_DAY);
			mMinute = date.get(Calendar.MINUTE);
        
        	// Month/day/year without zero padding and with a trailing space; month 2, day 5 shows
        	// as "3/5/" then the year.
        	e_dateon.setText(new StringBuilder().append(mMonth + 1).append("/").append(mDay).append("/").append(mYear).append(" "));
        	// 24-hour time with two-digit fields, for example hour 9 and minute 5 give "09:05".
        	e_timeon.setText(new StringBuilder().append(pad(mHour)).append(":").append(pad(mMinute)).append(""));
        	
        	
        	  date1 = Calendar.getInstance();
        	// Off time, column 7, is parsed and shown the same way as the on time.
        	date1.setTimeInMillis(Long.valueOf(cursor.getString(7)));
        	mYear1 = date1.get(Calendar.YEAR);
		    mMonth1= date1.get(Calendar.MONTH);
		    mDay1 = date1.get(Calendar.DAY_OF_MONTH);
        	mHour1 = date1.get(Calendar.HOUR_OF_DAY);
			mMinute1 = date1.get(Calendar.MINUTE);
		    
        	e_dateoff.setText(new StringBuilder().append(mMonth1 + 1).append("/").append(mDay1).append("/").append(mYear1).append(" "));
        	e_timeoff.setText(new StringBuilder().append(pad(mHour1)).append(":").append(pad(mMinute1)).append(""));
        	
        	
        	
        	e_comment.setText(cursor.getString(8));
        	e_mode.setText(cursor.getString(9));
        	e_band.setText(cursor.getString(10));
        	e_txpwr.setText(cursor.getString(11));
        	e_gridsquare.setText(cursor.getString(12));
        	String qsl1 = cursor.getString(13);
        	String qsl2 = cursor.getString(14);
        	
        	// Only the exact uppercase "Y" checks the box; "y", "N" or any other text leaves it
        	// unchecked.
        	if (qsl1.compareTo("Y") == 0)
        	{
        		c_rcvd.setChecked(true);
        		
        	}else{
        		c_rcvd.setChecked(false);
        	}
        	if (qsl2.compareTo("Y") == 0)
        	{
        		c_sent.setChecked(true);
        		
        	}else{
        		c_sent.setChecked(false);
        	}
        
        logbutton = (Button)findViewById(R.id.logbutton);
        
        logbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flags start at "N" and become "Y" only for a checked box, matching the rule used
				// when loading.
				String qsl1 ="N";
				String qsl2 = "N";
				
				if (c_rcvd.isChecked() == true)
				{
					qsl1 = "Y";
				}
				if (c_sent.isChecked() == true)
				{
					qsl2 = "Y";
				}
				
				 String band ="";
				 String freqstring = e_freq.getText().toString();
					// An empty field becomes "0", which parses but matches no band, so the
					// frequency error is shown rather than a parse failure.
					if (freqstring.compareTo("") == 0)
					{
						freqstring = "0";
					}
				 // a double, so float rounding does not push the band edges out
				 Double freq1;
					try {
						freq1 = Double.valueOf(freqstring);
					} catch (NumberFormatException e) {
						// unparsable input leaves no band, so the error dialog is shown
						freq1 = 0d;
					}
				//get band and error check
				  if(freq1 >= 1.800 && freq1 <= 2.000)
					    {
					      band="160m";
					    }
					    if(freq1 >= 3.500 && freq1 <= 4.000)
					    {
					      band="80m";
					    }
					    if(freq1>=7.000 && freq1 <=7.300)
					    {
					      band="40m";
					    }
					    if(freq1>=10.100 && freq1 <=10.150)
					    {
					      band="30m";
					    }
					    if(freq1>=14.000 && freq1 <=14.350)
					    {
					      band="20m";
					    }
					    if(freq1>=18.068 && freq1 <=18.168)
					    {
					      band="17m";
					    }
					    if(freq1>=21.000 && freq1 <=21.450)
					    {
					      band="15m";
					    }
					    if(freq1>=24.893 && freq1 <=24.993)
					    {
					      band="12m";
					    }
					    if(freq1>=28.000 && freq1 <=29.700)
					    {
					      band="10m";
					    }
					    if(freq1>=50.000 && freq1 <=54.000)
					    {
					      band="6m";
					    }
					    if(freq1>=144.000 && freq1 <=148.000)
					    {
					      band="2m";
					    }
					    if(freq1>=218.000 && freq1 <=224.000)
					    {
					      band="1.25m";
					    }
					    if(freq1>=420.000 && freq1 <=450.000)
					    {
					      band="70cm";
					    }
					    if(freq1>=902.000 && freq1 <=928.000)
					    {
					      band="33cm";
					    }
					    if(freq1>=1240.000 && freq1 <=1300.000)
					    {
					      band="23cm";
					    }
					    if(freq1>=2300.000 && freq1 <=2450.000)
					    {
					      band="13cm";
					    }
					    if(freq1>=3300.000 && freq1 <=3500.000)
					    {
					      band="9cm";
					    }
					    if(freq1>=5650.000 && freq1 <=5925.000)
					    {
					      band="6cm";
					    }
					    if(freq1>=10000.000 && freq1 <=10500.000)
					    {
					      band="3cm";
					    }
					    
					    
					    // An empty band means the frequency fell outside every range; the band
					    // field is cleared and nothing is saved, so the form stays open for
					    // correction.
					    if(band.length() < 1)
					    {
					      errorDialog("please enter a valid frequency. Separate MHz and KHz with a dot . For example 14.070");                 
					      e_band.setText("");
					    }else
					    	
					    	if(e_call.getText().toString().length() < 2 )
					    	{
					    		errorDialog("please enter a call");
					    		
					    	}else
							    {
								// The band saved is the one derived above, not the text in e_band,
								// and the times come from date and date1 as changed by the
								// pickers; finish() then returns to the caller only after this
								// update.
								db.updatebyID(id, e_call.getText().toString(),e_sent.getText().toString(),e_name.getText().toString(), 
										Float.valueOf(e_freq.getText().toString()),
										e_rcvd.getText().toString(),e_qth.getText().toString(),date.getTimeInMillis(),date1.getTimeInMillis(),e_comment.getText().toString(),e_mode.getText().toString(),band,
										 e_txpwr.getText().toString(),e_gridsquare.getText().toString(),qsl1,qsl2); 
								finish();
							  }
						}
		});//log button
        
   	    // Closes without writing, so any edits on the form are dropped.
   	    cancelbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
	
				finish();
			}
		});
   	    
   	    
   	 // Tapping a date or time field opens its picker instead of relying on typed text; each
   	 // field's id picks the dialog in onCreateDialog.
   	 e_dateon.setOnClickListener(new View.OnClickListener() {
		   
		   public void onClick(View v) {
			   showDialog(DATE_DIALOG_ID);
			   
		   }});   
		 
		 e_timeon.setOnClickListener(new View.OnClickListener() {

			   
			   public void onClick(View v) {
				   showDialog(TIME_DIALOG_ID);
				   
			   }});   
   	    
   		e_dateoff.setOnClickListener(new View.OnClickListener() {

 		   
 		   public void onClick(View v) {
 			   showDialog(DATE_DIALOG_ID1);
 			   
 		   }});   
 		 
 		 e_timeoff.setOnClickListener(new View.OnClickListener() {

 			   
 			   public void onClick(View v) {
 				   showDialog(TIME_DIALOG_ID1);
 				   
 			   }});   	  

	   }
	 
	 
		
		public void onResume()
		{
			super.onResume();

		}
				
		
		public void onPause()
		{
			super.onPause();
		}
	
		
		
		public void onDestroy()
		{
			super.onDestroy();
			// Cursor is closed before the helper that produced it.
			cursor.close();
			db.close();
		}
		
		// the callback received when the user "sets" the date in the dialog
		 private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only year, month and day change, so the hour and minute already in date are kept.
		mYear = year;
		mMonth = monthOfYear;
		mDay = dayOfMonth;
		
		                                date.set(Calendar.YEAR, mYear);
		                                date.set(Calendar.MONTH, mMonth);
		                                date.set(Calendar.DAY_OF_MONTH, mDay);
		
		                    // Same month/day/year text as onCreate builds, so the field looks
		                    // alike before and after a pick.
		                    e_dateon.setText(new StringBuilder().append(mMonth + 1).append("/").append(mDay).append("/").append(mYear).append(" "));
		}
		};

		// the callback received when the user "sets" the time in the dialog
		private TimePickerDialog.OnTimeSetListener mTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
		
		                    @Override
		                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		                                mHour = hourOfDay;
		                                mMinute = minute;
		                                
		                                // HOUR_OF_DAY takes the 0 to 23 value the picker reports;
		                                // seconds stay as loaded.
		                                date.set(Calendar.HOUR_OF_DAY, mHour);
		                                date.set(Calendar.MINUTE, mMinute);
		                                
		                                e_timeon.setText(new StringBuilder().append(pad(mHour)).append(":").append(pad(mMinute)).append(""));
		                                
		                                
		}
		};

		// the callback received when the user "sets" the date in the dialog
		 private DatePickerDialog.OnDateSetListener mDateSetListener1 =
		new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Off-date counterpart of the listener above, writing into date1 and e_dateoff.
		mYear1 = year;
		mMonth1 = monthOfYear;
		mDay1 = dayOfMonth;
		
		                                date1.set(Calendar.YEAR, mYear1);
		                                date1.set(Calendar.MONTH, mMonth1);
		                                date1.set(Calendar.DAY_OF_MONTH, mDay1);
		
		                    e_dateoff.setText(new StringBuilder().append(mMonth1 + 1).append("/").append(mDay1).append("/").append(mYear1).append(" "));
		}
		};

		// the callback received when the user "sets" the time in the dialog
		private TimePickerDialog.OnTimeSetListener mTimeSetListener1 =
		new TimePickerDialog.OnTimeSetListener() {
		
		                    @Override
		                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		                                mHour1 = hourOfDay;
		                                mMinute1 = minute;
		                                
		                                // Off-time counterpart, writing into date1 and e_timeoff.
		                                date1.set(Calendar.HOUR_OF_DAY, mHour1);
		                                date1.set(Calendar.MINUTE, mMinute1);
		                                
		                                e_timeoff.setText(new StringBuilder().append(pad(mHour1)).append(":").append(pad(mMinute1)).append(""));
		                                
		                                
		}
		};
		
		@Override
		protected Dialog onCreateDialog(int id) {
		// An id not matched below returns null, so no dialog is built.
		Dialog dialog = null;

		// With managed dialogs the activity calls this once per id and reuses the result, so these
		// starting values apply when a picker is first created.
		switch(id) {
		case DATE_DIALOG_ID:
		dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		break;
		case TIME_DIALOG_ID:
		// The true argument selects 24-hour mode, matching the HH:MM text the fields show.
		dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
		break;
		case DATE_DIALOG_ID1:
			dialog = new DatePickerDialog(this, mDateSetListener1, mYear1, mMonth1, mDay1);
			break;
		case TIME_DIALOG_ID1:
			dialog = new TimePickerDialog(this, mTimeSetListener1, mHour1, mMinute1, true);
			break;
		}
		return dialog;
		}

		private static String pad(int c) {
			// Adds a leading zero below 10: 7 gives "07", 12 gives "12".
			return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
		}
		
	   private void errorDialog(String message)
	   {
	    // Kept in a field so the OK listener below can cancel the dialog it belongs to.
	    dialogerror = new Dialog(this);
	    dialogerror.setContentView(R.layout.errordialog);
	     TextView messagetxt = (TextView) dialogerror.findViewById(R.id.textView1);
	     messagetxt.setText(message);
	     dialogerror.setTitle("Input Error");
	     // Cancelable, so the back key also dismisses it without the OK button.
	     dialogerror.setCancelable(true);
	     dialogerror.show();
	     
	     // The errordialog layout's searchButton serves as the OK button here.
	     Button okbutton = (Button) dialogerror.findViewById(R.id.searchButton);
	    
	     okbutton.setOnClickListener(new OnClickListener() {

	      @Override
	      public void onClick(View arg0) {
	       dialogerror.cancel();
	       
	      }
	     });

	   }

	}
