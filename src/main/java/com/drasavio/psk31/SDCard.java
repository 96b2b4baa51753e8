package com.drasavio.psk31;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Paths passed in are relative to the external storage root.
 */
public class SDCard {
    
    /**
     * Status of the last createDir call: 0 directory usable, -1 path exists but is not a
     * directory, -3 not created, -4 exception.
     */
    int canwrite=0;
    //checks if sdcard is present and at least readable
    public boolean checkSD(){
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
        //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // Read-only media also counts as present.
        return(mExternalStorageAvailable);
    }
    
    public int createDir(String dir){
      //creates the directory including all missing parent directories
        try{
            
            String sdBase = Environment.getExternalStorageDirectory() + "/" +dir;
            File nf = new File(sdBase);
            // Existence is checked afterwards instead of using the mkdirs result, so an already
            // existing directory also gives 0.
            nf.mkdirs();
            if (nf.exists()){
                canwrite=-1;
                if(nf.isDirectory()){canwrite=0;} //can write to dir
            }
            else{canwrite=-3;} //couldnt create dir
        }
        catch(Exception x){canwrite=-4;} //some error
        return(canwrite);
    }
    
    public String readFile(String which){
        String sl="";
        try {
            File f = new File(Environment.getExternalStorageDirectory() + "/" +which);
            FileInputStream fIn = new FileInputStream(f);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow = "";
            String aBuffer = "";
            while ((aDataRow = myReader.readLine()) != null) {
                // Line breaks are dropped, so lines "ab" and "cd" come back as "abcd".
                aBuffer += aDataRow;
            }
            myReader.close();
            sl=aBuffer;
       } catch (FileNotFoundException e) {
          sl="";
          e.printStackTrace();
       } catch (IOException e) {
          sl="";
          e.printStackTrace();
        }   
        // A missing or unreadable file gives an empty string.
        return(sl);
    }

}
