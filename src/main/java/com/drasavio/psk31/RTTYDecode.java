/*
 * Receives frequency-shift-keyed teletype audio and turns it into characters. startWithAudio sets
 * baud rate and shift from the mode and starts a thread. The thread reads 256-sample blocks from
 * the AudioRecord and hands each group of four blocks to the listener's waterfall. It retunes the
 * filters when the returned frequency changes and passes every block to decode. decode separates
 * the two tones, compares their envelopes, times bits with a sample counter and maps five-bit
 * groups through the letters or figures table. stop ends the loop, and the listener's finish
 * callback then runs.
 */
package com.drasavio.psk31;

import android.media.AudioRecord;

public class RTTYDecode {

    private int mMode;
    private int mFrequency_old;
    private boolean mRXTX;
    private boolean mReceivingStarted;
    private int mSquelch;
    private final int order = 16;
    private final int[] avgbuffer = new int[50];
    private final float bandwidth = 70;
    /**
     * Five-bit Baudot codes in the order the bits are sampled. The index of a match selects the
     * same position in chars or figs, so the three arrays must stay aligned. The 11111 and 11011
     * entries are never looked up, because decode handles them as shift codes first.
     */
    private final String[] code = {"11000", "10011", "01110", "10010", "10000", "10110", "01011", "00101", "01100", "11010", "11110", "01001", "00111", "00110", "00011", "01101", "11101", "01010", "10100", "00001", "11100", "01111", "11001", "10111", "10101", "10001", "00010", "01000", "00100", "11111", "11011"};

    private final char[] chars = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\r', '\n', ' ', '\0', (char) 255};
    private final char[] figs = {'-', '?', ':', '$', '3', '!', '&', '#', '8', '\'', '(', ')', '.', ',', '9', '0', '1', '4', '\'', '5', '7', ';', '2', '/', '6', '\"', '\r', '\n', ' ', '\0', (char) 255};
    private final short absHighSecond[] = new short[256 * 2];
    private final short absHighFirst[] = new short[256 * 2];


    private final ChebFilter lowpass = new ChebFilter(800, 0, 10, 8000);
    private final ChebFilter highpass = new ChebFilter(600, 1, 10, 8000); //highpass
    private final ChebFilter lowpass1 = new ChebFilter(800, 0, 10, 8000);
    private final ChebFilter highpass1 = new ChebFilter(600, 1, 10, 8000); //highpass
    private final ChebFilter lowpass2 = new ChebFilter(70, 0, order, 8000);
    private final ChebFilter lowpass3 = new ChebFilter(70, 0, order, 8000);

    int mFrequency = 0;
    int mShift = 0;

    private boolean stopbit = false;
    private boolean fig = false;
    private boolean mReverse = false;

    private double pegel = 0;
    /**
     * Samples counted since the last detected start-bit edge; decode uses this count to choose
     * where each bit is sampled.
     */
    private int bitclk = 0;
    private float baudrate = (float) 45.45;

    private short envelopeA[] = new short[256];
    private short envelopeB[] = new short[256];

    public void setListener(OnCharReadyListener listener) {
        this.mListener = listener;
    }

    private OnCharReadyListener mListener;

    public interface OnCharReadyListener {
        int RTTYDecodeSetWaterfall(short[] buffer);

        void RTTYDecodeFinishRX();

        void RTTYDecodePrintFrequency();

        void RTTYDecodePrintcharRX(char chartxt);
    }

    /**
     * Modes 10, 11 and 12 select 45.45 baud with 170 Hz shift, 50 baud with 450 Hz and 50 baud
     * with 85 Hz. Any other mode keeps the previous baud rate and shift. Each call starts a new
     * receiving thread.
     */
    private void start(int mode, boolean reverse) {

        mMode = mode;
        mReverse = reverse; // um die frequenzen zu tauschen
        switch (mode) {
            case 10:
                baudrate = (float) 45.45;
                mShift = 170;
                break;
            case 11:
                baudrate = 50;
                mShift = 450;
                break;
            case 12:
                baudrate = 50;
                mShift = 85;
                break;
        }
        mReceivingStarted = true;
        ReceivingThread();

    }

    private AudioRecord mAudioRecord;

    public void startWithAudio(int mode, AudioRecord pAudioRecord, boolean reverse) {
        mAudioRecord = pAudioRecord;
        mRXTX = false;
        start(mode, reverse);
    }

    /**
     * The thread sees this only at its next loop check, so one more block may be read and decoded
     * before RTTYDecodeFinishRX runs.
     */
    public void stop() {
        mReceivingStarted = false;
    }

    public void setFrequency(int pFrequency) {
        mFrequency = pFrequency;
        // Half-width of each tone's pass band is shift/4. For example, a 170 Hz shift gives 42, so
        // with the frequency at 1000 Hz the bands are 958 to 1042 Hz and 1128 to 1212 Hz. For an
        // 85 Hz shift the quarter (21) is widened to 30.
        int bandwitdh2 = (int) (mShift / 4);
        if (mShift == 85) {
            bandwitdh2 = 30;
        }
        highpass.newValue(mFrequency - bandwitdh2, 1, 16, 8000);
        lowpass.newValue(mFrequency + bandwitdh2, 0, 16, 8000);
        highpass1.newValue(mShift + mFrequency - bandwitdh2, 1, 16, 8000);
        lowpass1.newValue(mFrequency + mShift + bandwitdh2, 0, 16, 8000);
        // Envelope smoothing cutoff is 1.5 times the baud rate: (int)(45.45*1.5) = 68 Hz, or 75 Hz
        // at 50 baud.
        lowpass2.newValue((int) (baudrate * 1.5F), 0, 7, 8000);
        lowpass3.newValue((int) (baudrate * 1.5F), 0, 7, 8000);
    }

    private void ReceivingThread() {

        new Thread() {
            public int counter123;

            @Override
            public void run() {
                short[] buffer = new short[256];
                short[] buffer16 = new short[256 * 4];
                counter123 = 0;
                int counter = 0;
                int sync = 100;
                int sync2 = 0;
                char z = 0;
                while (mReceivingStarted) {

                    try {
                        mAudioRecord.read(buffer, 0, 256);
                    } catch (Throwable t) {
                    }

                    // Collects four consecutive 256-sample blocks, so the waterfall receives 1024
                    // samples at once.
                    System.arraycopy(buffer, 0, buffer16, counter123 * 256, 256);
                    counter123++;
                    if (counter123 == 4) {
                        mFrequency = mListener.RTTYDecodeSetWaterfall(buffer16);
                        counter123 = 0;
                        // Filters are retuned only on a change. mFrequency_old starts at 0, so
                        // while the waterfall returns 0 the constructor settings stay in place.
                        if (mFrequency != mFrequency_old) {
                            mFrequency_old = mFrequency;
                            setFrequency(mFrequency);
                        }
                    }
                    sync2++;
                    if (sync2 == 2) {
                        sync2 = 0;
                    }
                    z = decode(buffer);

                    // Counts eight steps per block and calls RTTYDecodePrintFrequency every 101
                    // steps, which is every 3232 samples or about 0.4 s at 8000 samples per
                    // second.
                    for (int i = 0; i < 256; i = i + 32) {
                        if (counter == sync) {
                            mListener.RTTYDecodePrintFrequency();
                            counter = 0;
                        } else {
                            counter++;
                        }
                    }

                    // Zero means no character was completed in this block.
                    if (z != 0) {
                        mListener.RTTYDecodePrintcharRX(z);

                    }
                }
                mListener.RTTYDecodeFinishRX();
            }
        }.start();
    }

    private String byt = "";
    private int mLevel = 0;


    /**
     * Returns at most one character per call: the last one completed in the block, or 0. Filter,
     * bit-clock, partial-bit and shift state carry over between calls, so blocks must arrive in
     * order.
     */
    public char decode(short[] buffer0) {
        int i;
        char z = 0;
        short[] tmpsignalRTTY16A = lowpass.calcFilter(buffer0);
        short[] tmpsignalRTTY = highpass.calcFilter(tmpsignalRTTY16A);

        short[] tmpsignalRTTY16A1 = lowpass1.calcFilter(buffer0);
        short[] tmpsignalRTTY1 = highpass1.calcFilter(tmpsignalRTTY16A1);


        for (i = 0; i < 256; i++) {
            absHighSecond[i] = (short) Math.abs(tmpsignalRTTY1[i]);
            absHighFirst[i] = (short) Math.abs(tmpsignalRTTY[i]);
        }
        // A bit reads 0 while A is below B. Normally A follows the upper tone at mFrequency plus
        // mShift, and reverse makes it follow the lower tone.
        if (mReverse == false) {
            envelopeA = lowpass2.calcFilter(absHighSecond);
            envelopeB = lowpass3.calcFilter(absHighFirst);
        } else {
            envelopeB = lowpass2.calcFilter(absHighSecond);
            envelopeA = lowpass3.calcFilter(absHighFirst);
        }
        // 45.45 baud gives 176 samples per bit, and 50 baud gives 160.
        int samplesperbit = (int) (8000 / baudrate);
        for (i = 0; i < 256; i++) {
            bitclk++;

            // Samples in mid-bit. With 176 samples per bit, the hits are at 264, 440, 616, 792,
            // 968 and 1144, so the first one falls 1.5 bits after the edge and the start bit is
            // skipped.
            if ((((bitclk + (int) (samplesperbit / 2)) % samplesperbit) == 0) && (bitclk > samplesperbit)) {
                if (envelopeA[i] < envelopeB[i]) byt = byt + "0";
                else byt = byt + "1";
                // At the sixth hit, (1144+88)/176 = 7 exceeds 6. At that point five data bits and
                // one stop-bit sample have been collected.
                if (((int) ((bitclk + (samplesperbit / 2)) / samplesperbit)) > 6) {
                    stopbit = true;
                } else stopbit = false;
            }
            // After the stop bit is sampled, the next sample where A is below B is taken as the
            // following start edge. The counter restarts there, and only the first five sampled
            // bits form the character.
            if ((envelopeA[i] < envelopeB[i]) && (stopbit == true)) {
                bitclk = 0;
                byt = byt.substring(0, 5);
                byte zeile = 0;
                // 11011 switches to figures and 11111 back to letters. Neither produces a
                // character, and the shift state persists across characters and calls.
                if (byt.equals("11011")) {
                    fig = true;
                } else {
                    if (byt.equals("11111")) {
                        fig = false;
                    } else
                        while (true) {
                            if (code[zeile].equals(byt)) {
                                if (fig == false) {
                                    z = chars[zeile];
                                } else {
                                    z = figs[zeile];
                                }
                                break;
                            }
                            zeile++;
                            // A pattern with no match leaves z unchanged.
                            if (zeile == code.length) {
                                break;

                            }
                        }
                }

                byt = "";
                stopbit = false;
            }


        }
        // Below squelch the character is dropped, but the bit timing and shift state have still
        // advanced.
        if (mLevel < mSquelch) {
            z = 0;
        }
        return z;
    }


    public void setSquelch(int squelch) {
        mSquelch = squelch;
    }

    public void setLevel(int level){
        mLevel = level;
    }


}
