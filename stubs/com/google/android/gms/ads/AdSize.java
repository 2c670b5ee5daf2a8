// Stand-in for the ad SDK's banner size: ads are not rebuilt here. The smart banner is the only
// size, and AdView draws it.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
