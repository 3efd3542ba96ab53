// Stand-in for the old Google Analytics SDK's GoogleAnalyticsTracker: takes the calls and sends nothing anywhere.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void setCustomVar(int index, String name, String value) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String pageUrl) {
	}

	public void dispatch() {
	}
}
