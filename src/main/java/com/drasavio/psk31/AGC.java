package com.drasavio.psk31;

/**
 * Gain control over 256-sample blocks: it tracks a peak level 'max' and scales each sample by
 * highlimit/max.
 */
public class AGC { 	
	int delay = 10000;				//actual delay
	float max = 1000;				//actual maximum
	double lowlimit = 50;			//lowest maximum allowed
	boolean peak = true;			//use peak detection in new range
	int highlimit = 10000;			//highest maximum to amplify regardless of input levels
	int counter = 0;				//unused
	float maxtemp = 0;				//calculation value
	float step = 0;					//calculation value
	short[] loopbuffer = new short[512];  //source buffer with last data for averaging

	
	public AGC (){
	}
	
	
	//setting parameters from preferences
	public void sens (int sens){
		// Integer division, so sens must not be 0. For example, sens 64 gives a lowlimit of 512.
		lowlimit=(32768/sens);
	}
	
	public void act (int act){
		delay=act;
	}
	
	
	/**
	 * Only the first 256 entries of the returned internal buffer are scaled. Peaks are searched 30
	 * samples ahead, so the new block's samples are scaled on the next call.
	 */
	public short[] calc(short[] sourcebuffer){
		System.arraycopy (loopbuffer, 256, loopbuffer, 0, 256);
		System.arraycopy(sourcebuffer, 0, loopbuffer, 256, 256);	
		for (int i =0; i<256;i++){						//find peak level to adjust amplification in 30 upcoming samples
				if ((Math.abs(loopbuffer[i+30])>max)&&(Math.abs(loopbuffer[i+30])>maxtemp)){
					maxtemp = Math.abs(loopbuffer[i+30]);
					step = (maxtemp - max)/30;
				}
			if(maxtemp>max)max+=step;
			else{												//ramp slowed down with 'delay'
				max-=max/delay;
				maxtemp=max;
				if(max<lowlimit)max=(float)lowlimit;			//never drop below the lowest maximum
			}
			// For example, max 1000 with highlimit 10000 gives a gain of 10.
			loopbuffer[i]=(short) (loopbuffer[i]*highlimit/max);
		}
		
		return loopbuffer;
	}

}
