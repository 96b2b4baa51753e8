package com.drasavio.psk31;

public class ReSample {

    // Old sample rate
    private int mOldSampleRate = 0;
    // New sample rate
    private int mNewSampleRate = 0;
    // Length of new (resampled) array
    private int mNewLength = 0;

    // Resampling length multiplier
    private float mLengthMultiplier = 0;

    // Length of old (not resampled) array
    private int mInputLenght = 0;

    ReSample(int oldSR, int newSR, int length) {
        mNewSampleRate = newSR;
        mOldSampleRate = oldSR;
        // length is the output length. For example, 256 samples from 44100 to 8000 Hz needs 1411
        // input samples and gives 256 outputs. length * oldSR must fit in an int.
        mInputLenght = (length * mOldSampleRate) / mNewSampleRate;
        mNewLength = Math.round( (float) mInputLenght / mOldSampleRate * mNewSampleRate);

        mLengthMultiplier = (float) mNewLength / mInputLenght;
    }

    // Get size of (not resampled) array
    public int getInputLength() {
        return mInputLenght;
    }

    // Resample with linear interpolation
    public void process(short[] in, short[] out) {
        int newPos;
        float pos;
        int st1;
        int st2;
        float temp;

        if (mOldSampleRate != mNewSampleRate) {
            for (newPos = 0; newPos < mNewLength; ++newPos) {
                pos = (float) newPos / mLengthMultiplier;
                st1 = (int) pos;

                // At end of array, use previous value
                st2 = (st1 + 1 >= mInputLenght) ? mInputLenght - 1 : st1 + 1;

                temp = (in[st2] - in[st1]) * (pos - st1) + in[st1];

                out[newPos] = (short) (temp);
            }
        } else {
            // Same as original
            System.arraycopy(in, 0, out, 0, in.length);
        }
    }
}
