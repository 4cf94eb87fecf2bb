// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): a banner that shows
// nothing and logs each load it is asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only logs; the real banner fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
		Log.i("AdView", "banner ad requested");
	}
}
