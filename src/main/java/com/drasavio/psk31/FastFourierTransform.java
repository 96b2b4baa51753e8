package com.drasavio.psk31;

/**
 * Magnitude spectrum for the waterfall: an iterative radix-2 FFT over n samples.
 */
public class FastFourierTransform {

	/**
	 * n must be a power of two no larger than samples.length. Returns |X[k]| / n for k = 0 to
	 * n/2, so a bin spans 8000 / n Hz at the app's sample rate.
	 */
	public double[] fftMag(short[] samples, int n) {
		double[] re = new double[n];
		double[] im = new double[n];
		// bit-reversed copy
		int j = 0;
		for (int i = 0; i < n; i++) {
			re[j] = samples[i];
			int bit = n >> 1;
			while ((j & bit) != 0) {
				j ^= bit;
				bit >>= 1;
			}
			j |= bit;
		}
		for (int len = 2; len <= n; len <<= 1) {
			double ang = -2 * Math.PI / len;
			for (int i = 0; i < n; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
					int a = i + k, b = a + len / 2;
					double tr = re[b] * wr - im[b] * wi;
					double ti = re[b] * wi + im[b] * wr;
					re[b] = re[a] - tr;
					im[b] = im[a] - ti;
					re[a] += tr;
					im[a] += ti;
				}
			}
		}
		double[] mag = new double[n / 2 + 1];
		for (int k = 0; k < mag.length; k++) {
			mag[k] = Math.sqrt(re[k] * re[k] + im[k] * im[k]) / n;
		}
		return mag;
	}
}
