package com.drasavio.psk31;

/**
 * fir1c, fir2c and fir2cnew have 64 taps each and ampcof has 16. ampcof is antisymmetric: its
 * first half is the negated mirror of its second half.
 */
public class Fir {
	float[] fir1c = {
			0.000000F, 0.000038F, 0.000150F, 0.000336F, 0.000595F, 0.000922F,
			0.001317F, 0.001773F, 0.002288F, 0.002856F, 0.003472F, 0.004130F,
			0.004823F, 0.005545F, 0.006288F, 0.007047F, 0.007812F, 0.008578F,
			0.009337F, 0.010080F, 0.010802F, 0.011495F, 0.012153F, 0.012769F,
			0.013337F, 0.013852F, 0.014308F, 0.014703F, 0.015030F, 0.015289F,
			0.015475F, 0.015587F, 0.015625F, 0.015587F, 0.015475F, 0.015289F,
			0.015030F, 0.014703F, 0.014308F, 0.013852F, 0.013337F, 0.012769F,
			0.012153F, 0.011495F, 0.010802F, 0.010080F, 0.009337F, 0.008578F,
			0.007813F, 0.007047F, 0.006288F, 0.005545F, 0.004823F, 0.004130F,
			0.003472F, 0.002856F, 0.002288F, 0.001773F, 0.001317F, 0.000922F,
			0.000595F, 0.000336F, 0.000150F, 0.000038F};


	float[] fir2c = {
			-0.00044789F, -0.00063167F, -0.00100256F, -0.00156531F, -0.00232266F,
			-0.00327063F, -0.00439342F, -0.0056585F, -0.00701253F, -0.00837907F,
			-0.00965823F, -0.01072878F, -0.01145278F, -0.01168246F, -0.01126911F,
			-0.01007335F, -0.00797606F, -0.00488924F, -0.00076591F,  0.00439171F,
			0.0105266F,  0.01752432F,  0.02521404F,  0.03337329F,  0.04173643F,  0.05000649F,
			0.05786981F,  0.06501264F,  0.07113857F,  0.07598566F,  0.07934199F,  0.0810586F,
			0.0810586F,  0.07934199F,  0.07598566F,  0.07113857F,  0.06501264F,  0.05786981F,
			0.05000649F,  0.04173643F,  0.03337329F,  0.02521404F,  0.01752432F,  0.0105266F,
			0.00439171F, -0.00076591F, -0.00488924F, -0.00797606F, -0.01007335F, -0.01126911F,
			-0.01168246F, -0.01145278F, -0.01072878F, -0.00965823F, -0.00837907F, -0.00701253F,
			-0.0056585F, -0.00439342F, -0.00327063F, -0.00232266F, -0.00156531F, -0.00100256F,
			-0.00063167F, -0.00044789F};

	float[] fir2cnew = {
			0.000625F, 0.000820912F, 0.001374651F, 0.002188141F, 0.0031106F, 0.003956273F, 
			0.004526787F, 0.004635947F, 0.004134515F, 
			0.002932456F, 0.001016352F, -0.001539947F,
			-0.004572751F, -0.007834665F, -0.011009254F, -0.013733305F, -0.015625F, 
			-0.016315775F, -0.015483216F, -0.012882186F, -0.008371423F, -0.001933193F, 
			0.006315933F, 0.0161244F, 0.027115485F, 0.0388072F, 0.05064093F, 
			0.062016867F, 0.072333574F, 0.08102871F, 0.08761782F, 0.091728166F,
			0.093125F,
			0.091728166F, 0.08761782F, 0.08102871F, 0.072333574F, 0.062016867F, 
			0.05064093F, 0.0388072F, 0.027115485F, 0.0161244F, 0.006315933F, 
			-0.001933193F, -0.008371423F, -0.012882186F, -0.015483216F, -0.016315775F, 
			-0.015625F, -0.013733305F, -0.011009254F, -0.007834665F, -0.004572751F, 
			-0.001539947F, 0.001016352F, 0.002932456F, 0.004134515F, 0.004635947F, 
			0.004526787F, 0.003956273F, 0.0031106F, 0.002188141F, 0.001374651F, 0.000820912F
	};			

	float[] ampcof = {
			-0.09754516F, -0.09379656F, -0.0864434F, -0.07576828F,
			-0.062181417F, -0.04620496F, -0.028452873F, -0.00960736F,
			0.00960736F,  0.028452873F,  0.04620496F,  0.062181417F,
			0.07576828F,  0.0864434F,  0.09379656F,  0.09754516F	};

	// applies the coefficient set selected by coeff to the ring buffer base, starting at cur
	float doFir(float []base,int cur,int coeff,int len){
		
		// Reads len-1 samples in ring order: from cur to the end, then from 0 up to cur-2, so slot
		// cur-1 is never included. len-1 must not exceed the selected table's length, which is 64,
		// or 16 for coeff 3. Otherwise the table index runs past its end. When cur is 0 only the
		// first loop runs, covering slots 0 to len-1. Any coeff other than 0 to 3 returns 0.
		float sum = 0.0F;
		int c = 0;
		
		if (coeff ==0){
			for(int i=cur ;i<len;c++,i++){
				sum+=fir1c[c]*base[i];					//basic formula Fir*symbol
			}


			for(int i=0;i<cur-1;c++,i++){
				sum+=fir1c[c]*base[i];	
			}
		} else if (coeff ==1){
			for(int i=cur ;i<len;c++,i++){
				sum+=fir2c[c]*base[i];					//basic formula Fir*symbol
			}

			for(int i=0;i<cur-1;c++,i++){
				sum+=fir2c[c]*base[i];	
			}
		} else if (coeff ==2){
			for(int i=cur ;i<len;c++,i++){
				sum+=fir2cnew[c]*base[i];					//basic formula Fir*symbol
			}

			for(int i=0;i<cur-1;c++,i++){
				sum+=fir2cnew[c]*base[i];	
			}
		} 	else if (coeff ==3){
			for(int i=cur ;i<len;c++,i++){
				sum+=ampcof[c]*base[i];					//basic formula Fir*symbol
			}

			for(int i=0;i<cur-1;c++,i++){
				sum+=ampcof[c]*base[i];	
			}
		} 
		
		
		return sum;
	}
}
