/*
 * Passes a packed 32-bit value through three polynomial curves, one per low byte, and leaves the
 * top byte as it is.
 */
package com.mellelor.configapp.indication;

import java.nio.ByteBuffer;

class SensorCalibrator extends IdentityMapper {

	// Applies a per-channel polynomial correction to the three lower bytes, capped at 255.
	@Override
	public int map(int value) {
		ByteBuffer buf = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
		buf.putInt(0, value);
		// Buffers are big-endian by default, so index 1 is bits 16-23 and index 3 is the lowest
		// byte; masking with 0xff gives 0 to 255.
		double r = buf.get(1) & 0xff;
		double g = buf.get(2) & 0xff;
		double b = buf.get(3) & 0xff;

		double rValue = Math.pow(10, -6) * 7.97752 * Math.pow(r, 3) + Math.pow(r, 2) * 0.00203427;
		double gValue = Math.pow(10, -8) * 4.19689 * Math.pow(g, 4) + Math.pow(10, -6) * -7.19534 * Math.pow(g, 3)
				+ Math.pow(g, 2) * 0.00302735;
		double bValue = Math.pow(10, -7) * -1.52825 * Math.pow(b, 4) + Math.pow(10, -5) * 5.43055 * Math.pow(b, 3)
				+ Math.pow(10, -5) * 1.11217 * Math.pow(b, 2);
		// For example, r = 255 yields about 264.6, so it is stored as 255.
		buf.put(1, (byte) (int) (rValue > 255 ? 255 : rValue));
		buf.put(2, (byte) (int) (gValue > 255 ? 255 : gValue));
		buf.put(3, (byte) (int) (bValue > 255 ? 255 : bValue));

		return buf.getInt(0);
	}
}
