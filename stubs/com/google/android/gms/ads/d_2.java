// Stand-in for the ad SDK's request builder: ads are not rebuilt here. a() builds the request.
package com.google.android.gms.ads;

public final class d_2 {
	public d_2 a() {
		return this;
	}
}
