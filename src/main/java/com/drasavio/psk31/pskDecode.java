/*
 * Turns successive blocks of audio samples into decoded characters, using a main pskReceive at the
 * tracked frequency and, while unlocked, five probe receivers around a sweeping frequency. decode
 * does nothing until the main receiver reports a symbol boundary. While sweeping, freq1 steps
 * through the window set by newFreq until the probes agree for six symbols in a row. After that,
 * phase-reversal bits are collected into a varicode string, which is looked up once two zero bits
 * end a character.
 */
package com.drasavio.psk31;

public class pskDecode {

    private static final String TAG = "MyActivity";
    float angle=0,oldangle=0,freq1=622,freqmin,freqmax;
    int bitclk=0,lastphase;
    int bit=0;
    boolean newchar=false;
    int lastbit=0;
    /**
     * Static, so every pskDecode instance appends to this one buffer of received bits.
     */
    static final	StringBuilder sb = new StringBuilder(100);
    int counter=0;
    int[] sig = new int[50];
    int strength;
    float freq=622;
    double pow1,pow2,pow3,pow4,pow5;
    boolean newsymbol=false;
    pskReceive pk = new pskReceive();
    pskReceive pk1 = new pskReceive();
    pskReceive pk2 = new pskReceive();
    pskReceive pk3 = new pskReceive();
    pskReceive pk4 = new pskReceive();
    pskReceive pk5 = new pskReceive();
    pskReceive pk6 = new pskReceive();
    pskReceive pk7 = new pskReceive();
    pskReceive pk8 = new pskReceive();
    int bit1=0,bit2=0,bit3=0,bit4=0,bit5=0,bit6=0,bit7=0,bit8=0;
    int phase=0;
    int lock=0;
    int errorcounter=0;
    pskDecode(){
    }
    /**
     * Example: 622 gives a sweep window of 590 to 638 Hz for freq1 and restarts the lock search.
     */
    public void newFreq(float _freq){
        freq=_freq;
        freq1=_freq;
        freqmin=freq1-32;
        freqmax=freq1+16;
        lock=0;
        counter=0;
    }
    /**
     * Returns 0 unless a character completed in this block with quality above 50. Lock values are
     * 0 while sweeping, 1 for good quality and 2 for poor quality.
     */
    char decode(short[] samplebuffer) {
        char ret=0;
        if (pk.Mixer(samplebuffer,freq)) {

            bit=pk.process_rx_symbol(pk.getI(),pk.getQ(),pk.getLastPhase(),true);
            freq=pk.getFreq();
            if(lock==0) {
            // call mixer for testing bits
                pk1.Mixer(samplebuffer,freq1-15.675f);
                pk2.Mixer(samplebuffer,freq1);
                pk3.Mixer(samplebuffer,freq1+15.675f);
                pk4.Mixer(samplebuffer,freq1+31.25f);
                pk5.Mixer(samplebuffer,freq1-31.25f);

                bit1=pk1.process_rx_symbol(pk1.getI(),pk1.getQ(),pk1.getLastPhase(),false);
                bit2=pk2.process_rx_symbol(pk2.getI(),pk2.getQ(),pk2.getLastPhase(),false);
                bit3=pk3.process_rx_symbol(pk3.getI(),pk3.getQ(),pk3.getLastPhase(),false);
                bit4=pk4.process_rx_symbol(pk4.getI(),pk4.getQ(),pk4.getLastPhase(),false);
                bit5=pk5.process_rx_symbol(pk5.getI(),pk5.getQ(),pk5.getLastPhase(),false);
                // Power proxy: the magnitude of I*Q scaled up and truncated to int, so the centre
                // probe can be compared with the two outer ones.
                pow1=(int)Math.abs(pk1.getI()*pk1.getQ()*1000000000);
                pow2=(int)Math.abs(pk2.getI()*pk2.getQ()*1000000000);
                pow3=(int)Math.abs(pk3.getI()*pk3.getQ()*1000000000);
                pow4=(int)Math.abs(pk4.getI()*pk4.getQ()*1000000000);
                pow5=(int)Math.abs(pk5.getI()*pk5.getQ()*1000000000);

                // sweep freq1 until the neighbouring channels show a stable signal
                if (bit1!=bit2 && bit1==bit3 && pow2>pow4 && pow2>pow5) counter++;
                else {
                    // Any mismatch restarts the count and moves freq1 up 2 Hz, wrapping to freqmin
                    // once past freqmax.
                    counter=0;
                    freq1=freq1+2;
                    if (freq1>freqmax) freq1=freqmin;
                }
                // After six matching symbols the tracked freq jumps to the upper probe offset,
                // freq1+15.675.
                if (counter > 5) {
                    lock = 1;
                    freq=freq1+15.675f;   }
            } else {

			     /*
			      * process the bits
			      */
                if (bit == 2) {
                    newchar = true;
                    sb.append("1");

                } else {
                    // A 0 after a 1 is kept as a possible separator, and a second 0 ends the
                    // character. Example: bits 1,1,0,0 build "11", then "110", then trim back to
                    // "11" for lookup.
                    if (newchar) {
                        if (lastbit == 0) {
                            newchar = false;
                            sb.setLength(sb.length() - 1);
                            ret = pk.getVaricode(sb.toString());
                            if(sb.length()>10)ret=0;
                            // lock stays nonzero either way, so decoding continues and only the
                            // returned character depends on quality.
                            if (pk.getQuality()>50) {newsymbol=true;lock = 1;}
                            else {newsymbol = false; lock = 2;}
                            sb.delete(0,sb.length());
                        } else {
                            sb.append("0");
                        }
                    }
                }
                lastbit = bit;
            }



        }
        if(newsymbol){
            newsymbol=false;
        }else ret=0;
            return ret;
    }
    public void setlock(int _f){
        lock=_f;
    }
    public int islocked(){
        return lock;
    }
    public int getFreq(){
        // Truncates freq, then subtracts 31; for example, 622.9 gives 591.
        return (int)freq-31;
    }
}
