/*
 * Shows the stored QSO log from dbHelper in a list and lets the user sort it, filter it by
 * callsign, edit or delete single entries, delete everything, import and export an ADIF file in
 * the DroidPsk folder of external storage, and share that file zipped. The list is reloaded
 * through showList, which stores the sort index in searchfor and starts a new showListTask; that
 * task queries db with searchfor and callsearch off the UI thread and then refills result, the
 * list the adapter is built over. Import, export and share first open a progress dialog and bind
 * qsoimported, progressbar and cancelbutton to its views, because the background task's progress
 * and finish callbacks write into those fields. Each of these tasks ends by publishing a status
 * code: 0 on success, -1 when sdCard.checkSD fails, -2 when sdCard.createDir does not return 0,
 * and -3 on an IOException. The mYear to mMinute fields and the date and date1 Calendars are
 * scratch values shared by the list loader, the import and the export.
 */
package com.drasavio.psk31;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Logbook screen; its dialogs and AsyncTasks share the fields below, so a field rebound by one
 * dialog is what every later callback sees.
 */
public class log extends Activity {
	private static final int BUFFER = 204800;
	/**
	 * Request code for the edit screen; onActivityResult reloads the list for any request code, so
	 * this value only tags the call.
	 */
	private final int LOGEDIT = 100;
	static final int DATE_DIALOG_START = 0;
	/**
	 * Backing list of logAdapter, one map per row keyed "id", "call", "mode", "name", "freq",
	 * "rsts", "qth", "date" and "time". The adapter holds this exact object, so refreshes clear
	 * and refill it in place, and a context-menu position indexes straight into it.
	 */
	ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
	/**
	 * Date and time parts written and read by several methods in turn; each method sets the parts
	 * it needs before it reads them, and nothing keeps them from one call to the next.
	 */
	private int mYear;
	private int mYear1;
	private int mMonth;
	private int mMonth1;
	private int mDay;
	private int mDay1;
	private int mHour;
	private int mHour1;
	private int mMinute;
	private int mMinute1;
	/**
	 * date holds QSO start times and date1 end times; the list loader replaces date for each row,
	 * and the import replaces both before parsing.
	 */
	Calendar date;
	Calendar date1;
	ListView logList;
	SpecialAdapter logAdapter;
	dbHelper db;
	Button searchbutton;
	TextView amount;
	private EditText searchcall;
	Dialog dialogsearch;
	Dialog dialogalert;
	Dialog dialogimport;
	ProgressBar progressbar;
	ProgressBar loadingBar;
	TextView qsoimported;
	Button cancelbutton;
	Button exportbutton;
	Button importbutton;
	SDCard sdCard = new SDCard();
	/**
	 * Spinner position of the current sort (0 date, 1 call, 2 frequency), passed as the first
	 * argument of db.getLog on each reload.
	 */
	int searchfor = 0;
	static final String[] ORDER = new String[] { "Date", "Call", "Frequency" };
	/**
	 * Upper-cased callsign filter passed to db.getLog; "" is what the search dialog stores for
	 * blank input.
	 */
	String callsearch = "";
	/**
	 * Row count of the last list query, written in the background and read by
	 * showListTask.onPostExecute.
	 */
	int amountnumber = 0;
	/**
	 * Result code handed from shareAdif.onProgressUpdate to its onPostExecute; importAdif declares
	 * a local variable of the same name and does not touch this field.
	 */
	int importadiferror = 0; 

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		db = new dbHelper(this);
    	logList = (ListView) findViewById(R.id.listView1);
    	loadingBar = (ProgressBar) findViewById(R.id.progressBar1);

    	// The key array and view id array pair up by index, so "call" fills R.id.CALL, "mode"
    	// fills R.id.MODE and so on; a key added to one array needs a view id at the same index in
    	// the other.
    	logAdapter = new SpecialAdapter(
                this, result, 
                R.layout.row,
                new String[] { "call", "mode", "name", "freq","qth", "date", "time"}, 
                new int[] {R.id.CALL, R.id.MODE, R.id.NAME, R.id.FREQ, R.id.QTH, R.id.DATE,R.id.TIME});
        logList.setAdapter(logAdapter);
        
        // Long-pressing a row then calls onCreateContextMenu for this list.
        registerForContextMenu(logList);

		amount = (TextView) findViewById(R.id.dbamount);
		// date1 gets a Calendar here so that the export task can set end times on it even when no
		// import has run yet.
		date1 = Calendar.getInstance();

		mYear1 = date1.get(Calendar.YEAR);
		mMonth1 = date1.get(Calendar.MONTH);
		mDay1 = date1.get(Calendar.DAY_OF_MONTH);

		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		String[] items = { "Sort by Date", "Sort by Call", "Sort by Frequency" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// No other code in onCreate starts a load, so the list is filled through this listener and
		// every later reload uses the sort it stores.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// showList stores position in searchfor, so the search dialog's reload keeps the
				// sort chosen here.
				showList(position, 1);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		searchbutton = (Button) findViewById(R.id.button1);

		searchbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// A new dialog is built on each click, and searchcall is rebound to its text
				// field; the import, export and share dialogs rebind searchcall to their own views
				// too.
				dialogsearch = new Dialog(log.this);
				dialogsearch.setContentView(R.layout.searchdialog);
				searchcall = (EditText) dialogsearch.findViewById(R.id.editCall);

				dialogsearch.setTitle("Search");
				dialogsearch.setCancelable(true);
				dialogsearch.show();

				Button cancelbutton = (Button) dialogsearch
						.findViewById(R.id.cancelButton);

				cancelbutton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialogsearch.cancel();
					}
				});

				Button okbutton = (Button) dialogsearch
						.findViewById(R.id.searchButton);

				okbutton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// Input is upper-cased before use, so "dl1abc" is stored as "DL1ABC";
						// blank input stores "" instead. Both branches reload with the current
						// sort and then close the dialog.
						if (searchcall.getText().toString().toUpperCase()
								.compareTo("") != 0) {
							callsearch = searchcall.getText().toString()
									.toUpperCase();
							showList(searchfor, 2);
						} else {
							callsearch = "";
							showList(searchfor, 2);
						}

						dialogsearch.cancel();
					}
				});

			
			}
		});


	}

	

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
      // Only the log list gets the menu; the item ids 0 for Edit and 1 for Delete are the ones
      // onContextItemSelected switches on.
      if (v.getId()==R.id.listView1) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
        menu.add(0, 0, 0, "Edit");
        menu.add(0, 1, 1, "Delete");
      }
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		HashMap<String, String> map = new HashMap<String, String>();
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        
        int menuItemIndex = item.getItemId();
        
        // info.position is the row index in the adapter, which is also the index into result
        // because the adapter is built over that list.
        map = result.get(info.position);
		
		
		if (menuItemIndex==1){
			
			// The "id" value is cursor column 0 of the row; the list is reloaded after the delete
			// so that the removed row disappears.
			db.deleteItem(map.get("id"));
			showList(searchfor,3);
		}else if(menuItemIndex==0){
			// The edit screen receives the row id as a String under "ID"; its return lands in
			// onActivityResult, which reloads the list.
			Bundle bundle = new Bundle();
        	bundle.putString("ID", map.get("id"));
            Intent i = new Intent(log.this, logedit.class);
        	i.putExtras(bundle);
            startActivityForResult(i, LOGEDIT);			
		}

      return true;
    }
	/**
	 * An AsyncTask instance can be executed only once, so each reload creates a new task;
	 * searchfor is stored before execute because doInBackground reads the field.
	 */
	private void showList(int searchfor, int action) {

		showListTask task = new showListTask();
		this.searchfor = searchfor;
		task.execute();
	}

	/**
	 * Loads synchronously on the calling thread with sort index 0 and the given callsign, writing
	 * into result directly; its rows carry "rstr" and the raw frequency text but no "mode".
	 */
	private void showListSearch(String callsign, long from, long to) {
		Cursor cursor = db.getLog(0, callsign);
		HashMap<String, String> map = new HashMap<String, String>();
		result.clear();

		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			map = new HashMap<String, String>();
			map.put("id", cursor.getString(0));
			map.put("call", cursor.getString(1));
			map.put("rstr", cursor.getString(2));
			map.put("name", cursor.getString(3));
			map.put("freq", cursor.getString(4));
			map.put("rsts", cursor.getString(5));
			map.put("qth", cursor.getString(6));

			date = Calendar.getInstance();
			// Column 7 holds the start time as a string of epoch milliseconds.
			date.setTimeInMillis(Long.valueOf(cursor.getString(7)));
			mYear = date.get(Calendar.YEAR);
			mMonth = date.get(Calendar.MONTH);
			mDay = date.get(Calendar.DAY_OF_MONTH);
			mHour = date.get(Calendar.HOUR_OF_DAY);
			mMinute = date.get(Calendar.MINUTE);
			// Calendar months start at 0, hence the +1: 5 March 2011 at 14:05 gives "3/5/2011 "
			// and "14:05".
			map.put("date", (mMonth + 1) + "/" + mDay + "/" + mYear + " ");
			map.put("time", pad(mHour) + ":" + pad(mMinute));

			result.add(map);

		}
		logAdapter.notifyDataSetChanged();

	}

	/**
	 * Reloads for every request and result code, so a cancelled edit also refreshes the list.
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		showList(searchfor,4);
	}

	// Need to pad the hours and minutes
	private static String pad(int c) {
		// 7 gives "07" and 12 gives "12"; values from 0 to 99 always give two digits.
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.logmenu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		super.onOptionsItemSelected(item);

	    // Handled items return true, and any other id returns false.
	    switch (item.getItemId()) {
	    
	    // Delete all only runs after confirmation; the No button just closes the alert.
	    case R.id.delete:
			dialogalert = new Dialog(log.this);
			dialogalert.setContentView(R.layout.alertdialog);
			TextView message = (TextView) dialogalert.findViewById(R.id.textView1);
			TextView message1 = (TextView) dialogalert.findViewById(R.id.textView2);

			dialogalert.setTitle("Are you sure ?");
			dialogalert.setCancelable(true);
			
			message.setText("Do you really want to delete all records ?");
			message1.setText("");
			
			dialogalert.show();

			Button nobutton = (Button) dialogalert
					.findViewById(R.id.buttonNo);

			nobutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogalert.cancel();
				}
			});

			Button yesbutton = (Button) dialogalert
					.findViewById(R.id.buttonYes);

			yesbutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The alert is closed before the delete, then the list reloads with the
					// current sort and shows the empty-log text.
					dialogalert.cancel();
					db.deleteAll();
					showList(searchfor,3);
				}
			});
			
		    return true;
	    // Import asks for confirmation first, because the file's records are added to the log that
	    // is already there.
	    case R.id.import1:
			dialogalert = new Dialog(log.this);
			dialogalert.setContentView(R.layout.alertdialog);
			message = (TextView) dialogalert.findViewById(R.id.textView1);
			message1 = (TextView) dialogalert.findViewById(R.id.textView2);

			dialogalert.setTitle("Are you sure ?");
			dialogalert.setCancelable(true);
			
			message.setText("The ADIF file on the SD Card will be added to the current logbook.");
			message1.setText("Are you sure ?");
			
			dialogalert.show();

			nobutton = (Button) dialogalert
					.findViewById(R.id.buttonNo);

			nobutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogalert.cancel();
				}
			});

			yesbutton = (Button) dialogalert
					.findViewById(R.id.buttonYes);

			yesbutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogalert.cancel();
					// The progress dialog and its view fields are set up before the task starts,
					// because importAdif.onProgressUpdate and onPostExecute write into
					// qsoimported, progressbar and cancelbutton.
					dialogimport = new Dialog(log.this);
					dialogimport.setContentView(R.layout.importdialog);
					qsoimported = (TextView) dialogimport.findViewById(R.id.textView1);
					progressbar = (ProgressBar) dialogimport.findViewById(R.id.progressBar1);
					searchcall = (EditText) dialogimport.findViewById(R.id.editCall);

					dialogimport.setTitle("Import");
					dialogimport.setCancelable(true);
					dialogimport.show();
					
					cancelbutton = (Button) dialogimport
							.findViewById(R.id.button1);

					// This handler only closes the dialog; the running task is not cancelled and
					// keeps writing to the views it holds.
					cancelbutton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialogimport.cancel();
						}
					});
					importAdif task = new importAdif();
					task.execute();

				}
			});
		
		    return true;
	    // Export uses the same dialog sequence as import, with exportAdif as the task.
	    case R.id.export1:
			dialogalert = new Dialog(log.this);
			dialogalert.setContentView(R.layout.alertdialog);
			message = (TextView) dialogalert.findViewById(R.id.textView1);
			message1 = (TextView) dialogalert.findViewById(R.id.textView2);

			dialogalert.setTitle("Are you sure ?");
			dialogalert.setCancelable(true);
			
			message.setText("The ADIF file will be overwritten with the QSO's in the log.");
			message1.setText("Are you sure ?");
			
			dialogalert.show();

			nobutton = (Button) dialogalert
					.findViewById(R.id.buttonNo);

			nobutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogalert.cancel();
				}
			});

			yesbutton = (Button) dialogalert
					.findViewById(R.id.buttonYes);

			yesbutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogalert.cancel();
					dialogimport = new Dialog(log.this);
					dialogimport.setContentView(R.layout.importdialog);
					qsoimported = (TextView) dialogimport.findViewById(R.id.textView1);
					progressbar = (ProgressBar) dialogimport.findViewById(R.id.progressBar1);
					searchcall = (EditText) dialogimport.findViewById(R.id.editCall);

					dialogimport.setTitle("Export");
					dialogimport.setCancelable(true);
					dialogimport.show();
					
					cancelbutton = (Button) dialogimport
							.findViewById(R.id.button1);

					cancelbutton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialogimport.cancel();
						}
					});
					exportAdif task = new exportAdif();
					task.execute();

				}
			});
		
		    return true;
	    // Sharing needs no confirmation: it zips the log.adi that is already on storage and offers
	    // it to other apps.
	    case R.id.share:
	    	dialogimport = new Dialog(log.this);
			dialogimport.setContentView(R.layout.importdialog);
			qsoimported = (TextView) dialogimport.findViewById(R.id.textView1);
			progressbar = (ProgressBar) dialogimport.findViewById(R.id.progressBar1);
			searchcall = (EditText) dialogimport.findViewById(R.id.editCall);
			dialogimport.setTitle("Share Logbook");
			dialogimport.setCancelable(true);
			dialogimport.show();
			
			cancelbutton = (Button) dialogimport
					.findViewById(R.id.button1);
			// The button is hidden while zipping and only shown again by onPostExecute on error.
			cancelbutton.setVisibility(View.GONE);

			cancelbutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogimport.cancel();
				}
			});
			shareAdif task = new shareAdif();
			task.execute();

			return true;
	    default:
	        return false;
	    }
	}
	
	// Packs every given file as entry "log.adi" into DroidPsk/log.zip
	public static void zip(String[] files) throws IOException {
		// The zip path is fixed; FileOutputStream truncates any existing log.zip.
		String zipFile = Environment.getExternalStorageDirectory() + "/DroidPsk/log.zip";
	    FileOutputStream dest = new FileOutputStream(zipFile);
	    ZipOutputStream out = new ZipOutputStream(dest);
	    // Level 1 is the fastest, lightest deflate setting.
	    out.setLevel(1);

	    try {
	    for(int i = 0; i < files.length; i++) {
	       ZipEntry entry = new ZipEntry("log.adi");
	       FileInputStream fi = new FileInputStream(files[i]);
	       try {
	          out.putNextEntry(entry);
	          // Copies byte by byte through the zip stream; fi is closed in its own finally even
	          // when a write fails.
	          for (int c = fi.read(); c != -1; c = fi.read()) {
	             out.write(c);
	          }
	       } finally {
	          fi.close();
	       }
	    }
	    } finally {
	    // Closing the ZipOutputStream finishes the archive and also closes dest.
	    out.close();
	    }
	 } 
	
	/**
	 * Writes every logged QSO as an ADIF record to DroidPsk/log.adi, publishing the running count
	 * after each record and the status code at the end.
	 */
	private class exportAdif extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			int exportadiferror = 0;
			BufferedWriter out;
			StringBuilder sb = new StringBuilder();
			
			int i = 0;
			try {
				// createDir must return 0 for the export to go on; any other value is reported as
				// -2.
				if (sdCard.checkSD() == true){
					if (sdCard.createDir("DroidPsk")==0){
				
						Cursor cursor = db.getLog(0, "");
						// With an empty log no file is opened, so an existing log.adi stays as it
						// was, and the final code 0 leaves the dialog text unchanged.
						if (cursor.getCount() >0){
							String CRLF;
							CRLF = "\r\n";
							  
							File adiffile = new File(Environment.getExternalStorageDirectory()+ "/DroidPsk/log.adi");
							// FileWriter without the append flag truncates the file, so earlier
							// exports are replaced.
							FileWriter adifwriter = new FileWriter(adiffile);
							out = new BufferedWriter(adifwriter);
				
							sb.delete(0, sb.length());
							sb
									.append("# DroidPSK Version 2.14, Copyright 2011 by Sample Software LLC"
											+ CRLF);
							sb.append("# http://www.sample-software.example" + CRLF);
							sb.append(CRLF);
				
							// ADIF fields are written as <NAME:length>value, where length is the
							// value's character count: "2.2" is 3, "DROIDPSK" is 8 and "Version
							// 2.0" is 11.
							sb.append("<ADIF_VERS:3>2.2" + CRLF);
							sb.append("<PROGRAMID:8>DROIDPSK" + CRLF);
							sb.append("<PROGRAMVERSION:11>Version 2.0" + CRLF);
							sb.append("<EOH>" + CRLF);
							
							// A blank line follows <EOH> before the first record.
							String temp = sb + CRLF;
				            out.write(temp);
				            
				            while (cursor.moveToNext()) {
				                    i++;
				                    
				                    // Cursor columns used: 0 id, 1 call, 2 rst_sent, 3 name, 4
				                    // freq, 5 rst_rcvd, 6 qth, 7 start ms, 8 end ms, 9 comment, 10
				                    // mode, 11 band, 12 txpwr, 13 gridsquare, 14 qsl_rcvd (the
				                    // column named QSLSENT, as import and the edit screen use it), 15
				                    // qsl_sent.
				                    date.setTimeInMillis(Long.valueOf(cursor.getString(7)));
				                    mYear = date.get(Calendar.YEAR);
				                    mMonth = date.get(Calendar.MONTH);
				                    mDay = date.get(Calendar.DAY_OF_MONTH);
				                    mHour = date.get(Calendar.HOUR_OF_DAY);
				                    mMinute = date.get(Calendar.MINUTE);
				                    // A start of 5 March 2011 at 14:05 gives qso_date "20110305"
				                    // and time_on "140500"; seconds are always written as "00".
				                    String qsodate = Integer.toString(mYear) + pad(mMonth + 1) + pad(mDay);
				                    String time = pad(mHour) + pad(mMinute) + "00";
				                    
				                    // Only the hour and minute of the end time are used, so a
				                    // record keeps one date, the start date.
				                    date1.setTimeInMillis(Long.valueOf(cursor.getString(8)));
				                    mHour1 = date1.get(Calendar.HOUR_OF_DAY);
				                    mMinute1 = date1.get(Calendar.MINUTE);
				                    String time1 = pad(mHour1) + pad(mMinute1) + "00";
				                    
				                    sb.delete(0, sb.length());
				                    
				                    // The length in the tag is taken from the formatted string.
				                    // Example: 14.07 becomes "14.07000", written as
				                    // "<freq:8>14.07000", with a dot in every locale.
				                    String freq = String.format(Locale.US, "%.5f",cursor.getFloat(4));  

				                    // Each length is computed from the very string written after
				                    // it, so the counts stay right for any value; the fields share
				                    // one line, separated by spaces and ended by <EOR>.
				                    sb.append("<call:" + cursor.getString(1).length() + ">" + cursor.getString(1).toUpperCase() +
				                      			" <rst_sent:" + cursor.getString(2).length() + ">" + cursor.getString(2) + 
				                      			" <name:" + cursor.getString(3).length() + ">" + cursor.getString(3) +
				                      			" <freq:" + freq.length() + ">" + freq +
				                      			" <rst_rcvd:" + cursor.getString(5).length() + ">" + cursor.getString(5) +
				                      			" <qth:" + cursor.getString(6).length() + ">" + cursor.getString(6) +
				                      			" <qso_date:" + qsodate.length() + ">" + qsodate +
				                      			" <time_on:" + time.length() + ">" + time +
				                      			" <time_off:" + time1.length() + ">" + time1 +
				                      			" <comment:" + cursor.getString(9).length() + ">" + cursor.getString(9) +
				                      			" <mode:" + cursor.getString(10).length() + ">" + cursor.getString(10) +
				                      			" <band:" + cursor.getString(11).length() + ">" + cursor.getString(11) +
				                      			" <tx_pwr:" + cursor.getString(12).length() + ">" + cursor.getString(12) +
				                      			" <gridsquare:" + cursor.getString(13).length() + ">" + cursor.getString(13) +
				                      			" <qsl_rcvd:" + cursor.getString(14).length() + ">" + cursor.getString(14) +
				                      			" <qsl_sent:" + cursor.getString(15).length() + ">" + cursor.getString(15) +
				                      				" <EOR>");
				                    
				                    
				                    
				                    temp = sb + CRLF;
				                    out.write(temp);   
				                   
				                    // The running count is positive, so onProgressUpdate shows it
				                    // as "N qso's exported".
				                    publishProgress(i);
				            } 
				            // The writer is closed only when rows were written; the cursor is
				            // closed in both cases.
				            out.close();
						}
						cursor.close();
						}else{
							exportadiferror = -2;
						}
					}else{
						exportadiferror = -1;
					}

			} catch (IOException e) {
				exportadiferror = -3;
				
			}
			
			// The final code is 0 after success, so the last count message stays on screen; -1, -2
			// or -3 replace it with an error text.
			publishProgress(exportadiferror);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... qsoimport) {
			
            // Positive values are counts and negative values are status codes; 0 matches no branch
            // and changes nothing.
            if (qsoimport[0].intValue()> 0){
				qsoimported.setText(qsoimport[0].toString() + " qso's exported");
			}else if(qsoimport[0].intValue() == -3){
				qsoimported.setText("file sdcard/DroidPsk/log.adi does not exist. Please place an ADIF file in the folder /sdcard/DroidPsk.");
			}else if(qsoimport[0].intValue() == -2 || qsoimport[0].intValue() == -1)	{
				qsoimported.setText("can't read/write to SD card. If a USB cable is connected please disconnect it and try again.");
			}
                
        }
		@Override
		protected void onPostExecute(Void result) {
			// When the task ends, the Cancel button becomes the way to close the dialog and the
			// progress bar is hidden.
			cancelbutton.setVisibility(View.VISIBLE);
			// The list is reloaded when the task ends.
			progressbar.setVisibility(View.GONE);
			showList(searchfor,5);
		}	
	}
	
	/**
	 * Reads DroidPsk/log.adi line by line, joins lines until one contains "<EOR", pulls the known
	 * fields out of that text and adds one log entry per record. A missing file raises a
	 * FileNotFoundException, which is an IOException and so becomes code -3.
	 */
	private class importAdif extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			FileInputStream fileIS = null;
			int importadiferror = 0;  
			
			try {
				if (sdCard.checkSD() == true){
					if (sdCard.createDir("DroidPsk")==0){
						File f = new File(Environment.getExternalStorageDirectory() + "/DroidPsk/log.adi");
						fileIS = new FileInputStream(f);
						BufferedReader buf = new BufferedReader(new InputStreamReader(
								fileIS));
						String readString = new String();
						readString = "";
						String lineString;
						int index;
						int temp;
						int temp1;
	
						int i = 0;
						readString = "";
						String a_qso_date = "";
						String a_time = "";
						String a_call = "";
						String a_rst_rcvd = "";
						String a_name = "";
						String a_freq = "";
						String a_rst_sent = "";
						String a_qth = "";
						String a_comment = "";
						String a_mode = "";
						String a_band = "";
						String a_txpwr = "";
						String a_gridsquare = "";
						String a_qslrcvd = "";
						String a_qslsent = "";
						long from = 0;
						long to = 0;
						// Only year, month, day, hour and minute are set later, so seconds and
						// milliseconds stay as they were when these Calendars were created.
						date = Calendar.getInstance();
						date1 = Calendar.getInstance();
						
						while ((lineString = buf.readLine()) != null) {
							index = 0;
							
							// A record ends at the first line containing "<EOR" in upper case;
							// earlier lines are joined without separators, and the header lines
							// are joined to the first record, where only the tags searched for
							// below are read.
							if (lineString.indexOf("<EOR") == -1){
								readString = readString + lineString;
							}else{
							i++;
							readString = readString + lineString;
							// A data type indicator is dropped, so "<CALL:6:S>" reads as "<CALL:6>".
							readString = readString.replaceAll("(<[A-Za-z0-9_]+:[0-9]+):[A-Za-z]>", "$1>");
							
							// Each field is found as "<NAME:" in upper or lower case only; the
							// digits between the colon and ">" give the value length. For
							// "<CALL:6>DL1ABC", index+6 skips "<CALL:", temp lands on ">", the
							// length is 6 and the value is "DL1ABC". The offset in every block
							// equals the length of its tag prefix.
							index = readString.indexOf("<CALL:");
							if (index == -1) index = readString.indexOf("<call:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1 = Integer.valueOf(readString.substring(index+6, temp));
								a_call = readString.substring(temp + 1,
										temp + 1 + temp1);
							} 
			
							// The offset 10 is the length of "<RST_RCVD:"; the blocks below follow
							// the same pattern.
							index = readString.indexOf("<RST_RCVD:");
							if (index == -1) index = readString.indexOf("<rst_rcvd:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1= Integer.valueOf(readString.substring(index+10, temp));
								a_rst_rcvd = readString.substring(temp + 1, temp+1+temp1);
							} 
			
			
							index = readString.indexOf("<NAME:");
							if (index == -1) index = readString.indexOf("<name:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1 = Integer.valueOf(readString.substring(index+6, temp));
								a_name = readString.substring(temp + 1,
										temp + 1 + temp1);
							} 
							
							// The frequency is kept as text and becomes a float only when the
							// record is stored.
							index = readString.indexOf("<FREQ:");
							if (index == -1) index = readString.indexOf("<freq:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1= Integer.valueOf(readString.substring(index+6, temp));
								a_freq = readString.substring(temp + 1,
										temp + 1 + temp1);
							} 
			
							index = readString.indexOf("<RST_SENT:");
							if (index == -1) index = readString.indexOf("<rst_sent:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1= Integer.valueOf(readString.substring(index+10, temp));
								a_rst_sent = readString.substring(temp + 1,
										temp + 1 + temp1);
							} 
			
							index = readString.indexOf("<QTH:");
							if (index == -1) index = readString.indexOf("<qth:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1=Integer.valueOf(readString.substring(index+5, temp));
								a_qth = readString.substring(temp + 1,
										temp + 1 + temp1);
							} 
			
							index = readString.indexOf("<QSO_DATE:");
							if (index == -1) index = readString.indexOf("<qso_date:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1=Integer.valueOf(readString.substring(index+10, temp));
								a_qso_date = readString.substring(temp + 1, temp+1+temp1);
							    // QSO_DATE is read as YYYYMMDD, for example "20110305" gives 2011,
							    // 3 and 5. A value shorter than 8 characters is skipped.
							    if (a_qso_date.length() >= 8){
							    mYear= Integer.valueOf (a_qso_date.substring(0, 4).toString());
							    mMonth = Integer.valueOf (a_qso_date.substring(4, 6).toString());
							    mDay = Integer.valueOf (a_qso_date.substring(6, 8).toString());
							    }
							} 
			
							// This must stay after the QSO_DATE block, because it builds the start
							// time from the mYear, mMonth and mDay set there. TIME_ON needs at
							// least "HHMM", or it is skipped. Example: "1405" or "140500" gives 14:05.
							index = readString.indexOf("<TIME_ON:");
							if (index == -1) index = readString.indexOf("<time_on:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1=Integer.valueOf(readString.substring(index+9, temp));
								a_time = readString.substring(temp + 1, temp+1+temp1);
								if (a_time.length() >= 4){
								mHour = Integer.valueOf (a_time.substring(0, 2).toString());
								mMinute = Integer.valueOf (a_time.substring(2,4).toString());
								date.set(Calendar.YEAR, mYear);
								// ADIF months are 1-based, Calendar months 0-based
								date.set(Calendar.MONTH, mMonth - 1);
								date.set(Calendar.DAY_OF_MONTH, mDay);
								date.set(Calendar.HOUR_OF_DAY, mHour);
								date.set(Calendar.MINUTE, mMinute);
								from = date.getTimeInMillis();
								}
							} 
			
							// The end time reuses the start's year, month and day, so "1530"
							// becomes 15:30 on that date.
							index = readString.indexOf("<TIME_OFF:");
							if (index == -1) index = readString.indexOf("<time_off:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1=Integer.valueOf(readString.substring(index+10, temp));
								a_time = readString.substring(temp + 1, temp+1+temp1);
								if (a_time.length() >= 4){
								mHour = Integer.valueOf (a_time.substring(0, 2).toString());
								mMinute = Integer.valueOf (a_time.substring(2,4).toString());
								date1.set(Calendar.YEAR, mYear);
								date1.set(Calendar.MONTH, mMonth - 1);
								date1.set(Calendar.DAY_OF_MONTH, mDay);
								date1.set(Calendar.HOUR_OF_DAY, mHour);
								date1.set(Calendar.MINUTE, mMinute);
								to = date1.getTimeInMillis();
								}
							} 
			
							index = readString.indexOf("<COMMENT:");
							if (index == -1) index = readString.indexOf("<comment:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1=Integer.valueOf(readString.substring(index+9, temp));
								a_comment = readString.substring(temp + 1, temp+1+temp1);
							} 
							
							index = readString.indexOf("<MODE:");
							if (index == -1) index = readString.indexOf("<mode:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1 = Integer.valueOf(readString.substring(index+6, temp));
								a_mode = readString.substring(temp + 1,
										temp + 1 + temp1);
							} 
			
							index = readString.indexOf("<BAND:");
							if (index == -1) index = readString.indexOf("<band:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1=Integer.valueOf(readString.substring(index+6, temp));
								a_band = readString.substring(temp + 1, temp+1+temp1);
							} 
			
							index = readString.indexOf("<TX_PWR:");
							if (index == -1) index = readString.indexOf("<tx_pwr:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1=Integer.valueOf(readString.substring(index+8, temp));
								a_txpwr = readString.substring(temp + 1,
										temp + 1 + temp1);
							} 
			
							index = readString.indexOf("<GRIDSQUARE:");
							if (index == -1) index = readString.indexOf("<gridsquare:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1=Integer.valueOf(readString.substring(index+12, temp));
								a_gridsquare = readString.substring(temp + 1,
										temp + 1 + temp1);
							} 
			
							index = readString.indexOf("<QSL_RCVD:");
							if (index == -1) index = readString.indexOf("<qsl_rcvd:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1=Integer.valueOf(readString.substring(index+10, temp));
								a_qslrcvd = readString.substring(temp + 1, temp+1+temp1);
							} 
			
							index = readString.indexOf("<QSL_SENT:");
							if (index == -1) index = readString.indexOf("<qsl_sent:");
							if (index > -1){
								temp = readString.indexOf(">", index + 1);
								temp1 = Integer.valueOf(readString.substring(index+10, temp));
								a_qslsent = readString.substring(temp + 1,
										temp + 1 + temp1);
							} 
							
							// An empty frequency is stored as 0 so that Float.valueOf always gets
							// a number; "14.07000" becomes 14.07.
							if (a_freq.compareTo("") == 0) {
								a_freq = "0";
							}
			
							// The argument order matches the cursor columns that export reads:
							// call, rst_sent, name, freq, rst_rcvd, qth, start, end, comment,
							// mode, band, tx_pwr, gridsquare and the two QSL fields.
							db.addLog(a_call, a_rst_sent, a_name,
									Float.valueOf(a_freq), a_rst_rcvd, a_qth,
									from, to, a_comment, a_mode, a_band, a_txpwr,
									a_gridsquare, a_qslrcvd, a_qslsent);
			
							// All per-record field strings are cleared here, so a tag missing from
							// the next record is stored as "" instead of the previous value, and
							// a missing time as 0.
							from = 0;
							to = 0;
							readString = "";
							a_qso_date = "";
							a_time = "";
							a_call = "";
							a_rst_rcvd = "";
							a_name = "";
							a_freq = "";
							a_rst_sent = "";
							a_qth = "";
							a_comment = "";
							a_mode = "";
							a_band = "";
							a_txpwr = "";
							a_gridsquare = "";
							a_qslrcvd = "";
							a_qslsent = "";
											
							// i counts the records that ended with "<EOR" so far, shown as "N
							// qso's imported".
							publishProgress(i);
							}
						}
						buf.close();
					}else{
						importadiferror = -2;
					}
				}else{
					importadiferror = -1;
				}
					
			} catch (IOException e) {
				importadiferror = -3;
			}
			
			// The final code is 0 after a full read, which leaves the last count on screen.
			publishProgress(importadiferror);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... qsoimport) {
			
            if (qsoimport[0].intValue()> 0){
				qsoimported.setText(qsoimport[0].toString() + " qso's imported");
			}else if(qsoimport[0].intValue() == -3){
				qsoimported.setText("file sdcard/DroidPsk/log.adi does not exist. Please place an ADIF file in the folder /sdcard/DroidPsk.");
			}else if(qsoimport[0].intValue() == -2 || qsoimport[0].intValue() == -1)	{
				qsoimported.setText("can't read/write to SD card. If a USB cable is connected please disconnect it and try again.");
			}
                
        }
		@Override
		protected void onPostExecute(Void result) {
			cancelbutton.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
			showList(searchfor,5);
		}	
	}
	/**
	 * Zips DroidPsk/log.adi into DroidPsk/log.zip and, on success, offers the zip through a send
	 * chooser.
	 */
	private class shareAdif extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			int shareadiferror = 0;  

			if (sdCard.checkSD() == true){
				if (sdCard.createDir("DroidPsk")==0){
					String[] filenames = new String[1];
					filenames[0] = Environment.getExternalStorageDirectory() + "/DroidPsk/log.adi";
					try {
						zip(filenames);
					} catch (IOException e) {
						e.printStackTrace();
						// no log.adi, or the zip could not be written: shown as -3, no chooser
						shareadiferror = -3;
					}
				}else{
					shareadiferror = -2;
				}
			}else{
				shareadiferror = -1;
			}
			publishProgress(shareadiferror);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... qsoimport) {
			
            if (qsoimport[0].intValue()> 0){
				qsoimported.setText(qsoimport[0].toString() + " qso's exported");
			}else if(qsoimport[0].intValue() == -3){
				qsoimported.setText("file sdcard/DroidPsk/log.adi does not exist. Please place an ADIF file in the folder /sdcard/DroidPsk.");
			}else if(qsoimport[0].intValue() == -2 || qsoimport[0].intValue() == -1)	{
				qsoimported.setText("can't read/write to SD card. If a USB cable is connected please disconnect it and try again.");
			}
            // Only the final status code is published by this task, so the field ends up holding
            // its result for onPostExecute.
            importadiferror = qsoimport[0];    
        }

		@Override
		protected void onPostExecute(Void result) {
			progressbar.setVisibility(View.GONE);
			// A negative code means no storage, no folder or no zip; the dialog then stays open with its
			// Cancel button shown again. Otherwise the zip is handed to a send chooser and the
			// dialog is closed.
			if (importadiferror > -1){
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("application/zip");
				// The zip goes in as a stream extra, and the chooser lets the user pick the app
				// that receives it.
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/DroidPsk/log.zip"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Logbook");
				startActivity(Intent.createChooser(sendIntent, "Logbook"));
				dialogimport.cancel();
			}else{
				cancelbutton.setVisibility(View.VISIBLE);
			}
			
		}	
	}
	
	
	/**
	 * Reloads the list in three steps: onPreExecute swaps the list for the loading bar,
	 * doInBackground queries into rows, and onPostExecute moves rows into result and updates the
	 * count text.
	 */
	private class showListTask extends AsyncTask<Void, Integer, Void> {
		// filled off the UI thread, and handed to the adapter's list in onPostExecute
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			logList.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
			
			
		}

		@Override
		protected Void doInBackground(Void... progress) {
			// Reads the searchfor and callsearch fields as they are when the background work
			// starts.
			Cursor cursor = db.getLog(searchfor, callsearch);
			amountnumber = cursor.getCount();

			HashMap<String, String> map = new HashMap<String, String>();
			long start = SystemClock.elapsedRealtime();
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				map = new HashMap<String, String>();
				map.put("id", cursor.getString(0));
				map.put("call", cursor.getString(1));
				map.put("mode", cursor.getString(10));
				map.put("name", cursor.getString(3));
				// Uses the default locale, so 14.07 shows as "14.07000", or with a comma in
				// locales that use one; export formats with Locale.US instead.
				map.put("freq",	String.format("%.5f", cursor.getFloat(4)));
				map.put("rsts", cursor.getString(5));
				map.put("qth", cursor.getString(6));

				date = Calendar.getInstance();
				date.setTimeInMillis(Long.valueOf(cursor.getString(7)));
				mYear = date.get(Calendar.YEAR);
				mMonth = date.get(Calendar.MONTH);
				mDay = date.get(Calendar.DAY_OF_MONTH);
				mHour = date.get(Calendar.HOUR_OF_DAY);
				mMinute = date.get(Calendar.MINUTE);
				map.put("date", (mMonth + 1) + "/" + mDay + "/" + mYear + " ");
				map.put("time", pad(mHour) + ":" + pad(mMinute));
				rows.add(map);
				

			}
			cursor.close();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... amount) {

		}

		@Override
		protected void onPostExecute(Void result) {
			
			// result is changed only here, on the UI thread, and notifyDataSetChanged follows at
			// once so that the adapter never sees a half-filled list.
			log.this.result.clear();
			log.this.result.addAll(rows);
			logAdapter.notifyDataSetChanged();
			logList.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.GONE);
			// 1 gives "1 qso in the log", 3 gives "3 qso's in the log", and 0 gives the empty-log
			// text.
			if (amountnumber > 0){
				if (amountnumber>1){
					amount.setText(String.valueOf(amountnumber) + " qso's in the log");
				}else{
					amount.setText(String.valueOf(amountnumber) + " qso in the log");
				}
			}else{
				amount.setText("The logbook is empty");
			}	
		}
		

	}
}
