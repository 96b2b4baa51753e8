/*
 * Turns text into an audio frequency-shift signal using the letter and figure tables below, with
 * start, data and stop bits written as '0', '1' and '2' in each seven-character code string.
 * start() launches a thread that fills 256-sample buffers at 8000 samples per second. Each time a
 * bit period ends, the thread calls getNewBit(), which walks the current code string and calls
 * getByte() for the next one. getByte() reads the text set by setText(), inserts FIGS or LTRS
 * shift codes and reports progress to the listener, so setListener() must be called before
 * start(). After stop(), the thread sends idle LTRS for mStopCounter more bit periods, then stops
 * and releases the track and calls RTTYEncodeFinishedTX().
 */
package com.drasavio.psk31;

import android.media.AudioTrack;
import android.util.Log;

class RTTYEncode {

    public interface OnCharReadyListener {
        void RTTYEncodePrintcharTX(char bitChar, int chatposition, boolean start);
        void RTTYEncodeFinishedTX();
    }

    // STATIC DATA
    // Start bit: 0, Stop bit: 1 x 1.5
    // LTRS = 11111(binary)  = 31 dec
    // FIGS = 11011(binary)  = 27 dec
    // SPCE =  00100(binary) = 4 dec
    // CR   = 00010(binary)  = 2 dec
    // LF   = 01000(binary)  = 8 dec

    private final String[] code = {
            "0110002", "0100112", "0011102", "0100102", "0100002", "0101102", "0010112", "0001012",
            "0011002", "0110102", "0111102", "0010012", "0001112", "0001102", "0000112", "0011012",
            "0111012", "0010102", "0101002", "0000012", "0111002", "0011112", "0110012", "0101112",
            "0101012", "0100012", "0000102", "0010002", "0001002", "0111112", "0110112"
    };

    /**
     * Indexes line up with code: a letter or figure at position j is sent as code[j], so index 29
     * sends LTRS and index 30 sends FIGS. Space, CR and LF sit at the same positions in both
     * tables.
     */
    private final char[] chars = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\r', '\n', ' ', (char) 0, (char) 255};

    private final char[] figs = { '-', '?', ':', '$', '3', '!', '&', '#', '8', '\'', '(', ')', '.', ',', '9',
            '0', '1', '4', '\'', '5', '7', ';', '2', '/', '6', '\"', '\r', '\n', ' ', (char) 0,  (char) 255};

    private AudioTrack mAudioTrack;
    private float mFrequency = 600.0f;  // Base audio tone frequency
    private float mBaudrate = 45.45f;

    private String mByte ="0100112";
    private boolean mTransmittingStarted = false;
    private boolean mFigs = false;
    private boolean mReverse = false;
    /**
     * Counts down bit periods left to send after stop(); init() sets it to 30 for each
     * transmission.
     */
    private int mStopCounter = 70;
    private int mBitCounter = 0;
    public int mByteCounter = 0;
    private int mCounter = 0;
    private int mShift = 170;

    private OnCharReadyListener mListener;
    private SignalGenerator mSignalGenerator;
    private boolean mTxFinished;

    private final StringBuilder mStringBuilder = new StringBuilder();


    RTTYEncode() {
        init();
    }

    public void setListener(OnCharReadyListener listener) {
        mListener = listener;
    }

    // Reset everything
    public void init() {
        mStringBuilder.delete(0, mStringBuilder.length());
        mByteCounter = 0;
        // Gives 30 bit periods of tail after stop(), which is about five LTRS codes.
        mStopCounter = 30;
    }

    public void setText(CharSequence text) {
        mStringBuilder.delete(0, mStringBuilder.length());
        mStringBuilder.append(text);
    }
    // Start transmission on a background thread
    public void start(int type, AudioTrack track, int freq, boolean isReverse) {
        //Start with new track
        mAudioTrack = track;
        mFrequency = freq;
        init();
        mReverse = isReverse;

        // Any other type keeps the baud rate and shift from the previous transmission.
        switch (type) {
            case 10: // 45.45 baud 0.17 kHz
                mBaudrate = 45.45f;
                mShift = 170;
                break;
            case 11: // 50 baud 0.45 kHz
                mBaudrate = 50.0f;
                mShift = 450;
                break;
            case 12: // 50 baud 0.085 kHz
                mBaudrate = 50.0f;
                mShift = 85;
                break;
            default:
                break;
        }

        mTransmittingStarted = true;
        TransmitThread();
    }

    public void stop() {
        mTransmittingStarted = false;
    }

    private void TransmitThread() {
        mSignalGenerator = new SignalGenerator();
        Thread transmit_Thread = new Thread() {
            @Override
            public void run() {
                final int bufferSize = 256;
                // Caps the leading idle period: while the decremented count is still positive,
                // each new code string is LTRS instead of text.
                final int txInvalidCount = 40;

                short[] outBuffer = new short[bufferSize];
                float sampleVal;
                int bit_in_samples;
                char bit;
                float freq = 600;
                int invalidcounter = txInvalidCount;

                mTxFinished = true;

                try {
                    mAudioTrack.play();
                } catch (Throwable t) {
                    Log.e("Error", "TX Audio error 1");
                }

                // Runs while transmitting, and after stop() until mStopCounter reaches zero,
                // always finishing the current 256-sample buffer.
                while (mTransmittingStarted || (mStopCounter > 0)) {
                    // At 45.45 baud this is (int) 175.99, which is 175 samples per bit. At 50 baud
                    // it is 160.
                    bit_in_samples = (int) (8000.0f / mBaudrate); // Samples per bit at 8 kHz

                    for (int j = 0; j < bufferSize; j++) {
                        // Bit period elapsed, fetch next bit
                        if (mCounter >= bit_in_samples) {
                            // Each bit period sent after stop() uses up one count of the tail.
                            if (!mTransmittingStarted) {
                                --mStopCounter;
                            }

                            // Send LTRS idle symbols at the start of transmission
                            --invalidcounter;
                            // Clamped so it never goes negative once the leading idle period is
                            // over.
                            if (invalidcounter < 0) {
                                invalidcounter = 0;
                            }

                            bit = getNewBit(invalidcounter);
                            if (bit == '0') {   // Zero
                                // if reverse, swap mark and space
                                freq = (!mReverse) ? mFrequency : mFrequency+mShift;
                                mCounter = 0;
                            } else if ( bit == '1' ) {   //One
                                // if reverse, swap mark and space
                                freq = (!mReverse) ? mFrequency + mShift : mFrequency;
                                mCounter = 0;
                            } else if ( bit == '2' ) {   //Stop, 1.5 bit long
                                // if reverse, swap mark and space
                                freq = (!mReverse) ? mFrequency + mShift : mFrequency;
                                // Starting the counter at -87 makes this bit last 87 + 175 = 262
                                // samples, about 1.5 bit periods at 45.45 baud.
                                mCounter = - bit_in_samples / 2;
                            }
                        }
                        sampleVal = mSignalGenerator.generateSample(freq);

                        sampleVal *= 1.0f;   // Amplitude factor
                        outBuffer[j] =(short)(sampleVal);
                        ++mCounter;
                    }

                    try {
                        //Write out_buffer to AudioTrack
                        mAudioTrack.write(outBuffer, 0, bufferSize);
                    } catch (Throwable t) {
                        Log.e("Error", "TX Audio error 1");
                    }

                }   // End While

                mTxFinished = false;

                try {
                    if (mAudioTrack != null) {
                        mAudioTrack.stop();
                        mAudioTrack.release();
                    }
                } catch (Throwable t) {
                    Log.e("Error", "TX Audio error 2");
                }

                mListener.RTTYEncodeFinishedTX();
            }
        };
        transmit_Thread.start();
    }   // End TransmitThread

    private char getNewBit(int invalidcounter) {
        // mBitCounter runs from 1 to 7 through the string. When it would pass 7, it is reset to 1
        // and a new code is loaded, so each code string is sent in full before the next one
        // starts.
        if (mBitCounter++ > (mByte.length() - 1)) {
            mBitCounter = 1;

            // While invalidcounter is positive, transmit LTRS idle symbols
            // 29 = LTRS "0111112"
            if (invalidcounter > 0) {
                mByte = code[29];
            } else {
                mByte = getByte();
            }
        }
        return mByte.charAt(mBitCounter - 1);
    }   // End getNewBit

    public int getByteCounter() {
        return mByteCounter;
    }

    private String getByte() {
        String result;
        int j;

        char c;

        // 253 marks "not found" and 254 marks "shift back to letters". Both are turned into real
        // table indexes by the switch below.
        int index = 253;

        if (mByteCounter < mStringBuilder.length()) {
            // Now we have text
            c = mStringBuilder.charAt(mByteCounter);

            // 0x04 is reported with start true but is still looked up. Because it is in neither
            // table, it ends as an invalid character: it is skipped and LTRS is sent.
            if (c == 0x04) {
                // Stop TX
                mListener.RTTYEncodePrintcharTX((char) 0x04, mByteCounter, true);
            }

            // Finding the character
            for (j = 0; j < chars.length; j++) {
                // The loop has no break, so the last matching position wins.
                if (c == chars[j]) {
                    index = j;
                }
            }

            if (index == 253) {  // Does not exist in chars, check figures
                for (j = 0; j < figs.length; j++) {
                    if (c == figs[j]) {
                        index = j;
                    }
                }

                // Do we need to shift to figures?
                // If not, add to counter
                if (index != 253) {   // Exists in figs
                    // A shift code is sent without advancing mByteCounter, so the next call reads
                    // the same character again. For example, with text "A1" the calls send A, then
                    // FIGS, then 1, and the counter goes 1, 1, 2.
                    if (mFigs == false) {
                        mFigs = true;
                        index = 30;
                    } else {
                        ++mByteCounter;
                    }
                }
            } else {
                // Letter found, shift back to letters if needed
                if (mFigs == true) {
                    mFigs = false;
                    index = 254;
                } else {
                    ++mByteCounter;
                }
            }

            switch (index) {
                case 254:
                    index = 29;
                    break;       // LTRS
                case 253:
                    ++mByteCounter;
                    index = 29;
                    break;       // INVALID, add to counter
                case 32:
                    index = 28;
                    break;       // SPACE
            }

            Log.v("A1"," "+index+" "+ (int) chars[index]);
            result = code[index];
            // Only if not FIGS or LTRS, display it
            if (index != 29) {
                if (index != 30) {
                    mListener.RTTYEncodePrintcharTX(c, mByteCounter, true);
                }
            }
        } else {
            // We are out of characters, send LTRS idle symbols
            result = code[29];
            // Resets figures mode so that text appended later starts with letters and no FIGS code
            // is lost.
            mFigs = false;
        }
        // Sent after every code, including idle and shift codes, with start false, so the listener
        // receives the current mByteCounter once per code string.
        mListener.RTTYEncodePrintcharTX((char) 0 , mByteCounter, false);

        return result;
    }   // End getByte()
}
