// Stand-in for the ad SDK's banner view: ads are not rebuilt here. Once a request is loaded it
// shows as a plain light grey smart banner: as wide as it may be and 32, 50 or 90 dp high, by the
// screen's height.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	/**
	 * The size is ignored in this stub, unlike the SDK's AdView, which keeps it for sizing the
	 * banner.
	 */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/** Loads a request: the banner shows from now on. */
	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.LTGRAY);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int screenHeight = getResources().getConfiguration().screenHeightDp;
		int height = screenHeight <= 400 ? 32 : screenHeight <= 720 ? 50 : 90;
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (height * density));
	}
}
