// Stand-in for the ad SDK's banner size: ads are not rebuilt here. Sizes are in dp.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize f = new AdSize(320, 50);

	final int width, height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
