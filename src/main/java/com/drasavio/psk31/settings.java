/*
 * Shows the app's preference screen from the preferences XML resource and attaches click handlers
 * to its "backup" and "restore" entries. Each handler opens a confirmation dialog. Confirming
 * copies two files byte for byte: the app's shared-preferences XML and the events.db database.
 * Backup copies them into the DroidPsk folder on external storage as backup.xml and logbackup.dat,
 * and restore copies them back. getDataDir supplies the app's private data directory for both
 * directions, and createDBDir makes sure the databases folder exists before restore writes into
 * it.
 */
package com.drasavio.psk31;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class settings extends PreferenceActivity {

	private static final String TAG = "MyActivity";
	/**
	 * Each of these constants holds a string equal to its own name.
	 */
	public static final String FREQUENCY = "FREQUENCY";
	public static final String TEXT1 = "TEXT1";
	public static final String TEXT2 = "TEXT2";
	public static final String TEXT3 = "TEXT3";
	public static final String TEXT4 = "TEXT4";
	public static final String TEXT5 = "TEXT5";
	public static final String TEXT6 = "TEXT6";
	public static final String TEXT7 = "TEXT7";
	public static final String TEXT8 = "TEXT8";
	public static final String TEXT9 = "TEXT9";
	public static final String TEXT10 = "TEXT10";
	public static final String HEADER1 = "HEADER1";
	public static final String HEADER2 = "HEADER2";
	public static final String HEADER3 = "HEADER3";
	public static final String HEADER4 = "HEADER4";
	public static final String HEADER5 = "HEADER5";
	public static final String HEADER6 = "HEADER6";
	public static final String HEADER7 = "HEADER7";
	public static final String HEADER8 = "HEADER8";
	public static final String HEADER9 = "HEADER9";
	public static final String HEADER10 = "HEADER10";
	public static final String HISCALLSIGN = "HISCALLSIGN";
	public static final String HISNAME = "HISNAME";
	public static final String HISRST = "HISRST";
	public static final String M_CALL = "M_CALL";
	public static final String M_NAME = "M_NAME";
	public static final String M_QTH = "M_QTH";
	public static final String M_LOCATOR = "M_LOCATOR";
	public static final String M_WEATHER = "M_WEATHER";
	public static final String M_TEMPERATURE = "M_TEMPERATURE";
	public static final String M_POWER = "M_POWER";
	public static final String M_ANTENNA = "M_ANTENNA";
	public static final String M_INTERFACE = "M_INTERFACE";
	public static final String M_AGE = "M_AGE";
	public static final String M_EMAIL = "M_EMAIL";
	public static final String M_RADIO = "M_RADIO";
	public static final String M_COMPUTER = "M_COMPUTER";
	public static final String M_HOMEPAGE = "M_HOMEPAGE";
	public static final String TEXTBUFFER = "TEXTBUFFER";
	public static final String FSIZE = "FSIZE";
	public static final String SCREEN = "SCREEN";
	public static final String VERSION = "VERSION";
	public static final String VERSIONCHECK = "VERSIONCHECK";
	public static final String T_CALL = "T_CALL";
	public static final String T_NAME = "T_NAME";
	public static final String T_QTH = "T_QTH";
	public static final String T_LOCATOR = "T_LOCATOR";
	public static final String T_RSTR = "T_RSTR";
	public static final String T_RSTS = "T_RSTS";
	public static final String T_FREQ = "T_FREQ";
	public static final String T_COMMENT = "T_COMMENT";
	public static final String BLUETOOTH = "BLUETOOTH";
	public static final String PLAYBACK = "PLAYBACK";
	public static final String WATERSENS = "WATERSENS";
	public static final String GRAPH = "GRAPH";
	public static final String UTC = "UTC";
	/**
	 * Shared by both click handlers: each click replaces it with a fresh Dialog, and the inner
	 * button listeners read this field, so they act on the most recently created dialog.
	 */
	Dialog dialogalert;
	SDCard sd = new SDCard();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before findPreference, which returns null for keys not yet loaded; the
		// setOnPreferenceClickListener calls below would then throw.
		addPreferencesFromResource(R.xml.preferences);
		Preference customPrefbackup = findPreference("backup");
		customPrefbackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				dialogalert = new Dialog(settings.this);

				dialogalert.setContentView(R.layout.alertdialog);
				TextView msg = (TextView) dialogalert
						.findViewById(R.id.textView1);
				TextView msg2 = (TextView) dialogalert
						.findViewById(R.id.textView2);
				dialogalert.setTitle("Are you sure ?");
				dialogalert.setCancelable(true);
				msg.setText("The backup of the settings, macro's and the logbook will be overwritten.");
				msg2.setText("Are you sure ?");
				dialogalert.show();
				Button nobutton = (Button) dialogalert
						.findViewById(R.id.buttonNo);
				nobutton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogalert.cancel();
					}
				});

				Button yesbutton = (Button) dialogalert
						.findViewById(R.id.buttonYes);
				yesbutton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The dialog is dismissed before the copy starts, because the copy runs
						// synchronously on the UI thread inside this click.
						dialogalert.cancel();
						// The backup proceeds only when checkSD is true and createDir returns
						// exactly 0; any other result shows the same SD card message.
						if (sd.checkSD()) {
							if (sd.createDir("DroidPsk") == 0) {
								// The /dbdata location is tried first, and the app data
								// directory's shared_prefs file is used only when that path does
								// not exist.
								File fin = new File("/dbdata/databases/" + getPackageName() + "/shared_prefs/" + getPackageName()  + "_preferences.xml");
								if (!fin.exists()) fin = new File(getDataDir(getPackageName()), "shared_prefs/" + getPackageName() + "_preferences.xml");
								File fout = new File(Environment.getExternalStorageDirectory() + "/DroidPsk/backup.xml");

								File dbin = new File(getDataDir(getPackageName()), "/databases/events.db");
								File dbout = new File(Environment.getExternalStorageDirectory() + "/DroidPsk/logbackup.dat");

								// Copy loop: read returns -1 at end of stream, which ends the
								// loop. A 2500-byte file is written as chunks of 1024, 1024 and
								// 452 bytes.
								try {
									InputStream in = new FileInputStream(fin);
									OutputStream out = new FileOutputStream(fout);
									byte[] buf = new byte[1024];
									int len;
									while ((len = in.read(buf)) > 0) {
										out.write(buf, 0, len);
									}
									in.close();
									out.close();
									in = new FileInputStream(dbin);
									out = new FileOutputStream(dbout);
									while ((len = in.read(buf)) > 0) {
										out.write(buf, 0, len);
									}
									in.close();
									out.close();
									Toast.makeText(
											getBaseContext(),
											"settings and macros saved to sdcard/droidpsk/backup.xml",
											Toast.LENGTH_LONG).show();
								} catch (FileNotFoundException e) {
									// Any open, read or write failure skips the rest of the copy
									// sequence. It shows the exception text, and a destination
									// already opened may be left partly written.
									Toast.makeText(getBaseContext(),
											e.toString(),
											Toast.LENGTH_LONG).show();
		                        	e.printStackTrace();
								} catch (IOException e) {
									Toast.makeText(getBaseContext(),
											e.toString(),
											Toast.LENGTH_LONG).show();
		                        	e.printStackTrace();
								}

							} else
								Toast.makeText(
										getBaseContext(),
										"can't access SD Card (is USB cable connected? if yes please please disconnect)",
										Toast.LENGTH_LONG).show();
						} else
						Toast.makeText(
								getBaseContext(),
								"can't access SD Card (is USB cable connected? if yes please please disconnect)",
								Toast.LENGTH_LONG).show();
					}
				});

				// Returning true reports the click as handled whichever dialog button is later
				// pressed.
				return true;
			}
		});

		Preference customPrefrestore = findPreference("restore");
		customPrefrestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				dialogalert = new Dialog(settings.this);

				dialogalert.setContentView(R.layout.alertdialog);
				TextView msg = (TextView) dialogalert.findViewById(R.id.textView1);
				TextView msg2 = (TextView) dialogalert.findViewById(R.id.textView2);
				dialogalert.setTitle("Are you sure ?");
				dialogalert.setCancelable(true);
				msg.setText("All settings, macro's and the logbook will be overwritten.");
				msg2.setText("");
				dialogalert.show();
				Button nobutton = (Button) dialogalert
						.findViewById(R.id.buttonNo);
				nobutton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogalert.cancel();
					}
				});

				Button yesbutton = (Button) dialogalert
						.findViewById(R.id.buttonYes);
				yesbutton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogalert.cancel();
						if (sd.checkSD()) {
							// Restore runs the same two SD checks as backup, so the DroidPsk
							// folder is created here even though it is only read from.
							if (sd.createDir("DroidPsk") == 0) {
								// The destination is chosen the same way as the backup source, so
								// a restore writes back to the file the backup read.
								File fout = new File("/dbdata/databases/" + getPackageName() + "/shared_prefs/" + getPackageName()  + "_preferences.xml");
								if (!fout.exists()) fout = new File(getDataDir(getPackageName()), "shared_prefs/" + getPackageName() + "_preferences.xml");
								File fin = new File(Environment
										.getExternalStorageDirectory()
										+ "/DroidPsk/backup.xml");
								// The databases folder is created before events.db is opened for
								// writing, because FileOutputStream cannot create a file whose
								// parent directory is missing, for example on a fresh install.
								if (createDBDir() == 0) {
									File dbout = new File(getDataDir(getPackageName()),
											"/databases/events.db");
									File dbin = new File(Environment
											.getExternalStorageDirectory()
											+ "/DroidPsk/logbackup.dat");
									// FileOutputStream truncates the destination on open. If
									// backup.xml is missing, the exception fires before the
									// preferences file is opened, so nothing is overwritten.
									try {
										InputStream in = new FileInputStream(fin);
										OutputStream out = new FileOutputStream(fout);
										byte[] buf = new byte[1024];
										int len;
										while ((len = in.read(buf)) > 0) {
											out.write(buf, 0, len);
										}
										in.close();
										out.close();
										in = new FileInputStream(dbin);
										out = new FileOutputStream(dbout);
										while ((len = in.read(buf)) > 0) {
											out.write(buf, 0, len);
										}
										in.close();
										out.close();
										Toast.makeText(getBaseContext(),
												"settings and macros restored",
												Toast.LENGTH_LONG).show();

									} catch (FileNotFoundException e) {
										Toast.makeText(getBaseContext(),
												e.toString(),
												Toast.LENGTH_LONG).show();
			                        	e.printStackTrace();
									} catch (IOException e) {
										Toast.makeText(getBaseContext(),
												e.toString(),
												Toast.LENGTH_LONG).show();
			                        	e.printStackTrace();
									}
								} else
									Toast.makeText(
											getBaseContext(),
											"can't access SD Card (is USB cable connected? if yes please please disconnect)",
											Toast.LENGTH_LONG).show();
	
							} else
								Toast.makeText(
										getBaseContext(),
										"can't access SD Card (is USB cable connected? if yes please please disconnect)",
										Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(
									getBaseContext(),
									"can't access SD Card (is USB cable connected? if yes please please disconnect)",
									Toast.LENGTH_LONG).show();
					}
				});
				return true;
			}
		});

	}

	/**
	 * Asks PackageManager for the package's ApplicationInfo.dataDir. The result is null when the
	 * package is unknown or no dataDir is reported, and callers pass it as a File parent, where a
	 * null parent makes File use the child path alone.
	 */
	private File getDataDir(String packageName) {
		File filesDir = null;
		
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					packageName, 0);
			if (packageInfo != null) {
				ApplicationInfo applicationInfo = packageInfo.applicationInfo;
				if (applicationInfo != null && applicationInfo.dataDir != null) {
					filesDir = new File(applicationInfo.dataDir);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return filesDir;
	}

	/**
	 * Returns 0 when the databases folder exists as a directory, -1 when the path exists but is
	 * not a directory, -3 when it still does not exist, and -4 when building or creating the path
	 * throws.
	 */
	public int createDBDir() {
		int canwrite;
		try {
			String tmp = getDataDir(getPackageName()) + "/" + "databases";
			File dir;
			dir = new File(tmp);
			// The boolean from mkdirs is ignored and the path is checked afterwards instead, so an
			// already existing folder also yields 0.
			dir.mkdirs();
			if (!dir.exists())
				canwrite = -3; // Directory not found
			else if (!dir.isDirectory())
				canwrite = -1; // not a directory
			else
				canwrite = 0;
		} catch (Exception e) {
			// Any exception, such as a SecurityException from mkdirs, maps to -4.
			canwrite = -4; // error locating directory
		}
		return canwrite;
	}

}
