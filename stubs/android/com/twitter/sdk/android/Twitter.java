// Stand-in for the Twitter kit of Fabric, which is not available here. Plain code with the
// members the app calls: a kit holding its app credentials.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {

	private final TwitterAuthConfig mAuthConfig;

	public Twitter(TwitterAuthConfig authConfig) {
		mAuthConfig = authConfig;
	}
}
