package com.drasavio.psk31;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes samples from a short[] buffer to a file or reads them back into a short[] buffer
 */
public class Recorder
{

/** logging tag */
private static final String TAG = "A1";

private InputStream mInputStream=null;

private OutputStream mOutputStream=null;

private final short[]				mBuffer						=new short[256];

private File mFile;

private DataInputStream mDataInputStream;

private DataOutputStream mDataOutputStream;

/**
 * Creates a new recorder
 */
public Recorder(String folder, String filename)
{

	if (checkSD() == true)
	{
		createDir(folder);
	}
	// Without mounted storage the file cannot be opened, and write and read report that.
	mFile = new File(Environment.getExternalStorageDirectory()
			+ "/" + folder + "/" + filename+".pcm");

}

/**
 * Opens the file on the first call, and FileOutputStream replaces any existing content. Each short
 * is written as two bytes, high byte first.
 */
public void write(short[] buffer)
	{
		if (mDataOutputStream == null)
		{
			try
			{
				mOutputStream = new FileOutputStream(mFile);
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "write open error "+e);
				return;
			}
			BufferedOutputStream bos=new BufferedOutputStream(mOutputStream);
			mDataOutputStream=new DataOutputStream(bos);
		}
		if (mDataOutputStream != null)
		{
			for (int i = 0; i < buffer.length; i++)
			{
				try
				{
					mDataOutputStream.writeShort(buffer[i]);
				}
				catch (IOException e)
				{
					Log.e(TAG, "write error "+e);
				}
			}
		}
	}

	/**
	 * Returns the same 256-element array on every call, so callers must copy it before reading
	 * again. Slots past the end of the data keep their earlier values. Returns null when the file
	 * cannot be opened.
	 */
	public short[] read()
	{
		if (mDataInputStream == null)
		{
			try
			{
				mInputStream = new FileInputStream(mFile);
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "read open error "+e);
				return null;
			}
			BufferedInputStream bis=new BufferedInputStream(mInputStream);
			mDataInputStream=new DataInputStream(bis);
		}
		try
		{
		for (int i = 0; i < 256; i++)
		{
			if (mDataInputStream.available() > 0)
				mBuffer[i] = mDataInputStream.readShort();
		}
		}
		catch (IOException e)
			{
				Log.e(TAG, "read error " +e);
			}
		return mBuffer;
	}

	/**
	 * Close all input and output streams
	 */
	public void stopall()
	{
		try
		{
			if (mDataInputStream != null)
				mDataInputStream.close();
			if(mDataOutputStream!=null)
				mDataOutputStream.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "close error " +e);
		}
		// Nulling the streams makes the next write() or read() reopen the file from the start, and
		// for write() that empties it.
		mDataInputStream = null;
		mDataOutputStream = null;
	}


  /** SD-Card available? */
  private boolean checkSD()
  {
    boolean mExternalStorageAvailable=false;
    String state=Environment.getExternalStorageState();
    // A read-only mount also counts as available.
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      // We can read and write the media
      mExternalStorageAvailable=true;
    }
    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
    {
      // We can only read the media
      mExternalStorageAvailable=true;
    }
    return mExternalStorageAvailable;
  }

  private boolean createDir(String dir) {
	   boolean ok=false;
	   try {
		String dirName = Environment.getExternalStorageDirectory()+ "/"+dir;
	    File newFile=new File(dirName);
	    // mkdirs() also returns false when the folder already exists. The constructor ignores the
	    // result.
	    ok=newFile.mkdirs();
	    Log.e(TAG,"mkdir "+ok);
	   } catch (Exception e) {
		   Log.e(TAG,"error 4");
	   }
	   return ok;
	}

}
