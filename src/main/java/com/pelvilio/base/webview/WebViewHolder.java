/*
 * Mirrors WebView callbacks into its WebViewActivity: it shows loadingImage when a load starts,
 * hides it when the load ends, and stores the current scale.
 */
package com.pelvilio.base.webview;

import android.view.View;

public abstract class WebViewHolder extends WebViewHandler {
	public WebViewHolder (WebViewActivity act) {
		super(act);
	}

	@Override
	public void onScaleChanged(float scale) {
		getActivity().scale= scale;
	}

	@Override
	public void onLoadStarted() {
		getActivity().loadingImage.setVisibility(View.VISIBLE);
	}

	@Override
	protected WebViewActivity getActivity() {
		return (WebViewActivity) activityRef.get();
	}
	@Override
	public void onLoaded() {
		getActivity().loadingImage.setVisibility(View.INVISIBLE);
	}
}
