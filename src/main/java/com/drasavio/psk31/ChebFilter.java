/*
 * Designs a Chebyshev low-pass or high-pass IIR filter and runs it over blocks of samples.
 * newValue designs the filter at the requested order, then retries two orders lower while any
 * coefficient magnitude exceeds a bound, so the order kept can be lower than the one asked for.
 * filter cascades one second-order section per pole pair into ACoef and BCoef, sets order and
 * clears both histories. calcFilter treats those arrays and histories as state carried from one
 * call to the next, so a design call has to come first; the constructor makes it.
 */
package com.drasavio.psk31;

import android.os.SystemClock;

import java.util.Arrays;

public class ChebFilter {
	  /**
	   * Feed-forward coefficients applied to the current input and past inputs, with index 0 for
	   * the current sample.
	   */
	  double[] ACoef = new double[43];            // A Koeff
	  /**
	   * Feedback coefficients applied to past outputs; calcFilter never reads index 0 because its
	   * loop starts at 1.
	   */
	  double[] BCoef = new double[43];            // B Koeff
	  int order = 0;		//Filter Order
	  /**
	   * Input history with the newest sample at index 0; its length of 40 means calcFilter can
	   * shift at most order 39.
	   */
	  double samplestack[];
	  double bufferstack[];
	  /**
	   * One output block reused by every calcFilter call, so callers get the same array back each
	   * time.
	   */
	  short[] buffera = new short[512];

	  
	  ChebFilter(double F,int T , int O , int SrC ){
		  samplestack = new double[40];
		  bufferstack = new double[40];
		  newValue(F,T , O , SrC );  
	  }
	  
	  public void newValue(double F,int T , int O , int SrC ){
		boolean filteroptimal = false;
		int maxvalue = 240;
		// At 22050 Hz, a cutoff below 100 Hz or above 10000 Hz gets the tighter bound of 40
		// instead of 240.
		if ((SrC==22050)&&(F<100)){
			maxvalue=40;
		}
		if ((SrC==22050)&&(F>10000)){
			maxvalue=40;
		}
		do {		
			filter(F,T , O , SrC );
			filteroptimal = true;
			// Only indices 0 to 21 are checked against the bound.
			for (int i = 0; i<22;i++){
				if((Math.abs(ACoef[i])>maxvalue)||(Math.abs(BCoef[i])>maxvalue))filteroptimal = false;
			}
			// The order drops by two per try; if order 2 still fails, O becomes 0, the loop ends,
			// and the order-2 coefficients are kept.
			O-=2;
		} while ((!filteroptimal)&&(O>0));
	  }
	  
	  
	  private void filter(double F, int T, int O, int SrC) {
	    long starttime = SystemClock.elapsedRealtime();
	    double a0 = 0, a1 = 0, a2 = 0;          // interne Variablen
	    double b1 = 0, b2 = 0;
	    double[] d = new double[24];           // Interne Koeffizienten
	    double[] t = new double[24];
	    double[] f = new double[24];
	    double[] c = new double[24];
	    double sa = 0, sb = 0, ga = 0;
	    double rp = 0, ip = 0, es = 0, vx = 0, kx = 0;        // internal calc values
	    double k, w;                        // interne Werte
	    double m, x0, x1, x2, y1, y2, den;  // interne Werte
	    this.order = O;                   // change Class Order
	    
	    
	    // Index 2 holds the constant term, and indices 0 and 1 stay zero as guard cells so the
	    // recursion below can read i-1 and i-2.
	    for (int i = 0; i <= 22; i++)
	    {
	      d[i] = 0;
	      c[i] = 0;
	      
	    }
	    d[2] = 1;
	    c[2] = 1;
	    //=========================================================================
	    // calculate filter poles and zeros
	    //=========================================================================

	    double P = Math.PI;                 // PI constant
	    
	    // Turns the cutoff into a fraction of the sample rate, e.g. 1000 Hz at 8000 Hz gives
	    // 0.125, so w below is about 0.785 rad per sample.
	    F = F / SrC;

	    double A = T;                   // Z-Transform, 0.0=lp, 1.0=hp
	    double U = 20.0;                     // Ripple in percent
	    for (int l = 1; l <= O / 2; l++)
	    {                               // loop over the pole pairs
	      rp = -Math.cos(P / (O * 2.0f) + (l - 1) * P / O);
	      ip = Math.sin(P / (O * 2.0f) + (l - 1) * P / O);

	      if (U != 0)
	      {
	        // With U=20, es = sqrt((100/80)^2 - 1) = 0.75; vx and kx then move the unit-circle
	        // poles onto an ellipse.
	        es = Math.sqrt(Math.pow((100 / (100 - U)), 2.0f) - 1);
	        vx = (1.0f / O) * Math.log((1 / es) + Math.sqrt(1 / Math.pow(es, 2) + 1));
	        kx = (1.0f / O) * Math.log((1 / es) + Math.sqrt(1 / Math.pow(es, 2) - 1));
	        kx = (Math.exp(kx) + Math.exp(-kx)) / 2;
	        rp = rp * ((Math.exp(vx) - Math.exp(-vx)) / 2) / kx;
	        ip = ip * ((Math.exp(vx) + Math.exp(-vx)) / 2) / kx;

	      }
	      // The pole pair goes through a bilinear transform against a fixed prototype edge of 0.5
	      // rad; t1 is about 1.093.
	      double t1 = 2 * Math.tan(0.5);          //warp from plane
	      w = 2 * P * F;               //circular frequency
	      m = Math.pow(rp, 2) + Math.pow(ip, 2);
	      den = 4 - 4 * rp * t1 + m * Math.pow(t1, 2);
	      x0 = Math.pow(t1, 2) / den;
	      x1 = 2 * Math.pow(t1, 2) / den;
	      x2 = Math.pow(t1, 2) / den;
	      y1 = (8 - 2 * m * Math.pow(t1, 2)) / den;
	      y2 = (-4 - 4 * rp * t1 - m * Math.pow(t1, 2)) / den;
	      //===================================================================
	      // convert from lowpass to target filter
	      //===================================================================
	      k = 0;

	      // k maps the 0.5 rad prototype edge onto w, with the high-pass form when T is 1 and the
	      // low-pass form when T is 0; any other T leaves k at 0.
	      if (A == 1)
	      {
	        k = -Math.cos(w / 2 + 0.5) / Math.cos(w / 2 - 0.5);
	      }
	      if (A == 0)
	      {
	        k = Math.sin(0.5 - w / 2) / Math.sin(0.5 + w / 2);
	      }
	      den = 1 + y1 * k - y2 * Math.pow(k, 2);
	      a0 = (x0 - x1 * k + x2 * Math.pow(k, 2)) / den; 
	      a1 = (-2 * x0 * k + x1 + x1 * Math.pow(k, 2) - 2 * x2 * k) / den;
	      a2 = (x0 * Math.pow(k, 2) - x1 * k + x2) / den; 
	      b1 = (2 * k + y1 + y1 * Math.pow(k, 2) - 2 * y2 * k) / den;
	      b2 = (-Math.pow(k, 2) - y1 * k + y2) / den;
	      if (A == 1)
	      {
	        a1 = -a1;
	      }
	      if (A == 1)
	      {
	        b1 = -b1;
	      }
	      
	      // d and c are multiplied by this section's numerator and denominator, so after the last
	      // pole pair they hold the full polynomial products.
	      for (int i = 0; i <= 22; i++)
	      {
	        t[i] = d[i];              // save coefs for next run
	        f[i] = c[i];
	      }
	      for (int i = 2; i <= 22; i++)
	      {
	        d[i] = t[i] * a0 + t[i - 1] * a1 + t[i - 2] * a2;
	        c[i] = f[i] - f[i - 1] * b1 - f[i - 2] * b2;
	      }
	    } 

	    // Drops the leading 1 of the denominator, shifts both arrays down past the guard cells and
	    // negates the feedback terms so calcFilter can add them.
	    c[2] = 0;
	    for (int i = 0; i <= 20; i++)
	    {
	      d[i] = d[i + 2];
	      c[i] = -c[i + 2];
	    }

	    sa = 0;
	    sb = 0;
	    // Sums the coefficients at z=1 for low-pass, or with alternating signs at z=-1 for
	    // high-pass; ga is the resulting passband gain, and dividing by it brings that gain to 1.
	    for (int i = 0; i <= 20; i++)
	    {
	      if (A == 0)              // low pass up
	        sa += d[i];
	      if (A == 0)              // low pass down
	        sb += c[i];
	      if (A == 1)              // high pass up
	        sa += d[i] * Math.pow(-1, i);
	      if (A == 1)              // high pass down
	        sb += c[i] * Math.pow(-1, i);

	    }
	    ga = sa / (1 - sb);
	    
	    for (int i = 0; i <= 20; i++)
	      d[i] = d[i] / ga;

	    for (int i = 0; i <= 22; i++)
	    {
	      this.ACoef[i] = d[i];                    // set class values
	      this.BCoef[i] = c[i];

	    }
	    // Clears the histories so new coefficients do not run on states left over from an earlier
	    // design.
	    Arrays.fill(samplestack, 0);

	    Arrays.fill(bufferstack, 0);
	}

	  public int getOrder() {
		return order;
	}



	public short[] calcFilter(short [] buffer ){
		  
		  
		  
		  // Only the first 256 samples are filtered, so the caller's buffer needs at least that
		  // many.
		  for(int s=0;s<256;s++){
			  
			 
			  // Moves the input history one slot up before the new sample is stored at index 0.
			  System.arraycopy (samplestack, 0, samplestack, 1, order);
			  samplestack[0]=buffer[s];
		      bufferstack[0] =ACoef[0]*samplestack[0];
		      for (int i = 1; i<=order; i++) {
		    	  bufferstack[0]+=ACoef[i]*samplestack[i] + BCoef[i]*bufferstack[i];
		      }
		      // Moves the outputs up the same way once bufferstack[0] is complete, so on the next
		      // sample indices 1 to order hold past outputs for the sum.
		      System.arraycopy (bufferstack, 0, bufferstack, 1, order);
		      // The cast wraps values outside the short range instead of clipping them.
		      buffera[s]=(short) bufferstack[0];
		    
		  }
		  
		  
		  return buffera; 
	  }
	
}
