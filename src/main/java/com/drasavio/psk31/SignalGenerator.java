/*
 * Produces sine and cosine samples at an 8000 Hz rate, either as 256-sample blocks or one sample
 * at a time. Every method advances the same phase field, so each call picks up the waveform where
 * the last call stopped, whichever method made it. The block methods refill and return the same
 * arrays on each call.
 */
package com.drasavio.psk31;

import android.util.Log;

class SignalGenerator {
    private static final String TAG = "MyActivity";
	private float ampl = 1;	 /* amplitude */
	private float rate = 8000;	 /* sampling rate */
	private int nSamples=256; /* buffer size */
	float [] values = new float [nSamples];	
	float [] valuescos = new float [nSamples];	
	float [][] valuesIQ;	
	int counter;
	float angle;

	SignalGenerator() {
		valuesIQ = new float[2][nSamples];
		counter=0;
		angle=0; 
	}

	 public float[] generate(float freq) {    
		 counter=0;    
		 // Phase step per sample: for 1000 Hz it is 2π·1000/8000 = π/4, giving one cycle every 8
		 // samples.
		 float theta=2 * (float) Math.PI * freq / rate;
		 while (counter<nSamples) {
			 values[counter]=ampl * (float)Math.sin (angle) ;
			 angle=angle+theta;
			 // Keeps the phase below 2π; a single subtraction is enough only while theta is below
			 // 2π, that is, while freq is below 8000 Hz.
			 if (angle>=2*Math.PI) {
				 angle = (float) (0 + (angle - 2*Math.PI));
			}
			 counter++;
		 }
		 return values;
	}
	 
	 /**
	  * One sample on the shared phase, scaled to the 16-bit PCM range.
	  */
	 public float generateSample(float freq) {
		 // With ampl 1 the output spans ±32767.
		 float value = ampl * Short.MAX_VALUE * (float)Math.sin (angle);
		 angle=angle+2 * (float) Math.PI * freq / rate;
		 if (angle>=2*Math.PI) {
			 angle = (float) (angle - 2*Math.PI);
		 }
		 return value;
	}

	 public float[] generatecos(float freq) {    
		 counter=0;    
		 float theta=2 * (float) Math.PI * freq / rate;
		 while (counter<nSamples) {
			 valuescos[counter]=Math.abs (ampl * (float)Math.cos (angle)) ;
			 angle=angle+theta;
			 if (angle>=2*Math.PI) {
				 angle = (float) (0 + (angle - 2*Math.PI));
			}
			 counter++;
		 }
		 return valuescos;
	}
	 
	 public float[][] generateIQ(float freq) {    
		 counter=0;    
		 float theta=2 * (float) Math.PI * freq / rate;
		 while (counter<nSamples) {
			 if (counter>255) {Log.v(TAG," "+counter);}
			 // Row 0 holds sine and row 1 holds cosine of the same phase, so the two rows are 90°
			 // apart.
			 valuesIQ[0][counter]=ampl * (float)Math.sin (angle) ;
			 valuesIQ[1][counter]=ampl * (float)Math.cos (angle) ;
			 angle=angle+theta;
			 if (angle>=2*Math.PI) {
				 angle = (float) (0 + (angle - 2*Math.PI));
			}
			 counter++;
		 }
		 return valuesIQ;
	}
}
