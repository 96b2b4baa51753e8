/*
 * Edits fourteen station details, such as call, name, qth and equipment, each kept in the default
 * shared preferences under an M_ key. onCreate loads every field once from preferences; onStop
 * writes all of them back unless Cancel was pressed, so OK and any other way of leaving the screen
 * store what was typed.
 */
package com.drasavio.psk31;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class myinfo	extends Activity
{
	/**
	 * Views map to keys of like name with an M_ prefix, for instance call to M_CALL and interf to
	 * M_INTERFACE.
	 */
	EditText call; 
	EditText name;
	EditText age;
	EditText qth;
	EditText locator;
	EditText email;
	EditText homepage;
	EditText radio;
	EditText power;
	EditText antenna;
	EditText computer;
	EditText interf;
	EditText weather;
	EditText temperature;
	
	/**
	 * Set by Cancel and cleared by OK; onStop reads it to decide whether to store. It starts
	 * false, so a stop with neither button pressed still stores the fields.
	 */
	boolean cancel = false;
	
	//------------------------------------------------------------------
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo);
		
		call 	=(EditText)findViewById(R.id.Editcall);		
		name 	=(EditText)findViewById(R.id.Editname);		
		age 	=(EditText)findViewById(R.id.Editage);		
		qth 	=(EditText)findViewById(R.id.Editqth);
		locator =(EditText)findViewById(R.id.Editlocator);		
		email	=(EditText)findViewById(R.id.Editemail);		
		homepage=(EditText)findViewById(R.id.Edithomepage);		
		radio 	=(EditText)findViewById(R.id.Editradio);		
		power	=(EditText)findViewById(R.id.Editpower);		
		antenna=(EditText)findViewById(R.id.Editantenna);		
		computer=(EditText)findViewById(R.id.Editcomputer);		
		interf  =(EditText)findViewById(R.id.Editinterface);
		weather  =(EditText)findViewById(R.id.Editweather);
		temperature =(EditText)findViewById(R.id.Edittemperature);
		// Filled once here, so text typed before a pause that does not stop the screen stays.
		updateFromPreferences();
		
		Button okButton = (Button) findViewById(R.id.button1);
		okButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	cancel = false;
		// finish leads to onStop, where the fields are stored.
		finish();
		}
		});

		Button cancelButton = (Button) findViewById(R.id.button2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
           cancel = true;
		// With the flag set, the following onStop skips storing, so preferences keep their earlier
		// values.
		finish();     	
        }
		});

	}

    public void onPause() {
	    super.onPause();
	   }

    /**
     * Storing on stop rather than on pause means it runs once the screen is fully hidden, whether
     * by finish from either button or by another screen covering it.
     */
    public void onStop() {
	    super.onStop();
	    if(!cancel)
	    updatePreferences();
	}

    public void onResume() {
	    super.onResume();

	}

    public void onDestroy()
    {
    	super.onDestroy();

	}
	
    //------------------------------------------------------------------
	private void updatePreferences() {
		Context context = this.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		// Every field is written, empty ones as empty strings.
		prefEditor.putString("M_CALL", call.getText().toString());
		prefEditor.putString("M_NAME", name.getText().toString());
		prefEditor.putString("M_AGE", age.getText().toString());
		prefEditor.putString("M_QTH", qth.getText().toString());
		prefEditor.putString("M_LOCATOR", locator.getText().toString());
		prefEditor.putString("M_EMAIL", email.getText().toString());
		prefEditor.putString("M_HOMEPAGE", homepage.getText().toString());
		prefEditor.putString("M_RADIO", radio.getText().toString());
		prefEditor.putString("M_POWER", power.getText().toString());
		prefEditor.putString("M_ANTENNA", antenna.getText().toString());
		prefEditor.putString("M_INTERFACE", interf.getText().toString());
		prefEditor.putString("M_COMPUTER", computer.getText().toString());
		prefEditor.putString("M_WEATHER", weather.getText().toString());
		prefEditor.putString("M_TEMPERATURE", temperature.getText().toString());

		// commit stores the values synchronously before onStop returns.
		prefEditor.commit();
	}
	
    //------------------------------------------------------------------
	private void updateFromPreferences() {
		Context context = this.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Keys never saved come back as empty strings, so a first visit shows blank fields.
		call.setText(prefs.getString("M_CALL",""));
		name.setText(prefs.getString("M_NAME",""));
		age.setText(prefs.getString("M_AGE",""));
		qth.setText(prefs.getString("M_QTH",""));
		locator.setText(prefs.getString("M_LOCATOR",""));
		email.setText(prefs.getString("M_EMAIL",""));
		homepage.setText(prefs.getString("M_HOMEPAGE",""));
		radio.setText(prefs.getString("M_RADIO",""));
		power.setText(prefs.getString("M_POWER",""));
		antenna.setText(prefs.getString("M_ANTENNA",""));
		interf.setText(prefs.getString("M_INTERFACE",""));
		computer.setText(prefs.getString("M_COMPUTER",""));
		weather.setText(prefs.getString("M_WEATHER",""));
		temperature.setText(prefs.getString("M_TEMPERATURE",""));
	}
	
	
}
