/*
 * Downconverts 256-sample audio blocks against an I/Q oscillator and decimates by 16 through two
 * FIR stages. It then recovers a symbol clock from the log amplitude of the filtered signal. Mixer
 * keeps its ring buffers, decimation counter and bit clock across calls, so blocks must arrive in
 * order, and it latches the I/Q pair at each symbol boundary. getLastPhase turns that pair into a
 * phase change and updates quality. process_rx_symbol maps the change to a bit and can nudge freq,
 * and getVaricode maps a finished bit string to a character code.
 */
package com.drasavio.psk31;

public class pskReceive {
	private static final String TAG = "MyActivity";
	// Mixer
	int ibuf1_cur = 0;
	int ibuf2_cur = 0;
	int bitclk = 0;
	int stat = 0;
	/**
	 * Ring indices wrap at 64, so only the first 64 slots of these arrays are written.
	 */
	float[] IBuffer = new float[256];
	float[] QBuffer = new float[256];
	float[] IBuffer1 = new float[256];
	float[] QBuffer1 = new float[256];
	float[] amp_buf = new float[16];

	float Ival = 0;
	float Qval = 0;
	float Ival1 = 0;
	float Qval1 = 0;

	Fir fir = new Fir();
	SignalGenerator sg = new SignalGenerator();
	float[] samplebuffer = new float[256];
	float[][] vcoBuffer=new float[2][256];
	int lastphase=0;
	float m_z1I, m_z1Q, m_z2I, m_z2Q;
	float m_FferrAve = 0, m_FperrAve = 0;
	float freq = 790;
	int qcounter=0,qvalue=0,quality=0;
	public pskReceive(){

		m_z1I = 0;
		m_z1Q = 0;
		m_z2I = 0;
		m_z2Q = 0;

	}
	/**
	 * Reads exactly 256 samples from buffer. Returns true if a symbol boundary passed in the
	 * block, leaving that boundary's I/Q in Ival1/Qval1.
	 */
	public boolean Mixer(short[] buffer, float _freq) {
		boolean ret=false;

		vcoBuffer = sg.generateIQ(_freq);

		freq=_freq;
		for (int i = 0; i < 256; i++) {
			// scale 16-bit samples to [-1, 1)
			samplebuffer[i] =buffer[i]*0.0000305175781f;

			// mixing
			IBuffer[ibuf1_cur] = samplebuffer[i] * vcoBuffer[0][i];
			QBuffer[ibuf1_cur] = samplebuffer[i] * vcoBuffer[1][i];
			ibuf1_cur = ibuf1_cur + 1;

			if (ibuf1_cur == 64)
				ibuf1_cur = 0;

			// stat persists across calls, so the FIRs run once per 16 input samples.
			if (stat == 16) {
				stat = 0;

				IBuffer1[ibuf2_cur] = fir.doFir(IBuffer, ibuf1_cur, 0, 64);
				QBuffer1[ibuf2_cur] = fir.doFir(QBuffer, ibuf1_cur, 0, 64);

				ibuf2_cur = ibuf2_cur + 1;
				if (ibuf2_cur == 64)
					ibuf2_cur = 0;

				Ival = fir.doFir(IBuffer1, ibuf2_cur, 2, 64);
				Qval = fir.doFir(QBuffer1, ibuf2_cur, 2, 64);

				// Power times 65536, converted to fixed-point log2. Example: 65536 shifts left 15
				// times to reach the top bit, leaving bShift 16 and result 16<<20 with zero
				// fraction. Values of zero or below skip the log.
				int temp = (int)(65536.0f * (Ival*Ival+Qval*Qval));
				if (temp > 0) {
					// inlined: temp = log2 (amptemp); temp *= 2^20
					int bShift = 31; // compute binary log
					while (bShift > 0){
						if ((temp & 0x80000000) != 0)
							break;
						bShift--;
						temp = temp << 1;
					}

					// return magnitude with 20 bits of fraction
					temp = (bShift << 20) | ((temp & 0x7fffffff) >> 11);
				}

				// bitclk has 20 fraction bits, and its integer part picks one of the 16 amp_buf
				// slots.
				int i1 = (bitclk >> 20);
				amp_buf[i1] = (float)temp;

				// Subtracting first-half minus second-half amplitude, divided by 500, shifts the
				// boundary when amplitude is unbalanced across the window.
				float cor = 0.0f;
				for (int i2 = 0; i2 < 8; i2++)cor += amp_buf[i2];
				for (int i2 = 8; i2 < 16; i2++) cor -= amp_buf[i2];
				cor = cor / 500.0f;
				bitclk = (int)(bitclk - cor);
				// Uncorrected, the clock passes 2^24 after 16 decimated samples, once per 256
				// input samples.
				bitclk += 1048576;// 2^20

				int bitmask = 0xffffff;// 2^24 -1
				int newsign = (bitclk & ~bitmask);
				if (newsign > 0) {
					bitclk &= bitmask;
					Ival1=Ival;
					Qval1=Qval;
					ret=true;

				}

			}
			stat = stat + 1;
		}
		return ret;
	}

	float getI(){
		return Ival1;
	}
	float getQ(){
		return Qval1;
	}
	float getFreq(){
		return freq;
	}
	int getQuality(){return quality;}
	int getLastPhase(){
		// After the shift a full turn spans about 256, and d is the change mod 256; for example, 0
		// to 128 gives 128, a half turn. This call moves lastphase, so call it once per symbol.
		int i= (IQ2iphase(Ival1,Qval1))>>8;
		int d=(i-lastphase)&0xff;
                lastphase=i;
		// Changes in 50..81 or 180..200 cost 5 quality points, while any other change gains 1.
		if((d>=50  && d<=81)  || (d>=180     && d<=200)) if(qcounter>=5)qcounter=qcounter-5;else qcounter=0;
		else qcounter=qcounter+1;
		if(qcounter<0)qcounter=0;
		if(qcounter>60)qcounter=60;
                quality=qcounter;
		return d;
	}

	private int IQ2iphase(float _Ival,float _Qval){
		double phase= Math.atan2(_Ival,_Qval);
		int i = (int)((32767*phase)/Math.PI);
		return (i);
	}

	int process_rx_symbol(float I,float Q,int diffiphase,boolean doafc){
		if (doafc)doafc(diffiphase);
		// Returns 2 for d in 64..191, near a reversal, and 0 otherwise. Example: d 130 gives 194,
		// bit 7 set, so 2; d 200 gives 264, bit 7 clear, so 0.
		int bit =((diffiphase+64)&0x80)>>6;
		return bit;
	}

	private void doafc(int dp) {
		// Moves freq 0.0004 per step of d away from 128, with d 0 counted as 128. Example: d 138
		// raises freq by 0.004.
		int dsI = dp - 128;
		if (dsI == -128) {
			dsI = 0;
		}

		freq=(float)(freq+dsI*0.0004);
	}


	public char getVaricode(final String code){
		char i=0;
		// Linear search where the matching index is the character code; the first match wins, and
		// no match returns 0.
		for(i=0;i<256;i++){
			if(code.equals(varicode[(int)i]))break;
		}
		if(i==256) return 0;

		// A code at index 13 is returned as 10.
		if( i==13) i=10;
		return i;
	}
	String[] varicode = new String[] { "1010101011", /*00 NUL*/"1011011011", /*01 SOH*/"1011101101", /*02 STX*/"1101110111", /*03 ETX*/"1011101011", /*04 EOT*/"1101011111", /*05 ENQ*/"1011101111", /*06 ACK*/"1011111101", /*07 BEL*/
			"1011111111", /*08 BS*/"11101111", /*09 HT*/"11101", /*10 LF*/"1101101111", /*11 VT*/"1011011101", /*12 FF*/"11111", /*13 CR*/"1101110101", /*14 SO*/"1110101011", /*15 SI*/
			"1011110111", /*16 DLE*/"1011110101", /*17 DC1*/"1110101101", /*18 DC2*/"1110101111", /*19 DC3*/"1101011011", /*20 DC4*/"1101101011", /*21 NAK*/"1101101101", /*22 SYN*/ "1101010111", /*23 ETB*/
			"1101111011", /*24 CAN*/"1101111101", /*25 EM*/"1110110111", /*26 SUB*/"1101010101", /*27 ESC*/"1101011101", /*28 FS*/ "1110111011", /*29 GS*/"1011111011", /*30 RS*/"1101111111", /*31 US*/
			"1", /*SPACE*/"111111111", /*!*/"101011111", /*"*/"111110101", /*#*/ "111011011", /*$*/ "1011010101", /*%*/"1010111011", /*&*/ "101111111", /*'*/
			"11111011", /*(*/"11110111", /*)*/ "101101111", /***/ "111011111", /*+*/ "1110101", /*,*/"110101", /*-*/"1010111", /*.*/ "110101111", /*/*/

			"10110111", /*0*/"10111101", /*1*/"11101101", /*2*/"11111111", /*3*/"101110111", /*4*/"101011011", /*5*/"101101011", /*6*/
			"110101101", /*7*/"110101011", /*8*/"110110111", /*9*/"11110101", /*:*/"110111101", /*;*/"111101101", /*<*/"1010101", /*=*/
			"111010111", /*>*/"1010101111", /*?*/"1010111101", /*@*/"1111101", /*A*/"11101011", /*B*/"10101101", /*C*/"10110101", /*D*/
			"1110111", /*E*/"11011011", /*F*/"11111101", /*G*/"101010101", /*H*/"1111111", /*I*/"111111101", /*J*/"101111101", /*K*/
			"11010111", /*L*/"10111011", /*M*/"11011101", /*N*/"10101011", /*O*/"11010101", /*P*/"111011101", /*Q*/"10101111", /*R*/
			"1101111", /*S*/"1101101", /*T*/"101010111", /*U*/"110110101", /*V*/"101011101", /*W*/"101110101", /*X*/"101111011", /*Y*/
			"1010101101", /*Z*/"111110111", /*[*/"111101111", /*\*/"111111011", /*]*/"1010111111", /*"^"*/"101101101", /*_*/"1011011111", /*`*/

			"1011", /*a*/"1011111", /*b*/"101111", /*c*/"101101", /*d*/"11", /*e*/"111101", /*f*/"1011011", /*g*/
			"101011", /*h*/"1101", /*i*/"111101011", /*j*/"10111111", /*k*/"11011", /*l*/"111011", /*m*/"1111", /*n*/
			"111", /*o*/"111111", /*p*/"110111111", /*q*/"10101", /*r*/"10111", /*s*/"101", /*t*/"110111", /*u*/
			"1111011", /*v*/"1101011", /*w*/"11011111", /*x*/"1011101", /*y*/"111010101", /*z*/"1010110111", /*{*/"110111011", /*|*/
			"1010110101", /*}*/"1011010111", /* ~*/"1110110101",
			"1110111101",  "1110111111",  "1111010101",  "1111010111",
			"1111011011",  "1111011101",  "1111011111",  "1111101011",
			"1111101101",  "1111101111",  "1111110101",  "1111110111",
			"1111111011", "1111111101", "1111111111", "10101010101", "10101010111",
			"10101011011", "10101011101", "10101011111", "10101101011", "10101101101",
			"10101101111", "10101110101", "10101110111", "10101111011", "10101111101",
			"10101111111", "10110101011", "10110101101", "10110101111", "10110110101",
			"10110110111", "10110111011", "10110111101", "10110111111", "10111010101",
			"10111010111", "10111011011", "10111011101", "10111011111", "10111101011",
			"10111101101", "10111101111", "10111110101", "10111110111", "10111111011",
			"10111111101", "10111111111", "11010101011", "11010101101", "11010101111",
			"11010110101", "11010110111", "11010111011", "11010111101", "11010111111",
			"11011010101", "11011010111", "11011011011", "11011011101", "11011011111",
			"11011101011", "11011101101", "11011101111", "11011110101", "11011110111",
			"11011111011", "11011111101", "11011111111", "11101010101", "11101010111",
			"11101011011", "11101011101", "11101011111", "11101101011", "11101101101",
			"11101101111", "11101110101", "11101110111", "11101111011", "11101111101",
			"11101111111", "11110101011", "11110101101", "11110101111", "11110110101",
			"11110110111", "11110111011", "11110111101", "11110111111", "11111010101",
			"11111010111", "11111011011", "11111011101", "11111011111", "11111101011",
			"11111101101", "11111101111", "11111110101", "11111110111", "11111111011",
			"11111111101", "11111111111", "101010101011", "101010101101", "101010101111",
			"101010110101", "101010110111", "101010111011", "101010111101", "101010111111",
			"101011010101", "101011010111", "101011011011", "101011011101", "101011011111",
			"101011101011", "101011101101", "101011101111", "101011110101", "101011110111",
			"101011111011", "101011111101", "101011111111", "101101010101", "101101010111",
			"101101011011"
	};
}
