/*
 * Finds the strongest FFT bin inside a frequency window and returns its frequency in Hz, at
 * 8000/2048 = 3.90625 Hz per bin.
 */
package com.drasavio.psk31;

public class peak {

	
	private static final String TAG1 = "MyActivity1";

    double FREQ_SCALE = 8000./2048.;
    double SAMPLE_RATE = 8000;
	int FFT_SIZE = 2048;

	int[] maxbuffer = new int[100];


    //------------------------------------------------------------------
	float findPeak(double out[],  int center, int range)
    //------------------------------------------------------------------
	{
		double max = 0.0;
		int index = 0;
		float freq = (float) (FREQ_SCALE);
		// Example: center 1000, range 100 scans bins 243 to 267; a peak at bin 256 returns 1000
		// Hz. If no value exceeds 0, bin 0 is returned. The window must lie inside out.
		int minfreq = (int)(center/freq-range/2.0F/freq);
		int maxfreq = (int)(center/freq+range/2.0F/freq);
		
		for (int i=minfreq;i<maxfreq;i++)
		{
			if(out[i]>max)
			{
				max  = out[i];
				index = i;
			}
		}
		freq = (float) (index*FREQ_SCALE);
		return(freq);
	}

}
