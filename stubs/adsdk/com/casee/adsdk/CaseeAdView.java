package com.casee.adsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view, which can't be had here: a plain View in the banner's
 * background colour. It fetches and shows no ads, so being shown or hidden changes nothing.
 */
public class CaseeAdView extends View {

	public CaseeAdView(Context context, AttributeSet attrs, int defStyle, String appId,
			boolean testing, int refreshInterval, int backgroundColor, int textColor,
			float textFontSize) {
		super(context, attrs, defStyle);
		setBackgroundColor(backgroundColor);
	}

	/** The screen showing the banner came to the front. */
	public void onShown() {
	}

	/** The screen showing the banner left the front. */
	public void onUnshown() {
	}
}
