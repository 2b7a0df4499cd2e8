// Stand-in for the ad service's banner view: a plain view that keeps the request it is given and
// shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdRequest request;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only stores it; the real view loads an ad.
	 */
	public void loadAd(AdRequest request) {
		this.request = request;
	}

	/** The request that loadAd was given, or null. */
	public AdRequest getRequest() {
		return request;
	}
}
