/*
 * Writes or reads a debug file in a folder on external storage, as chosen once by the
 * constructor's mode. Mode 1 creates the folder and file and opens a buffered output stream, mode
 * 2 opens a buffered input stream, and other values open neither. The write methods do nothing
 * when no output stream is open. Close closes the one stream this instance opened.
 */
package com.drasavio.psk31;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDCardDebug {
	private static final String TAG = "MyActivity";
	int canwrite=0;
	String eol=System.getProperty("line.separator");
	DataOutputStream dos;
	DataInputStream dis;
	File file;
	public SDCardDebug(String dir, String filename, int mode) {
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		File myNewFolder = new File(extStorageDirectory + "/"+dir);
		// mkdir makes only the last folder level.
		if (mode == 1)
			myNewFolder.mkdir();
		
		file = new File(Environment.getExternalStorageDirectory()
				+ "/" + dir + "/"+filename);
		try {
		if (mode == 1)
			{
			file.createNewFile();
			dos= new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
					file)));
			}
		else
		if (mode == 2)
			dis= new DataInputStream(new BufferedInputStream(new FileInputStream(
			file)));
		}
		catch (FileNotFoundException e) {
			// Open failures are only printed and leave the stream null, so later writes are
			// skipped.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void Close() {
		try {
			if(dos!=null)
				dos.close();
			else
				if(dis!=null)
					dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void write(short[] data) {
		if (dos != null) {
			for (int i = 0; i < data.length; i++) {
				
				try {
					dos.writeShort(data[i]);
				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void writeString(String buffer) {
		if(dos!=null) {
			try {
				// writeChars stores each char as two big-endian bytes, which readString reads back
				// with readChar.
				dos.writeChars(buffer+eol);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void writeChar(char buffer) {
		if(dos!=null) {
			try {
				dos.writeChar(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	short[] buffer = new short[256];
	
	public short[] read() {
		try {
			for (int i=0;i<256;i++) {
				// Slots are filled only while the stream reports bytes left; unfilled slots keep
				// the previous call's values, and the same array is returned each time.
				if (dis.available()!=0)
					buffer[i]=dis.readShort();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}
	
public String readString() {
	String buffer="";
	try {
		while(dis.available()!=0) {
			buffer+=dis.readChar();
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
		return buffer;
	}	
	

}
