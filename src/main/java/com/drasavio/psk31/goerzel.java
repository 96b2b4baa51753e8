package com.drasavio.psk31;

/**
 * Single-bin Goertzel filter that assumes 8000 samples per second.
 */
public final class goerzel {
    double coeff;
    int blocksize = 0; /*  the size of the input block which is transformed  */

    public goerzel(float f, int block) {
        newValue(f, block);
    }


    public void newValue(double target, int block) {
        blocksize = block;
        double omega;

        // calculate the resonator coefficient
        omega = 2 * Math.PI * target / 8000.0;
        // For a target of 1000, omega is pi/4 and coeff is about 1.414.
        coeff = 2 * Math.cos(omega);

    }

    /**
     * Reads the first blocksize samples, so sound must be at least that long; the delay state
     * restarts on every call.
     */
    public int goerzelcalc(short[] sound) {
        //   delay elements
        double q0 = 0;
        double q1 = 0;
        double q2 = 0;
        double magn2 = 0;

        /*   Process the samples.  */
        for (int i = 0; i < blocksize; i++) {
            q0 = coeff * q1 - q2 + sound[i];
            q2 = q1;
            q1 = q0;
        }
        // calculate the square of the magnitude q1^2+q2^2-q1*q2*coeff
        magn2 = q1 * q1 + q2 * q2 - q1 * q2 * coeff;
        // Magnitude divided by 50 and truncated.
        return ((int)(Math.sqrt(magn2) / 50));
    }
}
