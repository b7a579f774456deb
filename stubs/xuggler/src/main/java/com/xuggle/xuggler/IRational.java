package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVRational;

/**
 * Stands in for the Xuggler API: a time base, numerator over denominator.
 */
public class IRational {

	private final int num;
	private final int den;

	IRational(int num, int den) {
		this.num = num;
		this.den = den;
	}

	static IRational of(AVRational rational) {
		return new IRational(rational.num(), rational.den());
	}

	/** ticks in this time base to microseconds */
	long toMicros(long ticks) {
		return den == 0 ? ticks : (long) (ticks * 1_000_000.0 * num / den);
	}

	public double getDouble() {
		return den == 0 ? 0 : (double) num / den;
	}
}
